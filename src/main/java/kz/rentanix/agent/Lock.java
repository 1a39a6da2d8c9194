package kz.rentanix.agent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class Lock {

    // kept open, so that the lock holds as long as the process lives
    private static FileChannel channel;

    public Lock() {
        try {
            if (channel == null) {
                channel = new RandomAccessFile("rentanix.lock", "rw").getChannel();
            }
            // Null means another process holds the lock; a second Lock in this JVM instead makes
            // tryLock throw OverlappingFileLockException.
            if (channel.tryLock() == null) {
                throw new RuntimeException("Another agent is running");
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
