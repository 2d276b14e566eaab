// A plain stand-in for the ad vendor's servers (ad server, beacon endpoint, script CDN), for the
// example and the tests; not the vendor's code. It serves the files of a folder over HTTP on
// 127.0.0.1:PORT and over HTTPS on 127.0.0.1:443 as cdn.adsdk.example (key in stubs/cdn.p12; the
// client JVM takes stubs/hosts and that store, as the pom's argLine gives them). A GET with a query
// and no file (a beacon) answers 200, empty; any other missing file 404. Every request line is printed.
// Run from the project's root, as root: java stubs/VendorServer.java [folder] [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {

    public static void main(String[] args) throws Exception {
        final Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/files");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                        + exchange.getProtocol());
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
                byte[] body = new byte[0];
                int status = exchange.getRequestURI().getQuery() != null ? 200 : 404;
                if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    status = 200;
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", handler);
        http.start();

        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/cdn.p12"), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.start();
        System.out.println("stand-in serving " + folder + " on 127.0.0.1:" + port + " and 127.0.0.1:443");
    }
}
