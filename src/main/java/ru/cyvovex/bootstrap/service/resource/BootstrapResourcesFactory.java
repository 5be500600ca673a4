package ru.cyvovex.bootstrap.service.resource;

import java.nio.file.Path;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import ru.cyvovex.slauncher.http.environment.HttpEnvironment;
import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.factory.ResourcesFactory;
import ru.cyvovex.slauncher.resources.provider.DirProvider;

// Фабрика ресурсов бутстрапа: ссылки ведут на текущие протокол и зону HTTP окружения,
// файлы кладутся в папку хранения.
@RequiredArgsConstructor
public class BootstrapResourcesFactory implements ResourcesFactory {

    // HTTP окружение бэкенда
    private final HttpEnvironment http;

    // Провайдер директорий
    @Getter private final DirProvider dirProvider;

    @Override
    public String prepareUrl(final ResourceModel resource) {
        // "%slauncher-backend%/files/launcher.jar" becomes "http://<hostname>/files/launcher.jar".
        return resource.getUrl().replace(http.getHostnameKey(), http.getProtocol() + http.getHostname());
    }

    @Override
    public Path preparePath(final ResourceModel resource) {
        // The resource's folder is created under the persistence dir.
        return dirProvider.getPersistenceDir(resource.getPath()).resolve(resource.getName());
    }

}
