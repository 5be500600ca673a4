/*
 * Specializes the archive resource for a Java runtime. Its mapper id joins the archive root name
 * with the JDK version, so each version keeps its own record. On non-Windows systems, extraction
 * also grants owner read, write and execute on the extracted files. getExecutableBinary finds the
 * java binary among the recorded paths.
 */
package ru.cyvovex.slauncher.resources.type;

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

import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.factory.ResourcesFactory;
import ru.cyvovex.slauncher.resources.mapper.ResourceMapper;
import ru.cyvovex.slauncher.resources.mapper.ResourceMapperEntry;

public class ResourceCompressedRuntime extends ResourceCompressed {

    public ResourceCompressedRuntime(final ResourcesFactory resourcesFactory, final ResourceModel resourceModel, final String jdkVersion) {
        super(resourcesFactory, resourceModel);
        this.setMapper(new ResourceMapper(resourcesFactory, this.getArchiveRootDirName() + "-" + jdkVersion));
    }

    @Override
    public void extract() throws InterruptedException {
        super.extract();

        final boolean isUnixLike = !System.getProperty("os.name", "").toLowerCase().contains("win");
        if(isUnixLike) {
            final Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_WRITE);
            permissions.add(PosixFilePermission.OWNER_EXECUTE);

            // The set replaces existing permissions, removing any group and other access; a file
            // that fails is printed and skipped.
            this.getExtractedFiles().forEach(path -> {
                try {
                    Files.setPosixFilePermissions(path, permissions);
                } catch (final IOException exception) {
                    exception.printStackTrace();
                }
            });
        }
    }

    @Override
    protected List<Path> getExtractedFiles() {
        try {
            // Scans the archive's whole parent folder, not just the root folder; super.extract
            // calls this override too, so the mapper records every regular file there.
            try (final Stream<Path> stream = Files.find(this.path.getParent(), Integer.MAX_VALUE, (file, attributes) -> attributes.isRegularFile())) {
                return stream.collect(Collectors.toList());
            }
        } catch (final IOException exception) {
            throw new ResourceException("Failed to collect extracted files!", exception);
        }
    }

    public Path getExecutableBinary() {
        // Reads only the in-memory entries, so the mapper must be filled by extract or by
        // isInvalid's readFromDisk first. Entries come from a HashMap, so with several java
        // binaries the pick is not fixed.
        final Optional<Path> executablePath = this.mapper.getEntries().stream()
                .map(ResourceMapperEntry::getPath)
                .filter(path -> {
                    final String pathName = path.getFileName().toString();
                    return (pathName.equals("java") || pathName.equals("java.exe"));
                })
                .findFirst();

        if(executablePath.isPresent()) {
            if(Files.exists(executablePath.get()))
                return executablePath.get();
        }
        // Reached when no entry is named java or java.exe, or when the matched file no longer
        // exists.
        throw new ResourceException("Failed to find executable runtime binary!");
    }
}
