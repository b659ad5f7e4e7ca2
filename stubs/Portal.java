// Stands in for the EMS portal's public app endpoint and its APK download, over HTTPS on
// 127.0.0.1:443 with the self-signed certificate for ems-portal.example in stubs/portal.p12.
// From the project root:
//     java stubs/Portal.java APK VERSION_NAME VERSION_CODE [MIN_VERSION_CODE]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal {
    static final char[] PASSWORD = "portal".toCharArray();

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Serving https://ems-portal.example");
    }

    public static HttpsServer start(String... args) throws Exception {
        Path apk = Path.of(args[0]);
        String name = apk.getFileName().toString();
        StringBuilder sum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) {
            sum.append(String.format("%02x", b));
        }
        byte[] app = String.format("{\"app\": {\"versionName\": \"%s\", \"versionCode\": %d,"
                        + " \"minVersionCode\": %d, \"downloadUrl\": \"https://ems-portal.example/downloads/%s\","
                        + " \"playStoreUrl\": \"https://play.google.com/store/apps/details?id=com.seldavel.app\","
                        + " \"sha256\": \"%s\"}}",
                args[1], Integer.parseInt(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0, name, sum)
                .getBytes(StandardCharsets.UTF_8);

        KeyStore keys = KeyStore.getInstance(new File("stubs/portal.p12"), PASSWORD);
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/public/app")) {
                send(exchange, 200, app);
            } else if (path.equals("/downloads/" + name) && Files.isRegularFile(apk)) {
                send(exchange, 200, Files.readAllBytes(apk));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
