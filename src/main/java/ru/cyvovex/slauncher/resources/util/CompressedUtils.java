/*
 * Extracts an archive into a directory. Files whose name ends in ".zip" are unpacked entry by
 * entry with java.util.zip. Every other format goes to jarchivelib's Archiver, which is created
 * from the archive file itself. unzip reads the archive as one stream and hands each entry to
 * unzipEntry, which writes it under the target directory.
 */
package ru.cyvovex.slauncher.resources.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.rauschig.jarchivelib.Archiver;
import org.rauschig.jarchivelib.ArchiverFactory;

import ru.cyvovex.slauncher.resources.exception.ResourceException;

public class CompressedUtils {

    public static void extract(Path archive, Path directoryTo) throws IOException {
        if (Files.notExists(archive))
            throw new ResourceException("Archive " + archive + " does not exist.");

        try {
            // The suffix test is case-sensitive, so "A.ZIP" takes the archiver path. Only failures
            // from unzip are wrapped in ResourceException; archiver errors propagate unchanged.
            if (archive.getFileName().toString().endsWith(".zip")) {
                unzip(archive, directoryTo);
                return;
            }
        } catch (IOException eio) {
            throw new ResourceException("Failed to extract " + archive + " with using legacy method:", eio);
        }

        extractWithArchiver(archive, directoryTo);
    }

    private static void extractWithArchiver(Path archive, Path directoryTo) throws IOException {
        File archiveFile = archive.toFile();
        File directoryFile = directoryTo.toFile();
        Archiver archiver = ArchiverFactory.createArchiver(archiveFile);

        archiver.extract(archiveFile, directoryFile);
    }

    public static void unzip(Path zipArchive, Path dirTo) throws IOException {
        Files.createDirectories(dirTo);
        try (ZipInputStream zipInputStream = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(zipArchive), 65536)
        )) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null)
                unzipEntry(zipEntry, zipInputStream, dirTo);
        }
    }

    private static void unzipEntry(ZipEntry entry, ZipInputStream zipInputStream, Path dirTo) throws IOException {
        // Directory entries are skipped, and folders appear only as parents of files, so empty
        // folders in the archive are not recreated.
        if (entry.isDirectory())
            return;

        // Normalizing collapses ".." segments, so an entry such as "../x" resolves outside dirTo
        // and is rejected rather than written.
        Path entryPath = dirTo.resolve(entry.getName()).normalize();
        if (!entryPath.startsWith(dirTo))
            throw new IOException("Invalid zip entry: " + entry.getName());

        Files.createDirectories(entryPath.getParent());

        // TRUNCATE_EXISTING overwrites files left by an earlier extraction. The read loop ends at
        // the end of the current entry, not at the end of the archive.
        try (OutputStream fos = Files.newOutputStream(
                entryPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)
        ) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = zipInputStream.read(buffer)) > 0)
                fos.write(buffer, 0, length);
        }
    }
}
