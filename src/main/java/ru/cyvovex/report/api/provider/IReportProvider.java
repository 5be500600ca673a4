package ru.cyvovex.report.api.provider;

import ru.cyvovex.report.api.Report;

// Интерфейс поставщика репортов.
public interface IReportProvider {

    // Отправить отчет в конечную точку
    void send(Report report) throws ReportException;

}
