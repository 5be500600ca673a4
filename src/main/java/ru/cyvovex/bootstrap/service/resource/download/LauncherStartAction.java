/*
 * Starts the downloaded runtime's java with -jar on the launcher file, without waiting for it,
 * then closes the bootstrap window.
 */
package ru.cyvovex.bootstrap.service.resource.download;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import ru.cyvovex.bootstrap.Bootstrap;
import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.type.Resource;
import ru.cyvovex.slauncher.resources.type.ResourceCompressedRuntime;

// Запускает лаунчер скачанной Java и закрывает бутстрап.
@RequiredArgsConstructor
public class LauncherStartAction implements AfterDownloadAction {

    private final Bootstrap bootstrap;

    // Среда выполнения Java
    private final ResourceCompressedRuntime runtime;

    // Jar лаунчера
    private final Resource launcher;

    @Override
    public void afterDownload() {
        // The child process shares this process's standard streams. If it cannot start, the
        // IOException becomes a ResourceException, close is never reached and the window stays
        // open.
        try {
            new ProcessBuilder(runtime.getExecutableBinary().toString(), "-jar", launcher.getPath().toString())
                .inheritIO()
                .start();
        } catch (IOException e) {
            throw new ResourceException("Failed to start launcher!", e);
        }
        bootstrap.getGuiService().close();
    }

}
