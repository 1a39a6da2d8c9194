/*
 * Runs its own FileChange on a separate "watched" folder, with a copy of the fixture settings that
 * has no rentanixServer. It first expects the upload to fail and be logged, then sets the server
 * and expects a document version to be recorded. This shows that one failed upload does not stop
 * the watching.
 */
package kz.rentanix.file;

import static kz.rentanix.AgentFixture.server;

import java.awt.SystemTray;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kz.rentanix.AgentFixture;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileChangeTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentFixture.start();
    }

    @Test
    public void watchingGoesOnAfterAFailedUpload() throws Exception {
        Properties properties = new Properties();
        properties.putAll(AgentFixture.settings);
        // The leading slash is needed because FileChange appends this value to the home path.
        properties.setProperty("download.dir", "/watched/");
        Path file = Files.createDirectories(Path.of(System.getProperty("user.home"), "watched")).resolve("watched.txt");
        byte[] content = Files.readAllBytes(Path.of("stubs/example/report.txt"));
        // A one-element array lets the anonymous handler store the last logged record where the
        // test can read it.
        LogRecord[] failure = new LogRecord[1];
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                failure[0] = record;
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger(FileChange.class.getName()).addHandler(handler);
        // Registers watched.txt under id 1 with the stub's key for document 1, so the upload has a
        // DOCUMENT row and a server that accepts it.
        AgentFixture.sql("INSERT INTO DOCUMENT (MD_FILE_ID, MD_FILE_NAME, KEYS, SERVER) VALUES (1, 'watched.txt', '7f3a9c21', ?)", server);
        try (Connection connection = AgentFixture.database()) {
            // Index 0 relies on the fixture's agent having added its tray icon.
            Thread watcher = new Thread(new FileChange(SystemTray.getSystemTray().getTrayIcons()[0], properties,
                    ResourceBundle.getBundle("resource.label"), connection));
            watcher.start();
            // the first write may come before the watcher is registered; each waits out the watcher's quiet second
            Callable<Boolean> written = () -> {
                // Rewriting the same bytes still fires modify events, so every retry gives the
                // watcher something to upload.
                Files.write(file, content);
                Thread.sleep(2000);
                return true;
            };
            // no rentanixServer yet, as before the agent's first download: the upload fails
            AgentFixture.waitFor(() -> written.call() && failure[0] != null);
            // The watcher holds this same Properties object, so its next upload sees the server.
            properties.setProperty("rentanixServer", server);
            AgentFixture.waitFor(() -> written.call()
                    && AgentFixture.sql("SELECT DOCUMENT_VER_ID FROM DOCUMENT WHERE MD_FILE_NAME = 'watched.txt'") != null);
            // The interrupt reaches take or poll and ends run; join waits up to 30 s for the
            // thread to finish.
            watcher.interrupt();
            watcher.join(30000);
        }
    }
}
