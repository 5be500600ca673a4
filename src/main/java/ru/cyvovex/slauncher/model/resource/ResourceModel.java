package ru.cyvovex.slauncher.model.resource;

import lombok.Data;

// Ресурс в том виде, в каком его описывает бэкенд.
@Data
public class ResourceModel {

    // Название файла, например launcher.jar
    private String name;

    // Ссылка для скачивания, содержит ключ хостнейма HTTP окружения
    private String url;

    // Папка внутри папки хранения, в которую кладется файл
    private String path;

    // Хеш сумма файла
    private String hash;

    // Размер файла в байтах
    private long size;

}
