/*
 * Drives uploads against the stub server. One test downloads a document through the agent, expects
 * exactly one upload from the download's events, then expects a hand-written change to reach the
 * server. The other test expects nothing to change when the server refuses the key, and no
 * connection at all for a file that has no DOCUMENT row.
 */
package kz.rentanix.file;

import static kz.rentanix.AgentFixture.agent;
import static kz.rentanix.AgentFixture.get;
import static kz.rentanix.AgentFixture.server;
import static kz.rentanix.AgentFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.SystemTray;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Properties;
import java.util.ResourceBundle;

import kz.rentanix.AgentFixture;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileUploadServiceTest {

    /**
     * DOCUMENT_VER_ID stays null for a row until an upload records a version.
     */
    private static final String VERSION = "SELECT DOCUMENT_VER_ID FROM DOCUMENT WHERE MD_FILE_NAME = ?";

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentFixture.start();
    }

    @Test
    public void downloadAndSavedChangeReachTheServerOnceEach() throws Exception {
        // The stub's ETag is its version count in quotes, so "\"1\"" gives 1.
        int version = Integer.parseInt(new URL(server + "/media/download/1?key=7f3a9c21").openConnection().getHeaderField("ETag").replace("\"", ""));
        // The agent downloads document 1 as report.txt into the watched download folder.
        assertEquals("ok", get(agent + "/?file=1&server=" + server + "&key=7f3a9c21"));
        // the download's create and modify events make one upload of the whole file
        AgentFixture.waitFor(() -> sql(VERSION, "report.txt") != null);
        // The extra 3 s lets any second upload from the same events happen, so version + 1 proves
        // there was exactly one.
        Thread.sleep(3000);
        assertEquals(version + 1, sql(VERSION, "report.txt"));
        // nanoTime makes the content differ from any earlier run, so the check below cannot pass
        // on stale data.
        String content = "changed " + System.nanoTime();
        Files.write(AgentFixture.downloadDir.resolve("report.txt"), content.getBytes(StandardCharsets.UTF_8));
        AgentFixture.waitFor(() -> {
            HttpURLConnection download = (HttpURLConnection) new URL(server + "/media/download/1?key=7f3a9c21").openConnection();
            try (InputStream in = download.getInputStream()) {
                // The stub's newest version must hold the new bytes, and its ETag must equal the
                // version the agent recorded from the upload answer.
                return content.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        && download.getHeaderField("ETag").equals("\"" + sql(VERSION, "report.txt") + "\"");
            }
        });
    }

    @Test(timeout = 60000)
    public void refusedOrUnknownFileChangesNothing() throws Exception {
        Properties properties = new Properties();
        properties.putAll(AgentFixture.settings);
        properties.setProperty("rentanixServer", server);
        // With a wrong key the stub's find fails and it answers version 0 with message false.
        sql("INSERT INTO DOCUMENT (MD_FILE_ID, MD_FILE_NAME, KEYS, SERVER) VALUES (2, 'refused.txt', 'wrong', ?)", server);
        String content = "refused " + System.nanoTime();
        Files.write(AgentFixture.downloadDir.resolve("refused.txt"), content.getBytes(StandardCharsets.UTF_8));
        upload("refused.txt", properties);
        // The refused answer must leave DOCUMENT_VER_ID null.
        assertNull(sql(VERSION, "refused.txt"));
        // Reading with the stub's real key for document 2 shows that no version with this content
        // was stored.
        assertNotEquals(content, get(server + "/media/download/2?key=b84e0d56"));

        // Port 0 takes a free port. Nothing speaks HTTP on it, and accept waits at most 1 s.
        try (ServerSocket unused = new ServerSocket(0)) {
            unused.setSoTimeout(1000);
            properties.setProperty("rentanixServer", "http://127.0.0.1:" + unused.getLocalPort());
            Files.write(AgentFixture.downloadDir.resolve("unknown.txt"), content.getBytes(StandardCharsets.UTF_8));
            // unknown.txt has no DOCUMENT row. If the service still connected, the pending
            // connection would be accepted below and the test would fail.
            upload("unknown.txt", properties);
            unused.accept();
            fail("a file that DOCUMENT does not know was sent");
        } catch (SocketTimeoutException expected) {
        }
    }

    private static void upload(String name, Properties properties) throws Exception {
        // Built the same way FileChange builds it: id 0, a null key, and only the name set.
        MdFile mdFile = new MdFile(0L, null);
        mdFile.setFileName(name);
        try (Connection connection = AgentFixture.database()) {
            new FileUploadService(SystemTray.getSystemTray().getTrayIcons()[0], mdFile, properties,
                    ResourceBundle.getBundle("resource.label"), connection).execute();
        }
    }
}
