package ru.cyvovex.report.impl;

import lombok.Getter;
import lombok.Setter;

// Окружение HTTP, содержит конечные точки и данные для подключения.
@Getter
public class HttpEnvironment {

    // Конечные точки для отправки отчетов
    private final String[] endpoints = {
        "reports.alpha.example/report",
        "reports.beta.example/report"
    };

    // Набор протоколов
    private final String[] protocols = {
        "https"
    };

    // User-Agent
    private final String userAgent = "S-Reports@1.0.0";

    // Индекс текущей конечной точки
    @Setter private volatile int endpointIndex = 0;

    // Индекс текущего протокола для конечной точки
    @Setter private volatile int protocolIndex = 0;

    // Получить полный адрес REST API
    public String getEndpoint(int endpoint, int protocol) {
        return protocols[protocol] + "://" + endpoints[endpoint];
    }

    // Получить полный адрес REST API
    public String getEndpoint() {
        return getEndpoint(endpointIndex, protocolIndex);
    }

    // Получить длинну endpoints
    public int getEndpointsLength() {
        return endpoints.length;
    }

    // Получить длинну protocols
    public int getProtocolsLength() {
        return protocols.length;
    }

}
