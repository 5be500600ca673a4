/*
 * Unchecked ResourceException subtype built from a message and a cause.
 */
package ru.cyvovex.slauncher.resources.exception;

// Ошибка создания директории хранения.
public class DirectoryException extends ResourceException {

    public DirectoryException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
