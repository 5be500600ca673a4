package ru.cyvovex.bootstrap.service.resource.download;

// Интерфейс обратного вызова для выполнения задач после скачивания ресурсов.
public interface AfterDownloadAction {

    // Метод обратного вызова
    void afterDownload();

}
