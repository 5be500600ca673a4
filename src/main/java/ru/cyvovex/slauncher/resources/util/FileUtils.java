/*
 * File helpers that format sizes, compare a file's size with a ResourceStruct's expected size, and
 * move or delete files with retries. The retrying methods share one pattern: on failure they sleep
 * attempt-index-plus-one seconds (1, 2, 3 …) before the next try. If that sleep is interrupted,
 * they restore the interrupt flag and throw IOException. move chains waiting for the source, the
 * retried move and waiting for the destination, and atomicMove adds a non-atomic fallback on top.
 */
package ru.cyvovex.slauncher.resources.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ru.cyvovex.slauncher.resources.type.ResourceStruct;

public class FileUtils {

    public static String humanSize(long bytes) {
        // Integer division drops the remainder, so anything under 1024 bytes prints "0 КБ". The
        // thresholds are strict: 5,000,000 bytes is 4882 KB, which is above 1024, so 4882/1024
        // gives "4.8 МБ", while exactly 1024 KB stays "1024 КБ". The decimal separator follows the
        // default locale.
        long kilobytes = bytes / 1024;
        if (kilobytes > 1048576)
            return String.format("%.2f", (float)kilobytes / (1024 * 1024))  + " ГБ";
        if (kilobytes > 1024)
            return String.format("%.1f", (float)kilobytes / 1024)  + " МБ";
        return kilobytes  + " КБ";
    }

    public static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException eio) {
            // Any I/O failure, including a missing file, reads as size 0. So equalsSizes treats a
            // missing file as matching a resource of size 0.
            return 0L;
        }
    }

    public static void waitForAppears(Path path, int attempts) throws IOException {
        if (attempts <= 0)
            throw new IllegalArgumentException("Attempts must be greater than 0");

        // The check runs before each sleep. With 3 attempts it checks at about 0, 1 and 3 seconds
        // and gives up after 6 seconds in total.
        for (int i = 0; i < attempts; i++) {
            if (Files.exists(path))
                return;

            try {
                TimeUnit.SECONDS.sleep(i + 1);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("Interruption while waiting: " + path, ie);
            }
        }

        throw new FileNotFoundException(path.toString());
    }

    private static void moveWithAttempts(Path source, Path destination, int attempts, CopyOption... options) throws IOException {
        if (attempts <= 0)
            throw new IllegalArgumentException("Attempts must be greater than 0");

        IOException lastException = null;

        for (int i = 0; i < attempts; i++) {
            try {
                Files.move(source, destination, options);
                return;
            } catch (AtomicMoveNotSupportedException ame) {
                throw ame;
            } catch (IOException ioe) {
                lastException = ioe;

                try {
                    TimeUnit.SECONDS.sleep(i + 1);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interruption while moving: " + source + " -> " + destination);
                }
            }
        }

        throw lastException;
    }

    public static Path move(Path source, Path destination, int attempts, CopyOption... options) throws IOException {
        if (attempts <= 0)
            throw new IllegalArgumentException("Attempts must be greater than 0");

        // Each of the three stages gets the full attempts count, so the worst-case delay is about
        // three times one stage's wait.
        waitForAppears(source, attempts);
        moveWithAttempts(source, destination, attempts, options);
        waitForAppears(destination, attempts);

        return destination;
    }

    public static Path atomicMove(Path source, Path destination, int attempts, CopyOption... fallbackOptions) throws IOException {
        try {
            return move(source, destination, attempts, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // The fallback reruns the whole sequence, including the wait for the source. With no
            // fallback options, Files.move fails if the destination already exists.
            return move(source, destination, attempts, fallbackOptions);
        }
    }

    public static boolean equalsSizes(Path file, ResourceStruct resource) {
        return size(file) == resource.getSize();
    }

    public static boolean notEqualsSizes(Path file, ResourceStruct resource) {
        return !equalsSizes(file, resource);
    }

    public static void deleteFile(Path file) throws IOException {
        deleteFile(file, 5);
    }

    public static void deleteFile(Path file, int attempts) throws IOException {
        if (attempts <= 0)
            throw new IllegalArgumentException("Attempts must be greater than 0");

        // A missing path is not a regular file either, so deleting a nonexistent file throws
        // instead of returning quietly.
        if (!Files.isRegularFile(file))
            throw new IOException("Is a not regular file: " + file);

        IOException last = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                Files.deleteIfExists(file);
                return;
            } catch (IOException eio) {
                last = eio;

                try {
                    TimeUnit.SECONDS.sleep(attempt + 1);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interruption while delete:" + file, ie);
                }
            }
        }

        throw last;
    }

    public static void deleteDir(Path path) throws IOException {
        deleteDir(path, predicatePath -> true);
    }

    public static void deleteDir(Path path, Predicate<Path> filter) throws IOException {
        if (Files.notExists(path))
            return;

        if (Files.isDirectory(path)) {
            // Reverse ordering puts each child before its parent, because a child path compares
            // greater than its parent. If the filter skips an entry, or its deletion fails, the
            // parent directories stay non-empty. Their deletion then fails too, and these failures
            // are only printed.
            try (Stream<Path> files = Files.walk(path).filter(filter).sorted(Comparator.reverseOrder())) {
                files.forEach(file -> {
                    try {
                        Files.deleteIfExists(file);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                });
            }
        } else {
            // A plain file is deleted without consulting the filter.
            Files.deleteIfExists(path);
        }
    }
}
