package ru.cyvovex.report.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.cyvovex.report.api.Report;
import ru.cyvovex.report.api.provider.IReportProvider;
import ru.cyvovex.report.api.provider.ReportException;

// Поставщик отчетов, отправляет отчет на REST API S-Reports.
// Использует HttpEnvironment как окружение, содержит все необходимое для работы репортера.
public abstract class HttpReportProvider implements IReportProvider {

    // Окружение HTTP
    private final HttpEnvironment environment = new HttpEnvironment();

    // Преобразовать отчет в строку JSON
    protected abstract String reportToJson(Report report) throws ReportException;

    @Override
    public void send(Report report) throws ReportException {
        // The JSON is built once before any attempt; a ReportException from it is never retried.
        byte[] content = reportToJson(report).getBytes(StandardCharsets.UTF_8);
        try {
            // The current endpoint and protocol pair is tried first; the full fallback runs only
            // on IOException.
            sendRequest(environment.getEndpoint(), content);
        } catch (IOException e) {
            // Переключение конечных точек
            for (int endpointIndex = 0; endpointIndex < environment.getEndpointsLength(); endpointIndex++) {
                for (int protocolIndex = 0; protocolIndex < environment.getProtocolsLength(); protocolIndex++) {
                    String endpoint = environment.getEndpoint(endpointIndex, protocolIndex);
                    try {
                        sendRequest(endpoint, content);
                        return;
                    } catch (IOException ex) {
                        // Each failed attempt is attached to the first exception, so the final
                        // ReportException carries all of them.
                        e.addSuppressed(ex);
                    }
                }
            }
            throw new ReportException("Failed to send report!", e);
        }
    }

    // Отправляет запрос с отчетом на заданный адрес вебсервиса (api)
    private void sendRequest(String endpoint, byte[] report) throws IOException {
        HttpURLConnection connection = openConnection(endpoint);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Content-Length", String.valueOf(report.length));
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(report);
        }
        // Any status other than 200, including other 2xx codes, counts as a failure and triggers
        // the fallback.
        if (connection.getResponseCode() != 200)
            throw new IOException("Failed to send report! Response code: " + connection.getResponseCode());
    }

    // Настраивает соединение для дальнейшей работы с ним в методе sendRequest
    private HttpURLConnection openConnection(String endpoint) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        // Each attempt can wait 2.5 s to connect and 2.5 s to read, so three failing attempts can
        // take roughly 15 s.
        connection.setConnectTimeout(2500);
        connection.setReadTimeout(2500);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", environment.getUserAgent());
        return connection;
    }

}
