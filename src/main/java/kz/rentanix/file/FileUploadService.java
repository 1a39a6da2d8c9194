/*
 * Uploads one changed file to the remote server over SOAP using Apache Axis. execute first looks
 * up the DOCUMENT row with the file's name and copies its version id, file id and key into the
 * MdFile. When a file id is known, it reads the file from the download directory and calls the
 * upload operation. A reply message of "true" writes the returned ids back to the row for that
 * name and server. A reply of "false" shows an access-denied tray message. Every failure is logged
 * to a shared file log and none is rethrown.
 */
package kz.rentanix.file;

import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.XMLType;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

public class FileUploadService {
    
    /**
     * Static, so all instances write through one logger; only the first instance to be built
     * attaches the file handler.
     */
    private static final Logger logger = Logger.getLogger(FileUploadService.class.getName());
    private TrayIcon trayIcon;
    private Properties properties;
    private ResourceBundle resource;
    private Connection connection;
    private MdFile mdFile;
    
    public FileUploadService(TrayIcon trayIcon, MdFile mdFile, Properties properties, ResourceBundle resource, Connection connection) {
        this.trayIcon = trayIcon;
        this.properties = properties;
        this.resource = resource;
        this.connection = connection;
        this.mdFile = mdFile;
        // getHandlers counts only handlers added to this logger itself, not those inherited from
        // parent loggers.
        if (logger.getHandlers().length > 0) {
            return; // the log file is open already: FileChange makes a FileUploadService for each change
        }
        try {
            // The logs directory sits under the working directory; mkdir does nothing if it
            // already exists.
            File logDir = new File(URLDecoder.decode(new File(".").getPath(), "utf-8"), "logs");
            logDir.mkdir();
            File fLog = new File(logDir, "FileUploadService.log");
            // Opening in append mode keeps earlier runs' entries in the log.
            FileHandler fh = new FileHandler (URLDecoder.decode(fLog.getPath(), "utf-8"), true);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            fh.setEncoding("utf-8");
            logger.addHandler(fh);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
    
    public void execute() {
        try {
            System.out.println("$$$:" + mdFile.toString());
            String sql = "SELECT * FROM DOCUMENT WHERE MD_FILE_NAME = ?";
            PreparedStatement statement = connection.prepareStatement(sql);
            // Rows are matched by file name only, and just the first match is read, so duplicate
            // names resolve to whichever row Derby returns first.
            statement.setString(1, mdFile.getFileName());
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                mdFile.setDocTypeVerId(resultSet.getLong("DOCUMENT_VER_ID"));
                mdFile.setFileId(resultSet.getLong("MD_FILE_ID"));
                mdFile.setKey(resultSet.getString("KEYS"));
            }
            System.out.println(mdFile.toString());
            // No upload happens when no row matched and MdFile held no id of its own, or when the
            // row's MD_FILE_ID is NULL, since getLong returns 0 for SQL NULL.
            if (mdFile.getFileId() != 0L) {
                // The endpoint is the rentanixServer property with "/services/fileupload/ws.php"
                // appended, so that property must not end with a slash.
                String endPoint = properties.getProperty("rentanixServer") + "/services/fileupload/ws.php";
                Service service = new Service();
                Call call = (Call) service.createCall();
                call.setTargetEndpointAddress(endPoint);
                call.setOperationName(new QName("/ws/test/", "upload"));
                QName result = new QName("/ws/test/", "Document");
                BeanSerializerFactory bsf = new BeanSerializerFactory(Document.class, result);
                BeanDeserializerFactory bdf = new BeanDeserializerFactory(Document.class, result);
                // Registering both factories lets Axis deserialize the reply into a Document bean
                // by its field names.
                call.registerTypeMapping(Document.class, result, bsf, bdf);
                // The order of these five parameters must match the order of values in the invoke
                // array below.
                call.addParameter("file", XMLType.XSD_BASE64, ParameterMode.IN);
                call.addParameter("fileId", XMLType.XSD_LONG, ParameterMode.IN);
                call.addParameter("fileSize", XMLType.XSD_LONG, ParameterMode.IN);
                call.addParameter("docTypeVerId", XMLType.XSD_LONG, ParameterMode.IN);
                call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
                call.setReturnType(result, Document.class);
                // The path is built the same way Agent builds the download directory: home +
                // download.dir + file name, with no separators added.
                String filePath = URLDecoder.decode(System.getProperty("user.home", null) + properties.getProperty("download.dir") + mdFile.getFileName(), "utf-8");
                Path path = Paths.get(filePath);
                File file = path.toFile();
                // The whole file is read into memory and sent inline as base64.
                byte[] fileByte = Files.readAllBytes(path);
                System.out.println(path);
                System.out.println(mdFile.toString());
                Document document = (Document) call.invoke(new Object[]{fileByte, mdFile.getFileId(), file.length(), mdFile.getDocTypeVerId(), mdFile.getKey()});
                if (document == null) {
                    System.out.println("is null");
                } else {
                    System.out.println("has smth");
                }
                // Any other message, or a null reply, leaves both the database and the tray
                // untouched.
                if (document != null && "true".equals(document.getMessage())) {
                    // Unlike the lookup, this update also filters on SERVER, so a row stored for a
                    // different rentanixServer value is matched above but not updated here.
                    sql = "UPDATE DOCUMENT SET DOCUMENT_VER_ID = ?, MD_FILE_ID = ? WHERE MD_FILE_NAME = ? AND SERVER = ?";
                    System.out.println(sql);
                    PreparedStatement updateStatement = connection.prepareStatement(sql);
                    updateStatement.setLong(1, document.getDocumentVerId());
                    updateStatement.setLong(2, document.getFileId());
                    updateStatement.setString(3, mdFile.getFileName());
                    updateStatement.setString(4, properties.getProperty("rentanixServer"));
                    updateStatement.execute();
                } else if (document != null && "false".equals(document.getMessage())) {
                    trayIcon.displayMessage(resource.getString("access.denied"), resource.getString("no.edit"), TrayIcon.MessageType.INFO);
                }
            }
        } catch (SQLException ex) {
            // SQL, remote, service and I/O failures all end execute quietly after logging.
            logger.log(Level.SEVERE, null, ex);
        } catch (RemoteException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (ServiceException ex) {
            logger.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }
}
