/*
 * Runs the whole startup of the desktop agent inside one constructor. A RuntimeException from
 * constructing Lock stops startup at once. Otherwise it shows the tray icon and loads
 * system.properties from the working directory. It then applies any proxy settings, makes sure the
 * download directory under the user's home exists, and opens the embedded Derby database, creating
 * the DOCUMENT table on first run. Finally it starts the HTTP server and file-change threads with
 * the same tray icon, properties, label bundle and connection, then blocks until the HTTP server
 * thread ends.
 */
package kz.rentanix.agent;

import java.awt.TrayIcon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import kz.rentanix.file.FileChange;
import kz.rentanix.http.HttpServer;

public class Agent {

    public Agent() {
        try {
            // A RuntimeException from this constructor makes the agent return here, before any
            // tray icon, database or thread is created.
            new Lock();
        } catch (RuntimeException ex) {
            return;
        }
        System.setProperty("file.encoding", "UTF-8");
        AgentTray agentTray = new AgentTray();
        ResourceBundle resource = ResourceBundle.getBundle("resource.label");
        Properties properties = new Properties();
        try {
            // URLDecoder also turns any '+' in the home path into a space.
            String pathUserHomeDir = URLDecoder.decode(System.getProperty("user.home", null), "utf-8");
            // If system.properties is missing, the FileNotFoundException is only logged and
            // properties stays empty, so every later getProperty call returns null.
            properties.load(new FileInputStream(URLDecoder.decode(new File(new File("."), "system.properties").getAbsolutePath(), "utf-8")));
            // Proxy system properties are set only when both proxy.server and proxy.port are
            // present and non-empty; otherwise the JVM's existing proxy settings are left as they
            // are.
            if(properties.getProperty("proxy.server") != null && !properties.getProperty("proxy.server").equals("") && properties.getProperty("proxy.port") != null && !properties.getProperty("proxy.port").equals("")){
                System.setProperty("proxyHost", properties.getProperty("proxy.server"));
                System.setProperty("proxyPort", properties.getProperty("proxy.port"));
            }
            // download.dir is appended to the home path with no separator, so a value of
            // "downloads" under home "/home/u" gives "/home/udownloads"; the value needs a leading
            // separator. mkdir creates only the last directory level.
            File dir = new File(pathUserHomeDir + properties.getProperty("download.dir"));
            if(!dir.isDirectory()){
                dir.mkdir();
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Agent.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Agent.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        Connection connection = null;
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            // create=true makes Derby create the rentanixDB database on first connect instead of
            // failing.
            connection = DriverManager.getConnection("jdbc:derby:rentanixDB;create=true");
            DatabaseMetaData metaData = connection.getMetaData();
            // The table name is upper case because Derby stores unquoted identifiers in upper
            // case, which is how the CREATE below names it.
            ResultSet resultSet = metaData.getTables(null,null,"DOCUMENT",null);
            if(!resultSet.next()){
                Statement statement = connection.createStatement();
                // FileUploadService looks rows up by MD_FILE_NAME and reads and updates these
                // columns.
                String sql = "CREATE TABLE DOCUMENT(DOCUMENT_VER_ID INT,MD_FILE_ID INT,MD_FILE_NAME VARCHAR(300),KEYS VARCHAR(32),SERVER VARCHAR(100))";
                statement.execute(sql);
                statement.close();
            }
            resultSet.close();
        } catch (SQLException ex) {
            System.out.println(ex.getErrorCode());
            Logger.getLogger(Agent.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            agentTray.getTray().displayMessage("", resource.getString("derby.driver.notfound"), TrayIcon.MessageType.ERROR);
            Logger.getLogger(Agent.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Both threads share one Connection; if opening the database failed above, connection is
        // still null when it is passed here.
        Thread httpServer = new Thread(new HttpServer(agentTray.getTray(), properties, resource, connection));
        Thread fileChange = new Thread(new FileChange(agentTray.getTray(), properties, resource, connection));
        httpServer.start();
        fileChange.start();
        agentTray.getTray().displayMessage(resource.getString("agent"), resource.getString("agent.started"), TrayIcon.MessageType.INFO);
        try {
            // Only the HTTP server thread is joined, so the constructor, and main with it, returns
            // once that thread finishes, whatever the file-change thread is doing.
            httpServer.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(Agent.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
