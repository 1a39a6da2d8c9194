/*
 * Checks that the agent started by AgentFixture answers ping, has created the DOCUMENT table and
 * the download folder, and that no second agent can run, either in this JVM or as a separate
 * process.
 */
package kz.rentanix.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.SystemTray;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import kz.rentanix.AgentFixture;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentFixture.start();
    }

    @Test
    public void startedAgentAnswersPingAndKeepsDocuments() throws Exception {
        assertEquals("ok", AgentFixture.get(AgentFixture.agent + "/ping"));
        try (Connection connection = AgentFixture.database()) {
            assertTrue(connection.getMetaData().getTables(null, null, "DOCUMENT", null).next());
        }
        assertTrue(Files.isDirectory(AgentFixture.downloadDir));
    }

    @Test(timeout = 60000)
    public void secondAgentDoesNotStart() throws Exception {
        try {
            // The fixture's agent already holds the lock in this JVM, so tryLock here fails with a
            // RuntimeException of its own or Lock throws one.
            new Lock();
            fail("a second lock was taken");
        } catch (RuntimeException expected) {
        }
        // A further Agent must not add a second tray icon.
        new Agent();
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        Process second = new ProcessBuilder(AgentFixture.JAVA, "-cp", System.getProperty("java.class.path"), Main.class.getName()).inheritIO().start();
        try {
            // waitFor returns true only if the process ended within 30 seconds, so a second agent
            // that kept running fails the test.
            assertTrue("a second agent process kept running", second.waitFor(30, TimeUnit.SECONDS));
        } finally {
            second.destroyForcibly();
        }
    }
}
