/*
 * Runs on its own thread and asks the backend which resources this system needs. It builds the
 * launcher and runtime entries through the bootstrap factory and downloads each one that isInvalid
 * flags. It extracts the runtime only after downloading it, then starts the launcher. Progress and
 * errors go to the update panel. Cancelling means interrupting the thread, which checkInterrupted
 * turns into an InterruptedException before each fallback attempt, after each chunk and before
 * launch. Any exception ends run with the cancelled flag set.
 */
package ru.cyvovex.bootstrap.service.resource;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import ru.cyvovex.bootstrap.Bootstrap;
import ru.cyvovex.bootstrap.gui.PanelUpdate;
import ru.cyvovex.bootstrap.service.ResourcesService;
import ru.cyvovex.bootstrap.service.resource.download.LauncherStartAction;
import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.slauncher.http.environment.HttpEnvironment;
import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.factory.ResourcesFactory;
import ru.cyvovex.slauncher.resources.provider.DirProvider;
import ru.cyvovex.slauncher.resources.type.Resource;
import ru.cyvovex.slauncher.resources.type.ResourceCompressedRuntime;
import ru.cyvovex.slauncher.resources.util.FileUtils;
import ru.cyvovex.system.info.SystemInfo;

// Задача на обновление ресурсов: спрашивает бэкенд, какие ресурсы нужны этой системе,
// скачивает недостающие или измененные, распаковывает среду выполнения и запускает лаунчер.
public class ResourcesUpdateTask extends Thread {

    // Сервис, создавший задачу
    private final ResourcesService service;

    // Панель, на которой показывается ход обновления
    private final PanelUpdate panelUpdate;

    // Задача завершилась ошибкой
    private volatile boolean cancelled;

    public ResourcesUpdateTask(ResourcesService service, PanelUpdate panelUpdate) {
        super("Resources update task");
        this.service = service;
        this.panelUpdate = panelUpdate;
    }

    // Задача прервана или завершилась ошибкой
    public boolean isCancelled() {
        // A task counts as stopped once it has failed, or as soon as its thread is interrupted,
        // even before run notices the interrupt.
        return cancelled || isInterrupted();
    }

    @Override
    public void run() {
        try {
            update();
        } catch (Exception e) {
            // Failed requests, ResourceException, a failed launch and an interrupt from cancelTask
            // all land here, so a cancelled task also shows an error on the panel.
            cancelled = true;
            e.printStackTrace();
            panelUpdate.showError(e.getMessage());
        }
    }

    private void update() throws IOException, InterruptedException {
        final Bootstrap bootstrap = service.getBootstrap();
        final HttpEnvironment http = bootstrap.getEnvironment().getHttp();
        final ResourcesFactory factory = new BootstrapResourcesFactory(http, new DirProvider(bootstrap.getEnvironment().getDir()));

        panelUpdate.setStatus("Получение списка ресурсов...");
        final JsonNode answer = requestResources(http);
        final ObjectMapper mapper = Jackson.getMapper();
        // The resources are built after requestResources, so their URLs use the zone and protocol
        // that answered.
        final Resource launcher = new Resource(factory, mapper.treeToValue(answer.get("launcher"), ResourceModel.class));
        // JsonNode.get returns null for a missing field, so an answer without runtimeVersion makes
        // the task fail here.
        final ResourceCompressedRuntime runtime = new ResourceCompressedRuntime(
            factory,
            mapper.treeToValue(answer.get("runtime"), ResourceModel.class),
            answer.get("runtimeVersion").asText()
        );

        if (launcher.isInvalid())
            download(launcher, http);
        // The runtime is extracted only when its archive was fetched in this run; an archive
        // already in place is not extracted again.
        if (runtime.isInvalid()) {
            download(runtime, http);
            panelUpdate.setStatus("Распаковка " + runtime.getName() + "...");
            runtime.extract();
        }
        // A cancel that arrives during extraction still stops the task here, before anything is
        // launched.
        checkInterrupted();

        panelUpdate.setStatus("Запуск...");
        // afterDownload closes the window after starting the launcher. If the start fails, it
        // throws a ResourceException, which run shows.
        new LauncherStartAction(bootstrap, runtime, launcher).afterDownload();
    }

    // Запрашивает список ресурсов: сначала текущие зона и протокол, затем по очереди все остальные
    private JsonNode requestResources(HttpEnvironment http) throws IOException, InterruptedException {
        // The first try uses the current zone and protocol. If it fails, every zone is tried with
        // every protocol, the current pair included, and the first answer wins, leaving the
        // environment on that pair. With zones A and B, the order is current, A/first protocol,
        // A/second, B/first, B/second.
        try {
            return request(http);
        } catch (IOException e) {
            for (int zoneIndex = 0; zoneIndex < http.getZones().size(); zoneIndex++) {
                for (int protocolIndex = 0; protocolIndex < http.getProtocols().size(); protocolIndex++) {
                    checkInterrupted();
                    http.setZoneIndex(zoneIndex);
                    http.setProtocolIndex(protocolIndex);
                    try {
                        return request(http);
                    } catch (IOException ex) {
                        // Each failed attempt is added as suppressed to the first failure, so the
                        // final ResourceException carries all of them.
                        e.addSuppressed(ex);
                    }
                }
            }
            throw new ResourceException("Failed to request resources!", e);
        }
    }

    // Один запрос списка ресурсов к текущим зоне и протоколу
    private JsonNode request(HttpEnvironment http) throws IOException {
        final String url = http.getProtocol() + http.getHostname() + "/bootstrap/resources?system=" + SystemInfo.get();
        final HttpURLConnection connection = openConnection(http, url);
        try (InputStream inputStream = connection.getInputStream()) {
            return Jackson.getMapper().readTree(inputStream);
        }
    }

    // Скачивает ресурс во временный файл рядом с ним и переносит его на место
    private void download(Resource resource, HttpEnvironment http) throws IOException, InterruptedException {
        // Data goes to name.part next to the target, so an interrupted or failed download leaves
        // the existing file as it was.
        final Path temporary = resource.getPath().resolveSibling(resource.getName() + ".part");
        final HttpURLConnection connection = openConnection(http, resource.getUrl());
        try (InputStream inputStream = connection.getInputStream(); OutputStream outputStream = Files.newOutputStream(temporary)) {
            final byte[] buffer = new byte[65536];
            long done = 0;
            int length;
            // Progress is shown at 0 before the first read and then after each 64 KiB chunk,
            // measured against the size the backend declared.
            panelUpdate.setProgress(resource.getName(), done, resource.getSize());
            while ((length = inputStream.read(buffer)) != -1) {
                checkInterrupted();
                outputStream.write(buffer, 0, length);
                done += length;
                panelUpdate.setProgress(resource.getName(), done, resource.getSize());
            }
        }
        // The move runs only after both streams are closed, so the target receives a complete
        // file.
        FileUtils.move(temporary, resource.getPath(), 5, StandardCopyOption.REPLACE_EXISTING);
    }

    private HttpURLConnection openConnection(HttpEnvironment http, String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", http.getUserAgent());
        // getResponseCode sends the request. Any code other than 200 becomes an IOException, which
        // requestResources counts as a failed attempt.
        if (connection.getResponseCode() != 200)
            throw new IOException("Failed to request " + url + "! Response code: " + connection.getResponseCode());
        return connection;
    }

    private void checkInterrupted() throws InterruptedException {
        if (isInterrupted())
            throw new InterruptedException("Resources update task is cancelled!");
    }

}
