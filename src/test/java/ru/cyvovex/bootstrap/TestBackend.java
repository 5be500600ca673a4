/*
 * Serves a backend over plain HTTP on a free local port: the resource list under
 * /bootstrap/resources and files under /files/. The constructor prepares the served files in the
 * test's home: a 1000-byte launcher jar and a tar.gz of a jre-17 folder whose bin/java is a shell
 * script. environment() gives the bootstrap an HTTP environment in which only one zone and
 * protocol pair reaches this server. The fields let a test count file downloads, hold back list
 * answers and make them fail.
 */
package ru.cyvovex.bootstrap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.rauschig.jarchivelib.ArchiverFactory;

import ru.cyvovex.bootstrap.environment.Environment;
import ru.cyvovex.slauncher.http.environment.impl.SLauncherHttpEnvironment;

// A local backend for the tests: the resource list, a launcher jar and a runtime archive whose
// bin/java writes its arguments to the file "launched".
class TestBackend implements AutoCloseable {

    final HttpServer server;
    final Path served;
    final AtomicInteger fileRequests = new AtomicInteger();
    // The resource list is answered once this is released, with 503 while failing is set
    volatile CountDownLatch hold = new CountDownLatch(0);
    volatile boolean failing;

    TestBackend(final Path home) throws IOException {
        served = Files.createDirectories(home.resolve("served"));
        Files.write(served.resolve("launcher.jar"), new byte[1000]);
        final Path java = Files.createDirectories(home.resolve("build/jre-17/bin")).resolve("java");
        // The script records its arguments in home/launched, which BootstrapTest reads to see how
        // the launcher was started.
        Files.writeString(java, "#!/bin/sh\necho \"$@\" > " + home.resolve("launched") + "\n");
        ArchiverFactory.createArchiver("tar", "gz").create("jre-17", served.toFile(), home.resolve("build").toFile());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bootstrap/resources", exchange -> {
            try {
                // The result of await is ignored, so after 10 s the list is answered even if the
                // latch was not released.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            answer(exchange, failing ? 503 : 200, ("{\"launcher\":" + model("launcher.jar", "launcher") + ",\"runtime\":" + model("jre-17.tar.gz", "runtime")
                    + ",\"runtimeVersion\":\"17\"}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            fileRequests.incrementAndGet();
            // substring(7) strips "/files/", so /files/launcher.jar reads served/launcher.jar.
            answer(exchange, 200, Files.readAllBytes(served.resolve(exchange.getRequestURI().getPath().substring(7))));
        });
        server.start();
    }

    private String model(final String name, final String path) throws IOException {
        // The file size fills both hash and size, and %% writes a literal %. For launcher.jar this
        // gives
        // {"name":"launcher.jar","url":"%slauncher-backend%/files/launcher.jar","path":"launcher","hash":"1000","size":1000}.
        return String.format("{\"name\":\"%s\",\"url\":\"%%slauncher-backend%%/files/%1$s\",\"path\":\"%s\",\"hash\":\"%d\",\"size\":%3$d}",
                name, path, Files.size(served.resolve(name)));
    }

    private static void answer(final HttpExchange exchange, final int code, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }

    // The bootstrap's environment: only the "net" zone over http reaches this backend, the others a closed port
    Environment environment() throws IOException {
        final int closedPort;
        // A port is bound and released at once, so nothing in this test listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final SLauncherHttpEnvironment http = new SLauncherHttpEnvironment("test", "test") {
            @Override
            public String getHostname() {
                // The current zone and protocol are read on each call, so the task's fallback loop
                // changes where requests go.
                return "127.0.0.1:" + (getZone().equals("net") && getProtocol().equals("http://") ? server.getAddress().getPort() : closedPort);
            }
        };
        return new Environment() {
            @Override
            public SLauncherHttpEnvironment getHttp() {
                return http;
            }
        };
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
