/*
 * Watches a folder under the user's home for created or modified entries and sends each changed
 * file to FileUploadService. run loops until interrupted or an I/O error. It blocks for the first
 * event, then keeps collecting events until the folder has been quiet for a second, and uploads
 * each collected name once, in first-seen order. A failed upload is logged and the loop goes on.
 * The tray icon, settings, bundle and connection are handed unchanged to every FileUploadService,
 * so a later change to the shared Properties reaches the next upload.
 */
package kz.rentanix.file;

import java.awt.TrayIcon;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.sql.Connection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileChange implements Runnable {

    private static final Logger logger = Logger.getLogger(FileChange.class.getName());
    private TrayIcon trayIcon;
    private Properties properties;
    private ResourceBundle resource;
    private Connection connection;

    public FileChange(TrayIcon trayIcon, Properties properties, ResourceBundle resource, Connection connection) {
        this.trayIcon = trayIcon;
        this.properties = properties;
        this.resource = resource;
        this.connection = connection;
    }

    public void run() {
        try {
            // download.dir is appended to the home path as text, so it must begin with a
            // separator: "/watched/" gives home + "/watched/".
            Path dir = Paths.get(System.getProperty("user.home", null) + properties.getProperty("download.dir"));
            WatchService watchService = FileSystems.getDefault().newWatchService();
            // Only creation and modification are watched, so deleting or renaming a file away
            // starts no upload.
            dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
            while (true) {
                // a download or a save fires a create and several modify events: wait until the folder
                // has been quiet for a second, then upload each changed file once, whole
                Set<String> fileNames = new LinkedHashSet<String>();
                // take blocks for the first key, and poll returns null once a second passes with
                // no new key, which closes the batch. For example, events at 0 s, 0.3 s and 0.8 s
                // close the batch at about 1.8 s.
                for (WatchKey key = watchService.take(); key != null; key = watchService.poll(1, TimeUnit.SECONDS)) {
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // OVERFLOW events are delivered even though they were not registered, and
                        // their context names no file.
                        if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                            // The context is the name relative to the watched folder, so only the
                            // bare file name reaches the upload.
                            fileNames.add(event.context().toString());
                        }
                    }
                    // Without reset the key is not queued again, and later changes in the folder
                    // would go unreported.
                    key.reset();
                }
                for (String fileName : fileNames) {
                    // A new MdFile with id 0 and a null key is built for each file. Only the name
                    // is set here.
                    MdFile mdFile = new MdFile(0L, null);
                    mdFile.setFileName(fileName);
                    try {
                        new FileUploadService(trayIcon, mdFile, properties, resource, connection).execute();
                    } catch (RuntimeException ex) {
                        // such as no rentanixServer before the first download: keep watching the other changes
                        logger.log(Level.SEVERE, null, ex);
                    }
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (InterruptedException ex) {
            // Interrupting the watcher ends take or poll with this exception, which stops the
            // loop; FileChangeTest stops its watcher this way.
            logger.log(Level.SEVERE, null, ex);
        }
    }
}
