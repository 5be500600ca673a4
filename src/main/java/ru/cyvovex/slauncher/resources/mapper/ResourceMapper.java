package ru.cyvovex.slauncher.resources.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import ru.cyvovex.jacksonpack.Jackson;
import ru.cyvovex.slauncher.resources.atomic.AtomicFileWriter;
import ru.cyvovex.slauncher.resources.exception.ResourceException;
import ru.cyvovex.slauncher.resources.factory.ResourcesFactory;
import ru.cyvovex.slauncher.resources.provider.DirProvider;

/**
 * Хранилище списка файлов данного ресурса
 * <br>
 * Хранится в папке data/mapper внутри папки хранения в файле {@code id.json}
 * <br>
 * Для каждого файла хранится хеш сумма или размер, что позволяет проверять корректность файлов ресурса
 * <br>
 * Если файл хранилища отсутствует, при чтении он будет создан
 */
public class ResourceMapper {

    /**
     * The anonymous subclass keeps ArrayList<ResourceMapperEntry> as the target type for Jackson.
     */
    private static final TypeReference<ArrayList<ResourceMapperEntry>> TYPE_REFERENCE = new TypeReference<ArrayList<ResourceMapperEntry>>() {};

    @Getter
    private final Path path;
    @Getter
    private final String id;
    /**
     * Values are stored as text, so hashes and sizes compare the same way. There is one entry per
     * path, and a later put wins.
     */
    private final Map<Path, String> entries = new HashMap<>();

    public ResourceMapper(final ResourcesFactory resourcesFactory, final String id) {
        this(resourcesFactory.getDirProvider(), id);
    }

    public ResourceMapper(final DirProvider dirProvider, final String id) {
        this.id = id;
        // Building this path also creates data/mapper under the persistence dir.
        this.path = dirProvider.getPersistenceDir("data/mapper").resolve(id + ".json");
    }

    /**
     * Добавляет запись {@code path} и {@code data} в мап
     * @param path Путь к файлу для записи
     * @param data Хеш сумма или размер файла
     */
    public void put(final Path path, final Object data) {
        // A size of 42L is stored as "42", and null is stored as "null", which is the same form
        // contains compares against.
        this.entries.put(path, String.valueOf(data));
    }

    /**
     * Очищает весь мап
     */
    public void clear() {
        this.entries.clear();
    }

    /**
     * Проверяет наличие файла в мапе
     * @param path Путь к файлу
     * @param data Хеш сумма или размер файла
     * @return Результат проверки на наличие
     */
    public boolean contains(final Path path, final Object data) {
        final String entry = this.entries.get(path);
        // Text forms are compared, so a long 42 matches a stored "42". A path that was never put
        // is never contained.
        return entry != null && entry.equals(String.valueOf(data));
    }

    /**
     * @return Список записей, созданный из мапа
     */
    public List<ResourceMapperEntry> getEntries() {
        final List<ResourceMapperEntry> entries = new ArrayList<>();
        // The list follows HashMap iteration order, not insertion order.
        this.entries.forEach((path, entry) -> entries.add(new ResourceMapperEntry(path, entry)));
        return entries;
    }

    /**
     * Записывает мап на диск в json формате с названием {@code id.json}
     * То есть в определенный файл пишет список файлов с хеш суммами или размерами
     */
    public void writeToDisk() {
        if(!Files.exists(this.path.getParent())) {
            try {
                Files.createDirectories(this.path.getParent());
            } catch (final IOException exception) {
                throw new ResourceException(exception);
            }
        }

        try {
            // The catch handles JsonProcessingException from toJson. Write failures already arrive
            // as ResourceException.
            AtomicFileWriter.write(this.path, this.toJson());
        } catch (final IOException exception) {
            throw new ResourceException(exception);
        }
    }

    /**
     * Читает мап с диска, в случае отсутствия файла мапы он создается
     */
    public void readFromDisk() {
        // A missing file is created from the current entries, which are left untouched.
        if(Files.notExists(this.path)) {
            this.writeToDisk();
            return;
        }

        // The file's entries replace the map; they are not merged into it.
        this.entries.clear();
        for (final ResourceMapperEntry entry : this.fromJson()) {
            this.entries.put(entry.getPath(), String.valueOf(entry.getData()));
        }
    }

    /**
     * Загружает список записей из json файла, при ошибке возвращает пустой список
     */
    private List<ResourceMapperEntry> fromJson() {
        try {
            return Jackson.getMapper().readValue(this.path.toFile(), ResourceMapper.TYPE_REFERENCE);
        } catch (final IOException exception) {
            // Unreadable or malformed JSON yields no entries instead of an exception, and
            // ResourceCompressed treats an empty map as invalid.
            exception.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Преобразует массив мапы в json
     * @return Сериализованный json
     * @throws JsonProcessingException В случае ошибки сериализации
     */
    private String toJson() throws JsonProcessingException {
        return Jackson.getMapper().writeValueAsString(this.getEntries());
    }
}
