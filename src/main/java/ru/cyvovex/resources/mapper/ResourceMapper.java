/*
 * Keeps a map from file path to a string value and persists it as a JSON list of
 * ResourceMapperEntry objects in the persistence directory's data/mapper folder, with the file
 * named after the id. Callers fill it with put, save it with writeToDisk and reload it with
 * readFromDisk; contains compares a value by its string form.
 */
package ru.cyvovex.resources.mapper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.resources.atomic.AtomicFileWriter;
import ru.cyvovex.resources.exception.ResourceException;
import ru.cyvovex.resources.factory.IResourcesFactory;
import ru.cyvovex.resources.provider.DirProvider;

public class ResourceMapper {

    private static final TypeReference<ArrayList<ResourceMapperEntry>> TYPE_REFERENCE = new TypeReference<ArrayList<ResourceMapperEntry>>() {};

    private final Path path;
    private final String id;

    /**
     * Values are stored as String.valueOf(data), so the number 2048 is kept as "2048" and null as
     * "null".
     */
    private final Map<Path, String> entries = new HashMap<>();

    public ResourceMapper(IResourcesFactory factory, String id) {
        this(factory.getDirProvider(), id);
    }

    public ResourceMapper(DirProvider dirProvider, String id) {
        this.id = id;
        // getPersistenceDir creates data/mapper if it is missing, so constructing a mapper already
        // touches the disk; id "jre-1" gives data/mapper/jre-1.json.
        this.path = Paths.get(dirProvider.getPersistenceDir("data/mapper") + "/" + id + ".json");
    }

    public void put(Path path, Object data) {
        entries.put(path, String.valueOf(data));
    }

    public void clear() {
        entries.clear();
    }

    public boolean contains(Path entryPath, Object entryValue) {
        String entry = entries.get(entryPath);
        return entry != null && entry.equals(String.valueOf(entryValue));
    }

    public List<ResourceMapperEntry> getEntries() {
        List<ResourceMapperEntry> entries = new ArrayList<>();
        // Returns a new list on each call; its order follows HashMap iteration, not insertion.
        this.entries.forEach((path, entry) -> entries.add(new ResourceMapperEntry(path, entry)));
        return entries;
    }

    public void writeToDisk() {
        if (!Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                throw new ResourceException(e);
            }
        }
        try {
            AtomicFileWriter.write(path, Jackson.getMapper().writeValueAsString(getEntries()));
        } catch (IOException e) {
            throw new ResourceException(e);
        }
    }

    public void readFromDisk() {
        // When there is no file yet, the current in-memory entries are written out to create it,
        // and nothing is cleared or loaded.
        if (!Files.exists(path)) {
            writeToDisk();
            return;
        }
        this.entries.clear();
        try {
            List<ResourceMapperEntry> entries = Jackson.getMapper().readValue(path.toFile(), TYPE_REFERENCE);
            entries.forEach(entry -> {
                this.entries.put(entry.getPath(), entry.getData());
            });
        } catch (IOException e) {
            // A read or parse failure is only printed; because the map was cleared first, the
            // mapper is left empty.
            e.printStackTrace();
        }
    }

    public Path getPath() {
        return path;
    }

    public String getId() {
        return id;
    }
}
