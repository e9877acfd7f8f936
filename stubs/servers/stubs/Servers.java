/*
 * Starts the stand-ins for the app's servers on this machine, each an HTTPS server on its own
 * loopback address: the provider API (ProviderApi), the IP check that echoes the caller's address
 * (for https://api.ipify.org/) and the update server (for https://updates.example/v1/android),
 * which describes and serves one package file, and the tunnel server's port, where connects that
 * time the latency are accepted and closed. The JVM's hosts file (jdk.net.hosts.file) points
 * the app's host names at these addresses and its trust store holds their certificate; both are
 * made by the build under target/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Servers implements AutoCloseable {
    public final ProviderApi provider;
    private final List<HttpsServer> started = new ArrayList<>();
    private final ServerSocket tunnel;
    private final Thread accepting;
    private volatile byte[] meta = "{}".getBytes(StandardCharsets.UTF_8);
    private volatile File release;
    private volatile String sha;

    public Servers(ProviderApi provider) throws Exception {
        this.provider = provider;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        tls.init(keys.getKeyManagers(), null, null);
        serve(tls, "127.0.0.11", "/v1/", provider);
        serve(tls, "127.0.0.12", "/", exchange -> Http.send(exchange, 200, "text/plain",
                exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII)));
        serve(tls, "127.0.0.13", "/v1/android", this::update);
        tunnel = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.14"));
        accepting = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try (Socket ignored = tunnel.accept()) {
                } catch (IOException e) {
                    // Closed by close(), which ends the loop.
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
    }

    private void serve(SSLContext tls, String address, String path, HttpHandler handler) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(path, handler);
        server.start();
        started.add(server);
    }

    /** Offers the package as the latest release; a minimum above the installed code makes it required. */
    public void release(File apk, int code, int minimum, String name, String notes) throws Exception {
        release = apk;
        sha = sha(Files.readAllBytes(apk.toPath()));
        meta = new JSONObject().put("code", code).put("minimum", minimum).put("size", apk.length())
                .put("name", name).put("sha", sha).put("notes", notes).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The SHA-256 of the bytes in lowercase hex, as the update server names and describes a package. */
    public static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    private void update(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/android")) Http.send(exchange, 200, "application/json", meta);
        else if (release != null && path.equals("/v1/android/" + sha + ".apk"))
            Http.send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(release.toPath()));
        else Http.send(exchange, 404, "text/plain", new byte[0]);
    }

    @Override
    public void close() {
        for (HttpsServer server : started) server.stop(0);
        try {
            tunnel.close();
            // The listener is gone only once the thread blocked in accept() has returned.
            accepting.join();
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

final class Http {
    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
