/*
 * Tracks an archive resource that is unpacked next to itself, and uses a ResourceMapper to
 * remember what the unpack produced. After extract, the archive is deleted and the mapper stores
 * the archive path with its hash, plus each extracted file with its byte size. isInvalid later
 * reloads that record and compares it with the disk. The mapper is only set through setMapper and
 * must be set before either method runs.
 */
package ru.cyvovex.slauncher.resources.type;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.factory.ResourcesFactory;
import ru.cyvovex.slauncher.resources.mapper.ResourceMapper;
import ru.cyvovex.slauncher.resources.mapper.ResourceMapperEntry;
import ru.cyvovex.slauncher.resources.util.CompressedUtils;
import ru.cyvovex.slauncher.resources.util.FileUtils;

public class ResourceCompressed extends Resource {

    @JsonIgnore
    protected ResourceMapper mapper;

    public ResourceCompressed(final ResourcesFactory resourcesFactory, final ResourceModel resourceModel) {
        super(resourcesFactory, resourceModel);
    }

    @Override
    public boolean isInvalid() {
        try {
            // A missing mapper file is written empty here, which the emptiness check below then
            // reports as invalid.
            this.mapper.readFromDisk();
        } catch (final ResourceException exception) {
            return true;
        }

        final List<ResourceMapperEntry> entries = this.mapper.getEntries();
        if(entries.isEmpty())
            return true;

        for (final ResourceMapperEntry mapperEntry : entries) {
            // The archive itself was deleted by extract, so only its recorded hash is compared,
            // not the file.
            if (mapperEntry.getPath().equals(this.path)) {
                if(!mapperEntry.getData().equals(this.hash))
                    return true;
            }
            else {
                if(!Files.exists(mapperEntry.getPath()))
                    return true;

                final String data = mapperEntry.getData();
                if(data == null)
                    return true;

                try {
                    // Sizes are stored as strings, so a 2048-byte file must match the text "2048".
                    if(!data.equals(String.valueOf(Files.size(mapperEntry.getPath()))))
                        return true;
                } catch (final IOException exception) {
                    throw new ResourceException("Failed to check mapper entry size!", exception);
                }
            }
        }

        return false;
    }

    /**
     * Экстрактит данный ресурс в каталог, в котором уже находится основной файл a.k.a архив
     */
    public void extract() throws InterruptedException {
        try {
            CompressedUtils.extract(this.path, this.path.getParent());
            FileUtils.deleteFile(this.path, 10);

            // Clearing first drops entries left over from an earlier extraction.
            this.mapper.clear();
            this.mapper.put(this.path, this.hash);
            for (final Path file : this.getExtractedFiles()) {
                this.mapper.put(file, Files.size(file));
            }

            this.mapper.writeToDisk();
        } catch (final IOException exception) {
            throw new ResourceException(exception);
        }
    }

    protected List<Path> getExtractedFiles() throws ResourceException {
        final Path extractedDir = this.path.getParent().resolve(this.getArchiveRootDirName());

        try {
            // Walks the whole tree below the root folder and keeps regular files only.
            try (final Stream<Path> stream = Files.find(extractedDir, Integer.MAX_VALUE, (file, attributes) -> attributes.isRegularFile())) {
                return stream.collect(Collectors.toList());
            }
        } catch (final IOException exception) {
            throw new ResourceException(exception);
        }
    }

    protected String getArchiveRootDirName() {
        // Strips .tar.gz before .tar, so "JDK.tar.gz" becomes "jdk" rather than "jdk.gz"; the
        // lowercased result names the folder scanned for extracted files.
        return this.getName()
                .replace(".tar.gz", "")
                .replace(".tar", "")
                .replace(".zip", "")
                .toLowerCase();
    }

    @JsonIgnore
    public void setMapper(final ResourceMapper mapper) {
        this.mapper = mapper;
    }
}
