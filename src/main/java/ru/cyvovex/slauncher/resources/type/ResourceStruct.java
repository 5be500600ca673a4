package ru.cyvovex.slauncher.resources.type;

/**
 * Ресурс с известным размером файла
 */
public interface ResourceStruct {

    /**
     * @return Размер файла в байтах
     */
    long getSize();
}
