/*
 * Specialises the compressed resource for a runtime archive. Its mapper id joins the archive's
 * root folder name with a version. Outside Windows, extracted files get owner read, write and
 * execute permissions, and the java binary is looked up among the mapper's recorded paths.
 */
package ru.cyvovex.resources.type;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.cyvovex.resources.exception.ResourceException;
import ru.cyvovex.resources.factory.IResourcesFactory;
import ru.cyvovex.resources.mapper.ResourceMapper;
import ru.cyvovex.resources.mapper.ResourceMapperEntry;
import ru.cyvovex.resources.model.ResourceModel;

public class ResourceCompressedRuntime extends ResourceCompressed {

    public ResourceCompressedRuntime(IResourcesFactory factory, ResourceModel model, String version) {
        super(factory, model);
        // Root name "jre-17" with version "1" gives the mapper id "jre-17-1".
        setMapper(new ResourceMapper(factory, getArchiveRootDirName() + "-" + version));
    }

    @Override
    public void extract() throws InterruptedException {
        super.extract();
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            // setPosixFilePermissions replaces the whole permission set, so group and others lose
            // all access; a file that fails is printed and skipped.
            Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_WRITE);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);
            getExtractedFiles().forEach(path -> {
                try {
                    Files.setPosixFilePermissions(path, permissions);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    protected List<Path> getExtractedFiles() {
        try {
            // Scans the archive's entire parent folder instead of the root subfolder, so every
            // regular file there, at any depth, is recorded and given the permissions.
            try (Stream<Path> files = Files.find(this.path.getParent(), Integer.MAX_VALUE, (path, attributes) -> attributes.isRegularFile())) {
                return files.collect(Collectors.toList());
            }
        } catch (IOException e) {
            throw new ResourceException("Failed to collect extracted files!", e);
        }
    }

    public Path getExecutableBinary() {
        // Reads the in-memory entries, so extract or readFromDisk must have filled them first; if
        // several entries match, the one returned follows HashMap order.
        Optional<Path> executablePath = this.mapper.getEntries().stream()
                .filter(entry -> {
                    String fileName = entry.getPath().getFileName().toString();
                    return fileName.equals("java") || fileName.equals("java.exe");
                })
                .map(ResourceMapperEntry::getPath)
                .findFirst();
        if (executablePath.isPresent() && Files.exists(executablePath.get()))
            return executablePath.get();
        throw new ResourceException("Failed to find executable runtime binary!");
    }
}
