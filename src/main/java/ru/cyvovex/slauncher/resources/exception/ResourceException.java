package ru.cyvovex.slauncher.resources.exception;

// Ошибка работы с ресурсами: загрузка, проверка, распаковка или запись файлов.
public class ResourceException extends RuntimeException {

    public ResourceException(final String message) {
        super(message);
    }

    public ResourceException(final Throwable cause) {
        super(cause);
    }

    public ResourceException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
