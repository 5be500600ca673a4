// Stand-in for the backend and the report service, which can't be had here: small HTTP servers, the backend
// on port 80 and the report service over https on port 443. At start it builds the launcher jar from
// stubs/launcher and a runtime archive whose bin/java hands on to this machine's java, and makes the report
// service's self-signed certificate in target/report-stand-in.p12 (password changeit), which its callers
// trust with -Djavax.net.ssl.trustStore=target/report-stand-in.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// Run from the project root: java -cp target/bootstrap.jar stubs/Backend.java
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.report.api.Report;

/**
 * Builds its two files into a fresh temporary folder held in the static field files, which main
 * fills before either server starts, since every handler reads from it. The resources handler
 * describes each file with its name, a download link keyed by %slauncher-backend%, a target
 * folder, the hex SHA-256 of its bytes and its byte length, and answers 500 with the exception
 * text if reading fails. The file handler serves only the last segment of the request path from
 * that folder, or 404. The report handler parses the posted Report with Jackson, prints its Base64
 * payload decoded as UTF-8 and answers 200; every reply goes through answer, which sends length
 * -1, meaning no body, when the body is empty.
 */
public class Backend {

    static final String RUNTIME = "jre-17";
    static Path files;

    public static void main(String[] args) throws Exception {
        files = Files.createTempDirectory("backend-files");
        buildLauncher();
        buildRuntime();

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/bootstrap/resources", Backend::resources);
        server.createContext("/files/", Backend::file);
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:80, files in " + files);

        final HttpsServer reports = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        reports.setHttpsConfigurator(new HttpsConfigurator(reportContext(Paths.get("target", "report-stand-in.p12"))));
        reports.createContext("/report", Backend::report);
        reports.start();
        System.out.println("Report service stand-in on https://127.0.0.1:443");
    }

    // A new self-signed certificate for the report endpoint's host, made with this machine's keytool
    static SSLContext reportContext(Path keystore) throws Exception {
        final char[] password = "changeit".toCharArray();
        Files.deleteIfExists(keystore);
        final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storepass", "changeit", "-alias", "report", "-keyalg", "RSA",
                "-dname", "CN=reports.beta.example", "-ext", "SAN=dns:reports.beta.example", "-validity", "30")
                .inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), password), password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // The launcher jar, compiled from stubs/launcher/Launcher.java
    static void buildLauncher() throws IOException {
        final Path classes = Files.createTempDirectory("launcher-classes");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "stubs/launcher/Launcher.java") != 0)
            throw new IOException("Launcher stand-in does not compile");
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Launcher");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(files.resolve("launcher.jar")), manifest)) {
            jar.putNextEntry(new JarEntry("Launcher.class"));
            jar.write(Files.readAllBytes(classes.resolve("Launcher.class")));
        }
    }

    // The runtime archive: <root>/bin/java hands on to this machine's java and names itself to the launcher
    static void buildRuntime() throws IOException, InterruptedException {
        final Path root = Files.createTempDirectory("runtime").resolve(RUNTIME);
        final Path java = Files.createDirectories(root.resolve("bin")).resolve("java");
        final String real = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Files.writeString(java, "#!/bin/sh\nexec \"" + real + "\" -Dslauncher.runtime=\"$0\" \"$@\"\n");
        java.toFile().setExecutable(true);
        final Process tar = new ProcessBuilder("tar", "-czf", files.resolve(RUNTIME + ".tar.gz").toString(), "-C", root.getParent().toString(), RUNTIME)
                .inheritIO().start();
        if (tar.waitFor() != 0)
            throw new IOException("tar failed");
    }

    static ObjectNode model(String name, String path) throws Exception {
        final byte[] bytes = Files.readAllBytes(files.resolve(name));
        final ObjectNode model = Jackson.getMapper().createObjectNode();
        model.put("name", name);
        model.put("url", "%slauncher-backend%/files/" + name);
        model.put("path", path);
        model.put("hash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        model.put("size", bytes.length);
        return model;
    }

    static void resources(HttpExchange exchange) throws IOException {
        System.out.println("GET " + exchange.getRequestURI() + " from " + exchange.getRequestHeaders().getFirst("User-Agent"));
        try {
            final ObjectNode answer = Jackson.getMapper().createObjectNode();
            answer.set("launcher", model("launcher.jar", "launcher"));
            answer.set("runtime", model(RUNTIME + ".tar.gz", "runtime"));
            answer.put("runtimeVersion", "17");
            answer(exchange, 200, Jackson.getMapper().writeValueAsBytes(answer));
        } catch (Exception e) {
            answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void file(HttpExchange exchange) throws IOException {
        System.out.println("GET " + exchange.getRequestURI());
        final Path file = files.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file))
            answer(exchange, 200, Files.readAllBytes(file));
        else
            answer(exchange, 404, new byte[0]);
    }

    static void report(HttpExchange exchange) throws IOException {
        System.out.println("POST " + exchange.getRequestURI() + " to " + exchange.getRequestHeaders().getFirst("Host"));
        final Report report = Jackson.getMapper().readValue(exchange.getRequestBody(), Report.class);
        System.out.println("Report " + report.getType() + " (" + report.getContext() + "):\n"
                + new String(Base64.getDecoder().decode(report.getPayload()), StandardCharsets.UTF_8));
        answer(exchange, 200, new byte[0]);
    }

    static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
