/*
 * Holds a plain downloadable file. The name, hash and size are copied from the backend's model,
 * while the download URL and the local path come from the resources factory. isInvalid decides
 * whether the file must be fetched, from whether it exists and from FileUtils.notEqualsSizes.
 */
package ru.cyvovex.slauncher.resources.type;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Getter;
import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.factory.ResourcesFactory;
import ru.cyvovex.slauncher.resources.util.FileUtils;

/**
 * Ресурс, обычный файл: ссылка и путь подготавливаются фабрикой ресурсов
 */
@Getter
public class Resource implements ResourceStruct {

    protected final String name;
    protected final String url;
    protected final Path path;
    protected final String hash;
    protected final long size;

    /**
     * The factory is asked once here, so a later change of zone does not alter this resource's
     * URL.
     */
    public Resource(final ResourcesFactory resourcesFactory, final ResourceModel resourceModel) {
        this.name = resourceModel.getName();
        this.url = resourcesFactory.prepareUrl(resourceModel);
        this.path = resourcesFactory.preparePath(resourceModel);
        this.hash = resourceModel.getHash();
        this.size = resourceModel.getSize();
    }

    /**
     * @return true, если файла нет или его размер отличается от размера ресурса
     */
    public boolean isInvalid() {
        // Existence is checked first, so the size comparison only runs on a file that is there.
        return Files.notExists(this.path) || FileUtils.notEqualsSizes(this.path, this);
    }
}
