package kz.rentanix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;

import kz.rentanix.agent.Main;

/**
 * Starts, once for the whole test run, the agent as Main does and the Rentanix server stand-in
 * (stubs/RentanixServer.java serving stubs/example at the first of trusted.servers), with user.home and the Derby home in new folders under target/.
 */
public class AgentFixture {

    public static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    public static final Properties settings = new Properties();
    public static String agent;
    public static String server;
    public static Path downloadDir;

    public static synchronized void start() throws Exception {
        if (agent != null) {
            return;
        }
        try (InputStream in = new FileInputStream("system.properties")) {
            settings.load(in);
        }
        Path home = Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath();
        // Set before Main starts so the agent's folders land here; Derby reads derby.system.home
        // when it boots, so this must come first.
        System.setProperty("user.home", home.toString());
        System.setProperty("derby.system.home", Files.createTempDirectory(Paths.get("target"), "derby").toString());
        // Joined like FileChange does, so it is the same folder the agent watches.
        downloadDir = Paths.get(home + settings.getProperty("download.dir"));
        server = settings.getProperty("trusted.servers").split(",")[0];
        // The stub's port is taken from the first trusted server, so requests to that server reach
        // it.
        Process stub = new ProcessBuilder(JAVA, "stubs/RentanixServer.java", String.valueOf(URI.create(server).getPort()), "stubs/example").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        Thread main = new Thread(() -> Main.main(new String[0]));
        // Daemon so this thread does not keep the test JVM alive.
        main.setDaemon(true);
        main.start();
        agent = "http://localhost:" + settings.getProperty("port");
        // Both must answer: the agent's ping and the stub's document 1.
        waitFor(() -> "ok".equals(get(agent + "/ping")) && get(server + "/media/download/1?key=7f3a9c21") != null);
    }

    /** The body of a GET, or null when there is no answer or it is not 200. */
    public static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            return null;
        }
    }

    public static Connection database() throws SQLException {
        // Embedded Derby in this JVM, so this is the database the agent uses.
        return DriverManager.getConnection("jdbc:derby:rentanixDB");
    }

    /** Runs a statement on the agent's database: a query gives the first column of its first row, or null. */
    public static Object sql(String sql, Object... params) throws SQLException {
        try (Connection connection = database(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // False means an update or insert, which has no first row to give.
            if (!statement.execute()) {
                return null;
            }
            ResultSet resultSet = statement.getResultSet();
            return resultSet.next() ? resultSet.getObject(1) : null;
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 200 ms for up to 30 s; an exception from the condition ends the wait at
        // once.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
        }
    }
}
