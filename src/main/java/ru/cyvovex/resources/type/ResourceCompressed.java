/*
 * Treats a resource as an archive that is unpacked beside itself and then deleted. A
 * ResourceMapper records the archive's hash and the size of each extracted file. isInvalid reloads
 * that record and reports the resource invalid when the hash differs, or when an extracted file is
 * missing or has changed size. setMapper must be called before isInvalid or extract.
 */
package ru.cyvovex.resources.type;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.cyvovex.resources.exception.ResourceException;
import ru.cyvovex.resources.factory.IResourcesFactory;
import ru.cyvovex.resources.mapper.ResourceMapper;
import ru.cyvovex.resources.mapper.ResourceMapperEntry;
import ru.cyvovex.resources.model.ResourceModel;
import ru.cyvovex.resources.util.CompressedUtil;

public class ResourceCompressed extends Resource {

    @JsonIgnore
    protected ResourceMapper mapper;

    public ResourceCompressed(IResourcesFactory factory, ResourceModel model) {
        super(factory, model);
    }

    @Override
    public boolean isInvalid() {
        try {
            // A ResourceException here comes from writing a missing record; a failed parse leaves
            // the entries empty, which the next check treats as invalid.
            this.mapper.readFromDisk();
        } catch (ResourceException e) {
            return true;
        }
        List<ResourceMapperEntry> entries = this.mapper.getEntries();
        if (entries.isEmpty())
            return true;
        for (ResourceMapperEntry entry : entries) {
            // The archive's own entry holds its hash instead of a size, so it is compared with the
            // hash field even though the archive file was deleted after extraction.
            if (entry.getPath().equals(path)) {
                if (!entry.getData().equals(this.hash)) {
                    return true;
                }
                continue;
            }
            if (!Files.exists(entry.getPath()))
                return true;
            String entryData = entry.getData();
            if (entryData == null)
                return true;
            try {
                // Sizes are stored as strings, so a 2048-byte file passes only if its entry data
                // is exactly "2048".
                if (!entryData.equals(String.valueOf(Files.size(entry.getPath())))) {
                    return true;
                }
            } catch (IOException e) {
            	throw new ResourceException("Failed to check mapper entry size!", e);
            }
        }
        return false;
    }

    public void extract() throws InterruptedException {
        try {
            CompressedUtil.extract(this.path.toFile(), this.path.getParent().toFile());
            Thread.sleep(500L);
            // Deleting the archive before listing keeps it out of any scan that covers its whole
            // folder, as the runtime subclass's scan does.
            Files.deleteIfExists(this.path);
            this.mapper.clear();
            this.mapper.put(this.path, this.hash);
            for (Path extractedFile : getExtractedFiles()) {
                this.mapper.put(extractedFile, Files.size(extractedFile));
            }
            this.mapper.writeToDisk();
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    /**
     * Lists regular files at any depth under <archive dir>/<root dir name>. The Files.find stream
     * holds directory handles, so it is closed after collecting.
     */
    protected List<Path> getExtractedFiles() throws ResourceException {
        Path dir = Paths.get(this.path.getParent() + "/" + getArchiveRootDirName());
        try {
            try (Stream<Path> files = Files.find(dir, Integer.MAX_VALUE, (filePath, attributes) -> attributes.isRegularFile())) {
                return files.collect(Collectors.toList());
            }
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    protected String getArchiveRootDirName() {
        // ".tar.gz" is stripped before ".tar", so "JRE-17.tar.gz" becomes "jre-17" and not
        // "jre-17.gz"; replace removes matches anywhere in the name, not only at the end.
        return getName()
                .replace(".tar.gz", "")
                .replace(".tar", "")
                .replace(".zip", "")
                .toLowerCase();
    }

    @JsonIgnore
    public void setMapper(ResourceMapper mapper) {
        this.mapper = mapper;
    }
}
