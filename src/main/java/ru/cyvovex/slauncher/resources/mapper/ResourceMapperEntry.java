package ru.cyvovex.slauncher.resources.mapper;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;

import lombok.Getter;
import lombok.ToString;

/**
 * Запись хранилища ResourceMapper: путь к файлу и его хеш сумма или размер
 */
@Getter
@ToString
public class ResourceMapperEntry {

    private final Path path;
    private final String data;

    @JsonCreator
    public ResourceMapperEntry(@JsonProperty("path") final Path path, @JsonProperty("data") final String data) {
        this.path = path;
        this.data = data;
    }
}
