/*
 * Resolves and creates the launcher's storage root and its subfolders. The root sits under AppData
 * on Windows, or under user.home if AppData is unset; on other systems it sits under user.home. It
 * is then joined with the environment's relative folder. Each lookup creates missing directories
 * and wraps a failure in DirectoryException.
 */
package ru.cyvovex.slauncher.resources.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.ToString;
import ru.cyvovex.slauncher.resources.exception.DirectoryException;

/**
 * Класс для предоставления стандартных путей для конкретной среды
 */
@ToString
public class DirProvider {

    @Getter
    protected final Path persistenceDir, logsDir;

    public DirProvider(final DirEnvironment environment) {
        this.persistenceDir = this.createPersistenceDir(environment);
        // Must run after persistenceDir is assigned, since it resolves logs against that root and
        // creates the folder.
        this.logsDir = this.getPersistenceDir("logs");
    }

    protected Path createPersistenceDir(final DirEnvironment environment) {
        final boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

        Path homeDir;
        if (isWindows) {
            String parentDir = System.getenv("AppData");
            if (parentDir == null)
                parentDir = System.getProperty("user.home", ".");
            homeDir = Paths.get(parentDir);

            // An AppData path containing '!' is replaced by a root built from the SystemDrive
            // variable plus a backslash.
            if (homeDir.toString().contains("!")) {
                parentDir = System.getenv("SystemDrive");
                homeDir = Paths.get(parentDir + "\\");
            }
        } else
            homeDir = Paths.get(System.getProperty("user.home", "."));
        return this.createDir(homeDir.resolve(environment.getPersistenceDir()));
    }

    /**
     * @param dir Относительный путь внутри папки хранения
     * @return Абсолютный путь к созданной папке
     */
    public Path getPersistenceDir(final String dir) {
        // Creates the subfolder on every call if it is missing, so callers can write into it at
        // once.
        return this.createDir(this.persistenceDir.resolve(dir));
    }

    protected Path createDir(final Path dir) throws DirectoryException {
        if (Files.notExists(dir))
            try {
                Files.createDirectories(dir);
            } catch (final IOException exception) {
                throw new DirectoryException("Failed to create dir: " + dir, exception);
            }
        return dir;
    }
}
