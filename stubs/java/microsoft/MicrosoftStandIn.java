// Stand-in for Microsoft's login.microsoftonline.com and graph.microsoft.com, which the Azure AD
// plug-in reaches at their fixed URLs. It serves both names over HTTPS on loopback with a
// self-signed certificate made by keytool at start, and runs an HTTP CONNECT tunnel that forwards
// every CONNECT to that server. The plug-in's JVM is pointed at it by stubs/microsoft/start.sh's
// env.sh: https.proxyHost/https.proxyPort, which both clients follow (OkHttp under the Graph SDK
// through the JDK's ProxySelector; azure-core's Netty client, which carries azure-identity's MSAL
// requests, through ProxyOptions.fromConfiguration), javax.net.ssl.trustStore (both use the JDK's
// default trust managers), and HTTPS_PROXY, which azure-core reads when java.net.useSystemProxies
// is true.
//
// Usage: java microsoft.MicrosoftStandIn <data dir> <work dir> <https port> <tunnel port>
package microsoft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MicrosoftStandIn {

    static final String STORE_PASSWORD = "standin";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final Login login;
    final Graph graph;

    private MicrosoftStandIn(Path data) throws Exception {
        JsonObject directory = JsonParser.parseString(Files.readString(data.resolve("directory.json"))).getAsJsonObject();
        this.login = new Login(this, directory);
        this.graph = new Graph(this, directory, data.resolve("photos"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: microsoft.MicrosoftStandIn <data dir> <work dir> <https port> <tunnel port>");
            System.exit(2);
        }
        Path work = Path.of(args[1]).toAbsolutePath();
        int httpsPort = Integer.parseInt(args[2]);
        int tunnelPort = Integer.parseInt(args[3]);
        MicrosoftStandIn standIn = new MicrosoftStandIn(Path.of(args[0]));
        // The id_token signing key (private part too), so that tests can sign tokens as Microsoft
        // with other claims and check that the plug-in refuses them.
        Files.createDirectories(work);
        Files.writeString(work.resolve("id-token-key.json"), standIn.login.signingKeyJson());
        SSLContext ssl = makeCertificate(work);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(LOOPBACK, httpsPort), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", standIn::handle);
        server.start();

        ServerSocket tunnel = new ServerSocket(tunnelPort, 50, LOOPBACK);
        Thread.ofPlatform().name("connect-tunnel").start(() -> acceptTunnels(tunnel, httpsPort));
        System.out.println("Microsoft stand-in: HTTPS on " + LOOPBACK.getHostAddress() + ":" + httpsPort
                + ", CONNECT tunnel on " + LOOPBACK.getHostAddress() + ":" + tunnelPort);
    }

    /**
     * Makes (again at every start) a key pair and self-signed certificate for both host names in
     * server.p12, the certificate alone in truststore.p12 (for javax.net.ssl.trustStore) and
     * certificate.pem (for curl --cacert).
     */
    private static SSLContext makeCertificate(Path work) throws Exception {
        Files.createDirectories(work);
        Path keys = work.resolve("server.p12"), trust = work.resolve("truststore.p12"), pem = work.resolve("certificate.pem");
        for (Path p : List.of(keys, trust, pem)) {
            Files.deleteIfExists(p);
        }
        keytool("-genkeypair", "-alias", "microsoft", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=login.microsoftonline.com, O=Microsoft stand-in",
                "-ext", "SAN=dns:login.microsoftonline.com,dns:graph.microsoft.com",
                "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "microsoft", "-keystore", keys.toString(),
                "-storepass", STORE_PASSWORD, "-file", pem.toString());
        keytool("-importcert", "-noprompt", "-alias", "microsoft", "-file", pem.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    // --- the CONNECT tunnel ---

    private static void acceptTunnels(ServerSocket tunnel, int httpsPort) {
        while (true) {
            try {
                Socket client = tunnel.accept();
                Thread.ofVirtual().start(() -> tunnel(client, httpsPort));
            } catch (IOException e) {
                System.out.println("tunnel: " + e);
            }
        }
    }

    /** Reads one CONNECT request (whatever host it names), answers 200 and relays bytes both ways to the HTTPS server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            String requestLine = readLine(in);
            for (String line = requestLine; line != null && !line.isEmpty(); ) {
                line = readLine(in);
            }
            OutputStream out = client.getOutputStream();
            if (requestLine == null || !requestLine.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(LOOPBACK, httpsPort)) {
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = Thread.ofVirtual().start(() -> relay(server, client));
                relay(client, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("tunnel: " + e);
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
                // both are being dropped
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    // --- HTTP ---

    /** Graph by its host name (or a /v1.0 path), everything else is the login server. */
    private void handle(HttpExchange ex) {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(java.util.Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = params(ex);
            if (host.startsWith("graph.microsoft.com") || (!host.startsWith("login.") && path.startsWith("/v1.0/"))) {
                graph.handle(ex, path, params);
            } else {
                login.handle(ex, path, params);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            send(ex, 500, "text/plain", ("stand-in failure: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The query's parameters and, for a form post, the body's (first value of a name wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParams(params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                String[] nv = pair.split("=", 2);
                params.putIfAbsent(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                        nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    static void json(HttpExchange ex, int status, JsonElement body) {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + status
                + " (" + ex.getRequestHeaders().getFirst("User-Agent") + ")");
        try {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                ex.getResponseBody().write(body);
            }
        } catch (IOException e) {
            System.out.println("response not sent: " + e);
        }
    }
}
