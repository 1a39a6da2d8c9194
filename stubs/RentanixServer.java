/*
 * Stand-in for the Rentanix document server, which cannot be had here.
 * Run: java stubs/RentanixServer.java PORT FOLDER
 * It serves the documents listed in FOLDER/documents.txt, one "id key name" line each, with the file
 * itself beside it, and keeps every uploaded version in memory (the folder is only read):
 * GET /media/download/{id}?key=K answers the newest version, or a text/html refusal;
 * POST /services/fileupload/ws.php takes the SOAP 1.1 rpc/encoded upload that the agent's Axis 1.4
 * client sends, stores the file as the document's next version and answers a /ws/test/ Document.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RentanixServer {

    static class Doc {
        String key;
        String name;
        List<byte[]> versions = new ArrayList<>();
    }

    static final Map<String, Doc> docs = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[1]);
        for (String line : Files.readAllLines(folder.resolve("documents.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] part = line.trim().split(" ", 3);
            Doc doc = new Doc();
            doc.key = part[1];
            doc.name = part[2];
            doc.versions.add(Files.readAllBytes(folder.resolve(doc.name)));
            docs.put(part[0], doc);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/media/download/", RentanixServer::download);
        server.createContext("/services/fileupload/ws.php", RentanixServer::upload);
        server.start();
        System.out.println("Rentanix server stand-in on port " + args[0] + ", serving " + docs.size() + " documents");
    }

    static Doc find(String id, String key) {
        Doc doc = docs.get(id);
        return doc != null && doc.key.equals(key) ? doc : null;
    }

    static void download(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/media/download/".length());
        String key = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("key=")) {
                key = URLDecoder.decode(param.substring(4), StandardCharsets.UTF_8);
            }
        }
        Doc doc = find(id, key);
        if (doc == null) {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            respond(exchange, 403, "<html><body>Access denied</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // the name goes out as its UTF-8 bytes: the server writes each header character as one byte
        String name = new String(doc.name.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        exchange.getResponseHeaders().set("ETag", "\"" + doc.versions.size() + "\"");
        respond(exchange, 200, doc.versions.get(doc.versions.size() - 1));
    }

    static void upload(HttpExchange exchange) throws IOException {
        Map<String, String> param = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Map<String, Element> byId = new HashMap<>();
            NodeList all = request.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                if (element.hasAttribute("id")) {
                    byId.put("#" + element.getAttribute("id"), element);
                }
            }
            NodeList upload = request.getElementsByTagNameNS("*", "upload");
            for (Node node = upload.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    Element value = (Element) node;
                    // Axis sends the long parameters as multiRef elements that the parameter points to
                    if (value.hasAttribute("href")) {
                        value = byId.get(value.getAttribute("href"));
                    }
                    param.put(node.getLocalName(), value.getTextContent().trim());
                }
            }
        } catch (Exception ex) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            respond(exchange, 400, ("Not an upload request: " + ex).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Doc doc = find(param.get("fileId"), param.get("key"));
        int version = 0;
        if (doc != null) {
            doc.versions.add(Base64.getMimeDecoder().decode(param.get("file")));
            version = doc.versions.size();
        }
        String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body><ns1:uploadResponse xmlns:ns1=\"/ws/test/\""
                + " soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<return xsi:type=\"ns1:Document\">"
                + "<documentVerId xsi:type=\"xsd:long\">" + version + "</documentVerId>"
                + "<fileId xsi:type=\"xsd:long\">" + (doc == null ? 0 : param.get("fileId")) + "</fileId>"
                + "<message xsi:type=\"xsd:string\">" + (doc != null) + "</message>"
                + "</return></ns1:uploadResponse></soapenv:Body></soapenv:Envelope>";
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
