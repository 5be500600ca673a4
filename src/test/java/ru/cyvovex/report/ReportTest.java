/*
 * Tests HttpReportProvider against local servers, along with Report's payload rules. Once per
 * class, keytool makes a self-signed key pair for both endpoint hosts, and it becomes
 * HttpsURLConnection's default SSL factory, so those connections trust the local service. Before
 * each test, an https service, a plain http proxy and a raw CONNECT proxy start, and the JVM proxy
 * properties point at them. The CONNECT proxy records each requested host and tunnels only
 * acceptingHost to the service, answering 502 otherwise. The recorded lists then show which hosts
 * were tried, in what order, and whether anything went out in cleartext.
 */
package ru.cyvovex.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.report.api.Report;
import ru.cyvovex.report.api.provider.ReportException;
import ru.cyvovex.report.impl.HttpReportProvider;

// The endpoints' hosts reach a local https report service through a local https proxy, which tunnels only
// the accepting host; a local http proxy notes any report sent in cleartext.
class ReportTest {

    static SSLContext ssl;
    /**
     * Kept so that the JVM-wide default can be put back after all tests.
     */
    static SSLSocketFactory defaultFactory;

    // A self-signed certificate for both endpoints' hosts, trusted by the provider's connections
    @BeforeAll
    static void makeCertificate(@TempDir Path dir) throws Exception {
        final Path keystore = dir.resolve("report.p12");
        final char[] password = "changeit".toCharArray();
        // keytool from the running JDK writes the store, and the SAN lists both hosts, so the
        // hostname check passes for either one.
        final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storepass", "changeit", "-alias", "report", "-keyalg", "RSA",
                "-dname", "CN=report", "-ext", "SAN=dns:reports.alpha.example,dns:reports.beta.example").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        final KeyStore store = KeyStore.getInstance(keystore.toFile(), password);
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // The same store also serves as the trust store, so the self-signed certificate is
        // trusted.
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @AfterAll
    static void restoreFactory() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    final HttpReportProvider provider = new HttpReportProvider() {
        @Override
        protected String reportToJson(Report report) throws ReportException {
            try {
                return Jackson.getMapper().writeValueAsString(report);
            } catch (Exception e) {
                throw new ReportException("Failed to write report!", e);
            }
        }
    };
    /**
     * Thread-safe lists, because tunnel and server threads add to them while the test thread reads
     * them.
     */
    final List<String> hosts = new CopyOnWriteArrayList<>();
    final List<String> cleartext = new CopyOnWriteArrayList<>();
    final List<Report> received = new CopyOnWriteArrayList<>();
    /**
     * Null unless a test sets it, which means no CONNECT is tunneled. JUnit creates a new instance
     * for each test, so it starts out null every time.
     */
    volatile String acceptingHost;
    HttpsServer service;
    HttpServer cleartextProxy;
    ServerSocket proxy;

    @BeforeEach
    void startService() throws Exception {
        service = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Each posted body is read back as a Report so that tests can compare what arrived; -1
        // means the response has no body.
        service.createContext("/report", exchange -> {
            received.add(Jackson.getMapper().readValue(exchange.getRequestBody(), Report.class));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        service.start();
        cleartextProxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any request that reaches this proxy went out over plain http, and its Host header is
        // recorded.
        cleartextProxy.createContext("/", exchange -> {
            cleartext.add(exchange.getRequestHeaders().getFirst("Host"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        cleartextProxy.start();
        // Closing this socket in stopService makes accept throw, which ends the loop below.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    final Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
            }
        });
        // These JVM proxy properties send https traffic through the CONNECT proxy and plain http
        // through the recording proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cleartextProxy.getAddress().getPort()));
    }

    @AfterEach
    void stopService() throws IOException {
        // Cleared so that the proxies do not carry over into other tests' connections.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        proxy.close();
        cleartextProxy.stop(0);
        service.stop(0);
    }

    // Notes the host of a CONNECT and tunnels it to the service when it is the accepting host
    void tunnel(Socket client) {
        try (client) {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // The first line looks like "CONNECT host:443 HTTP/1.1", so splitting on spaces and
            // colons puts the host at index 1.
            final String host = reader.readLine().split("[ :]")[1];
            while (!reader.readLine().isEmpty());
            // The remaining header lines have been read up to the blank line, so the host is
            // recorded once per CONNECT.
            hosts.add(host);
            if (!host.equals(acceptingHost)) {
                // A 502 makes this attempt fail for the provider.
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            // Whatever port was requested, the tunnel goes to the local https service.
            try (Socket target = new Socket(InetAddress.getLoopbackAddress(), service.getAddress().getPort())) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // Bytes from the service to the client are copied on a daemon thread, while this
                // thread copies from the client to the service until the client closes.
                daemon(() -> {
                    try {
                        target.getInputStream().transferTo(client.getOutputStream());
                    } catch (IOException closed) {
                    }
                });
                client.getInputStream().transferTo(target.getOutputStream());
            }
        } catch (IOException closed) {
        }
    }

    /**
     * Daemon threads do not keep the JVM alive when a proxy connection is left open.
     */
    static void daemon(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void sendsToTheNextEndpointWhenTheFirstFails() throws Exception {
        // Only the second host is tunneled, so both attempts at the first host get 502 and the
        // report arrives through the second.
        acceptingHost = "reports.beta.example";
        provider.send(Report.of(Report.Type.CLIENT, "GUI.init", "abc"));
        assertEquals(List.of("reports.alpha.example", "reports.alpha.example", "reports.beta.example"), hosts);
        assertEquals(Report.Type.CLIENT, received.get(0).getType());
        assertEquals("GUI.init", received.get(0).getContext());
        // YWJj is the Base64 of the bytes of abc, so the text payload was encoded before sending.
        assertEquals("YWJj", received.get(0).getPayload());
    }

    @Test
    void oneReportExceptionCarriesEveryAttemptAndNoneIsInCleartext() {
        // With no accepting host every attempt fails, and Report.of accepts a null context.
        final ReportException exception = assertThrows(ReportException.class, () -> provider.send(Report.of(Report.Type.SERVER, null, "abc")));
        assertEquals("Failed to send report!", exception.getMessage());
        // the current endpoint, then both endpoints over https
        assertEquals(2, exception.getCause().getSuppressed().length);
        // Three CONNECTs match one cause plus two suppressed attempts.
        assertEquals(List.of("reports.alpha.example", "reports.alpha.example", "reports.beta.example"), hosts);
        // Empty, so no failed attempt was retried over plain http.
        assertEquals(List.of(), cleartext);
    }

    @Test
    void payloadIsBase64OfTheBytesAndNeverEmpty(@TempDir Path dir) throws Exception {
        final Path file = Files.writeString(dir.resolve("log"), "abc");
        // A file payload is the Base64 of its bytes. A missing file gives a ReportException, and
        // an empty byte array gives an IllegalArgumentException.
        assertEquals("YWJj", Report.of(Report.Type.LAUNCHER, "c", file).getPayload());
        assertEquals("File not found!", assertThrows(ReportException.class, () -> Report.of(Report.Type.LAUNCHER, "c", dir.resolve("none"))).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Report.of(Report.Type.LAUNCHER, "c", "".getBytes(StandardCharsets.UTF_8)));
    }
}
