// Stand-in for the legal-info server at legal-info.example, used by the tests and the start
// command. It serves HTTPS on 443 (loopback): the consent status from its own state and the legal
// documents from <root>/<lang>/<TYPE>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LegalInfoStub {
    private static final String BASE = "/ldsso/delivery/rest/";

    private final File root;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int revision = 1;
    private volatile boolean consentNeeded = true;
    private HttpsServer server;
    private ExecutorService executor;

    /**
     * @param root folder holding the documents as <lang>/<TYPE>
     */
    public LegalInfoStub(File root) {
        this.root = root;
    }

    /**
     * Revision the status request reports.
     */
    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * Whether the status request asks for consent.
     */
    public void setConsentNeeded(boolean consentNeeded) {
        this.consentNeeded = consentNeeded;
    }

    /**
     * Requests received, in order: path and query as sent.
     */
    public List<String> requests() {
        return requests;
    }

    /**
     * Starts the server with the key store named by the system property stub.keystore (default
     * target/stub-key.p12, made by stubs/certificate.sh).
     */
    public void start() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-key.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "legal-info-stub");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * {BASE}<appId>/status?revision=N gives the status; {BASE}<appId>/<TYPE>/<lang> the document.
     */
    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.startsWith(BASE) ? path.substring(BASE.length()).split("/") : new String[0];
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (parts.length == 2 && parts[1].equals("status")) {
            body = String.format("{\"revision\":%d,\"consentNeeded\":%b}", revision, consentNeeded)
                    .getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (parts.length == 3) {
            File file = new File(new File(root, parts[2]), parts[1]);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the stand-in on a folder (default target/legal-info) until the process ends.
     */
    public static void main(String[] args) throws Exception {
        LegalInfoStub stub = new LegalInfoStub(new File(args.length > 0 ? args[0] : "target/legal-info"));
        stub.start();
        System.out.println("legal-info stand-in serving " + stub.root.getAbsolutePath());
        Thread.currentThread().join();
    }
}
