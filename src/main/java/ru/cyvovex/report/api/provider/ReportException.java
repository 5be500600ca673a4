/*
 * Checked exception for a report that could not be built or sent, with an optional cause.
 */
package ru.cyvovex.report.api.provider;

// Ошибка создания или отправки отчета.
public class ReportException extends Exception {

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }

}
