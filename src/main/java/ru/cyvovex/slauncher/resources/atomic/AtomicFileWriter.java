package ru.cyvovex.slauncher.resources.atomic;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Objects;

import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.util.FileUtils;

/**
 * Класс для атомарной записи файлов
 */
public class AtomicFileWriter {

    private final Path path;
    private final Path pathToWrite;

    private AtomicFileWriter(final Path path) {
        this.path = path;
        // The temporary file sits in the target's own directory, so the final move stays on one
        // filesystem. A path without a parent fails here.
        this.pathToWrite = path.getParent().resolve(this.getWriteName());
    }

    /**
     * Генерирует уникальное название для файла для перезаписи
     * @return Уникальное название
     */
    private String getWriteName() {
        // 130 random bits in base 32 give a name of up to 26 characters, so a clash with an
        // existing file is unlikely.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Перезаписывает файл с расположением {@code path}
     * @param path Путь к файлу
     * @param text Данные для записи
     */
    public static void write(final Path path, final String text) {
        AtomicFileWriter.write(path, StandardCharsets.UTF_8, text);
    }

    /**
     * Перезаписывает файл с расположением {@code path}
     * @param path Путь к файлу
     * @param charset Кодировка для записи данных
     * @param text Данные для записи
     */
    public static void write(final Path path, final Charset charset, final String text) {
        // Null text fails before any file is created.
        AtomicFileWriter.write(path, Objects.requireNonNull(text, "value cannot be null").getBytes(charset));
    }

    /**
     * Перезаписывает файл с расположением {@code path}
     * @param path Путь к файлу
     * @param data Данные для записи
     * @throws ResourceException В случае любой ошибки ввода-вывода
     */
    public static void write(final Path path, final byte[] data) throws ResourceException {
        final AtomicFileWriter atomicFileWriter = new AtomicFileWriter(path);

        try {
            // TRUNCATE_EXISTING covers the rare case where the random name already exists.
            Files.write(atomicFileWriter.getPathToWrite(), data, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // The target is replaced in a single move, so readers never see it half written.
            FileUtils.atomicMove(atomicFileWriter.getPathToWrite(), atomicFileWriter.getPath(), 5, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException exception) {
            try {
                Files.deleteIfExists(atomicFileWriter.getPathToWrite());
            } catch (final IOException deleteException) {
                exception.addSuppressed(deleteException);
            }
            // Only the file name goes into the message; the IOException is kept as the cause.
            throw new ResourceException("Failed to atomic file write! (" + atomicFileWriter.getPath().getFileName().toString() + ")", exception);
        }
    }

    /**
     * @return Путь файла для перезаписи
     */
    public Path getPath() {
        return this.path;
    }

    /**
     * @return Путь для записи файла
     */
    public Path getPathToWrite() {
        return this.pathToWrite;
    }
}
