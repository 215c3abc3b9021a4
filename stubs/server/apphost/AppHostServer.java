// Stand-in for the app's server www.app-host.example (configuration locator, web-app files, SOAP log service),
// which is not available here. It serves a folder of files (stubs/site) on this machine; the JVM's proxy setting
// (http.proxyHost/http.proxyPort in the pom) sends the app's addresses to it in proxy form.
package apphost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

public class AppHostServer {
    public static final int PORT = 18080;
    /** The site served: versions.txt (a line "version folder" each) and sngcoachm/folder/files. */
    public static File root = new File("stubs/site");
    /** Each request as "METHOD /path". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Each error report as {SOAPAction, method, errorText, password}. */
    public static final List<String[]> reports = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", AppHostServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        byte[] body = null;
        try {
            if (path.equals("/configurationlocator.ashx")) {
                String version = exchange.getRequestURI().getQuery().replaceFirst("^version=", "");
                for (String line : Files.readAllLines(new File(root, "versions.txt").toPath())) {
                    String[] pair = line.split(" ");
                    if (pair[0].equals(version)) {
                        body = (pair[1] + "\n").getBytes(StandardCharsets.UTF_8);
                    }
                }
            } else if (path.startsWith("/sngcoachm/")) {
                File file = new File(root, path.substring(1));
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                } else if (file.getName().equals("checksums.txt") && file.getParentFile().isDirectory()) {
                    body = checksums(file.getParentFile()).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.equals("/NorrelioService/norrelio2service.svc/basic") && method.equals("POST")) {
                body = report(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
        exchange.close();
    }

    private static String checksums(File folder) throws Exception {
        StringBuilder lines = new StringBuilder();
        File[] files = folder.listFiles(File::isFile);
        Arrays.sort(files);
        for (File file : files) {
            lines.append(md5(Files.readAllBytes(file.toPath()))).append(":sngcoachm/")
                    .append(folder.getName()).append('/').append(file.getName()).append('\n');
        }
        return lines.toString();
    }

    private static byte[] report(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element body = (Element) envelope.getElementsByTagNameNS("*", "Body").item(0);
        Element call = (Element) body.getElementsByTagNameNS("*", "*").item(0);
        String[] report = {exchange.getRequestHeaders().getFirst("SOAPAction"), call.getLocalName(),
                text(call, "errorText"), text(call, "password")};
        reports.add(report);
        System.out.println("Error report: " + String.join(" | ", report));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        return ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + call.getLocalName() + "Response xmlns=\"" + call.getNamespaceURI()
                + "\"/></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Element call, String name) {
        NodeList nodes = call.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
