/*
 * Resolves a per-user persistence directory from the OS and a DirEnvironment folder name, and
 * creates it and any requested subfolder on demand. Each directory it returns was created, if
 * missing, at the moment it was resolved.
 */
package ru.cyvovex.resources.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ru.cyvovex.resources.exception.DirectoryException;

public class DirProvider {

    protected final Path persistenceDir, logsDir;

    public DirProvider(DirEnvironment environment) {
        this.persistenceDir = createPersistenceDir(environment);
        // This must follow the persistenceDir assignment, because getPersistenceDir(String)
        // appends to that field; the logs folder becomes persistenceDir/logs.
        this.logsDir = getPersistenceDir("logs");
    }

    protected Path createPersistenceDir(DirEnvironment environment) {
        Path dir;
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            String parentDir;
            // On Windows the base is the AppData variable, falling back to user.home and then to
            // the current directory ".".
            parentDir = System.getenv("AppData");
            if (parentDir == null)
                parentDir = System.getProperty("user.home", ".");
            dir = Paths.get(parentDir + "/" + environment.getPersistenceDir());
            // A path containing "!" is replaced by one at the root of SystemDrive.
            if (dir.toString().contains("!"))
                dir = Paths.get(System.getenv("SystemDrive") + "/" + environment.getPersistenceDir());
        } else dir = Paths.get(System.getProperty("user.home", ".") + "/" + environment.getPersistenceDir());
        return createDir(dir);
    }

    public Path getPersistenceDir(String dirPath) {
        // Each call checks for the folder and creates it, so nested paths such as "data/mapper"
        // work.
        return createDir(Paths.get(this.persistenceDir + "/" + dirPath));
    }

    protected Path createDir(Path dir) throws DirectoryException {
        if (!Files.exists(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new DirectoryException("Failed to create dir: " + dir, e);
            }
        }
        return dir;
    }

    public Path getPersistenceDir() {
        return persistenceDir;
    }

    public Path getLogsDir() {
        return logsDir;
    }

    @Override
    public String toString() {
        return "DirProvider(persistenceDir=" + this.getPersistenceDir() + ", logsDir=" + this.getLogsDir() + ")";
    }

}
