/*
 * Calls the agent's HTTP endpoint with a file id, a server and a key. It checks that a good
 * request saves the stub's file under its non-ASCII name and records one DOCUMENT row even when
 * repeated. It also checks that a refused key, an unreachable server or a server name absent from
 * trusted.servers leaves the folder and the table as they were.
 */
package kz.rentanix.http;

import static kz.rentanix.AgentFixture.agent;
import static kz.rentanix.AgentFixture.get;
import static kz.rentanix.AgentFixture.server;
import static kz.rentanix.AgentFixture.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import kz.rentanix.AgentFixture;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpServerTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentFixture.start();
    }

    @Test
    public void downloadSavesTheFileAndRecordsItOnce() throws Exception {
        String request = agent + "/?file=2&server=" + server + "&key=b84e0d56";
        assertEquals("ok", get(request));
        // Matching bytes under the Cyrillic name show that the agent read the UTF-8 name from
        // Content-Disposition.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/example/Договор.txt")),
                Files.readAllBytes(AgentFixture.downloadDir.resolve("Договор.txt")));
        // Repeating the same download must not add a second row.
        assertEquals("ok", get(request));
        assertEquals(1, sql("SELECT COUNT(*) FROM DOCUMENT WHERE MD_FILE_NAME = ?", "Договор.txt"));
        // The row must keep the id, key and server of the request.
        assertEquals(1, sql("SELECT COUNT(*) FROM DOCUMENT WHERE MD_FILE_NAME = ? AND MD_FILE_ID = 2 AND KEYS = ? AND SERVER = ?",
                "Договор.txt", "b84e0d56", server));
    }

    @Test
    public void refusedFailedOrUntrustedDownloadSavesNothing() throws Exception {
        List<String> files = files();
        Object rows = sql("SELECT COUNT(*) FROM DOCUMENT");
        // The stub answers a wrong key with a 403 HTML page; the agent still answers "ok" but must
        // save nothing.
        assertEquals("ok", get(agent + "/?file=1&server=" + server + "&key=wrong"));
        // Nothing listens on port 1, so the download fails and the agent answers "error".
        assertEquals("error", get(agent + "/?file=1&server=http://127.0.0.1:1&key=7f3a9c21"));
        // the same server under a name that trusted.servers does not hold
        assertEquals("error", get(agent + "/?file=1&server=" + server.replace("127.0.0.1", "localhost") + "&key=7f3a9c21"));
        assertEquals(files, files());
        assertEquals(rows, sql("SELECT COUNT(*) FROM DOCUMENT"));
    }

    private static List<String> files() {
        String[] names = AgentFixture.downloadDir.toFile().list();
        // Sorting makes the comparison independent of the order in which the listing returns
        // names.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
