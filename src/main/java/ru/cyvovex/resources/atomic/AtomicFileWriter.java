/*
 * Writes bytes so that readers see either the old file or the new one. The data goes first into a
 * randomly named file in the target's folder, which is then renamed over the target with an atomic
 * move. The string overloads encode the text and pass it to the byte overload, which builds an
 * instance only to hold the two paths.
 */
package ru.cyvovex.resources.atomic;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Objects;

import ru.cyvovex.resources.exception.ResourceException;

public class AtomicFileWriter {

    private final Path path, pathToWrite;

    private AtomicFileWriter(Path path) {
        this.path = path;
        // The temp file sits in the target's own folder because an atomic move generally needs
        // both paths on the same file store.
        this.pathToWrite = Paths.get(path.getParent() + "/" + generateTempName());
    }

    private String generateTempName() {
        // 130 random bits in base 32 give a name of at most 26 characters.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    public static void write(Path path, String value) {
        write(path, StandardCharsets.UTF_8, value);
    }

    public static void write(Path path, Charset charset, String value) {
        write(path, Objects.requireNonNull(value, "value cannot be null")
                .getBytes(charset));
    }

    public static void write(Path path, byte[] bytes) throws ResourceException {
        AtomicFileWriter writer = new AtomicFileWriter(path);
        try {
            Files.write(writer.getPathToWrite(), bytes);
            Files.move(writer.getPathToWrite(), writer.getPath(), StandardCopyOption.ATOMIC_MOVE);
            System.out.println("atomic write to " + writer.getPath() + " from " + writer.getPathToWrite());
            System.out.println("content: " + new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Removes a temp file left by a failed write or move; a delete failure is attached as
            // suppressed so the first cause stays primary.
            try {
                Files.deleteIfExists(writer.getPathToWrite());
            } catch (IOException deleteException) {
                e.addSuppressed(deleteException);
            }
            throw new ResourceException("Failed to atomic file write! (" + writer.getPath().getFileName().toString() + ")", e);
        }
    }

    public Path getPath() {
        return path;
    }

    public Path getPathToWrite() {
        return pathToWrite;
    }

}
