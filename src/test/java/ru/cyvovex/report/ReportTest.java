package ru.cyvovex.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.report.api.Report;
import ru.cyvovex.report.api.provider.ReportException;
import ru.cyvovex.report.impl.HttpReportProvider;

// The endpoints' hosts reach a local report service as their http proxy; https fails for both
// (stubs/hosts names only reports.beta.example, whose port 443 is closed).
class ReportTest {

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
    final List<String> hosts = new CopyOnWriteArrayList<>();
    final List<Report> received = new CopyOnWriteArrayList<>();
    volatile String acceptingHost;
    HttpServer server;

    @BeforeEach
    void startService() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            final String host = exchange.getRequestHeaders().getFirst("Host");
            hosts.add(host);
            if (host.equals(acceptingHost))
                received.add(Jackson.getMapper().readValue(exchange.getRequestBody(), Report.class));
            exchange.sendResponseHeaders(host.equals(acceptingHost) ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterEach
    void stopService() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    void sendsToTheNextEndpointAndProtocolWhenTheFirstFail() throws Exception {
        acceptingHost = "reports.beta.example";
        provider.send(Report.of(Report.Type.CLIENT, "GUI.init", "abc"));
        assertEquals(List.of("reports.alpha.example", "reports.beta.example"), hosts);
        assertEquals(Report.Type.CLIENT, received.get(0).getType());
        assertEquals("GUI.init", received.get(0).getContext());
        assertEquals("YWJj", received.get(0).getPayload());
    }

    @Test
    void oneReportExceptionCarriesEveryAttempt() {
        final ReportException exception = assertThrows(ReportException.class, () -> provider.send(Report.of(Report.Type.SERVER, null, "abc")));
        assertEquals("Failed to send report!", exception.getMessage());
        // the current endpoint, then both protocols of both endpoints
        assertEquals(4, exception.getCause().getSuppressed().length);
        assertEquals(List.of("reports.alpha.example", "reports.beta.example"), hosts);
    }

    @Test
    void payloadIsBase64OfTheBytesAndNeverEmpty(@TempDir Path dir) throws Exception {
        final Path file = Files.writeString(dir.resolve("log"), "abc");
        assertEquals("YWJj", Report.of(Report.Type.LAUNCHER, "c", file).getPayload());
        assertEquals("File not found!", assertThrows(ReportException.class, () -> Report.of(Report.Type.LAUNCHER, "c", dir.resolve("none"))).getMessage());
        assertThrows(IllegalArgumentException.class, () -> Report.of(Report.Type.LAUNCHER, "c", "".getBytes(StandardCharsets.UTF_8)));
    }
}
