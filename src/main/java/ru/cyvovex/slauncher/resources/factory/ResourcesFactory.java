package ru.cyvovex.slauncher.resources.factory;

import java.nio.file.Path;

import ru.cyvovex.slauncher.model.resource.ResourceModel;
import ru.cyvovex.slauncher.resources.provider.DirProvider;

/**
 * Фабрика ресурсов
 */
public interface ResourcesFactory {

    /**
     * Подготавливает ссылку для скачивания ресурса
     * @param resource Ресурс
     * @return Подготовленная ссылка для скачивания
     */
    String prepareUrl(final ResourceModel resource);

    /**
     * Подготавливает путь для записи ресурса
     * @param resource Ресурс
     * @return Подготовленный путь для записи
     */
    Path preparePath(final ResourceModel resource);

    /**
     * @return Провайдер директорий
     */
    DirProvider getDirProvider();
}
