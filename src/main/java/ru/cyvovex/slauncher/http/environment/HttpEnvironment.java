package ru.cyvovex.slauncher.http.environment;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

// Класс HTTP окружения, хранит сведения о подключении в набор, который позволяет переключатся между зонами.
// Формирует хостнейм, зная зону, протокол и формат для хостнейма, обновляет системные свойства JVM в соответствии с состоянием.
@Getter
@ToString
public class HttpEnvironment {

    // Список зон
    private final List<String> zones;

    // Список протоколов
    private final List<String> protocols;

    // HTTP UserAgent
    private final String userAgent;

    // Хостнейм, шаблон строки, например CDN.%zone%.URL, %zone% в строке будет заменен на текущую зону
    private final String hostname;

    // Ключ хостнейма
    private final String hostnameKey;

    // Текущая зона
    private volatile int zoneIndex;

    // Текущий протокол
    private volatile int protocolIndex;

    // Создает новое HTTP окружение с перечнем зон и хостнеймом
    public HttpEnvironment(List<String> zones, String userAgent, String hostname, String hostnameKey) {
        // The default protocols already end in "://", and https is tried before http.
        this(zones, Arrays.asList("https://", "http://"), userAgent, hostname, hostnameKey);
    }

    // Создает новое HTTP окружение с перечнем зон, протоколов и хостнеймом
    public HttpEnvironment(List<String> zones, List<String> protocols, String userAgent, String hostname, String hostnameKey) {
        this.zones = zones;
        this.protocols = protocols;
        this.userAgent = userAgent;
        this.hostname = hostname;
        this.hostnameKey = hostnameKey;
        // Going through the setters checks both lists at construction and publishes the initial
        // zone and protocol as system properties. A null or empty list makes the constructor
        // throw.
        setZoneIndex(0);
        setProtocolIndex(0);
    }

    // Устанавливает текущую зону
    public synchronized void setZoneIndex(int zoneIndex) {
        if (zones == null) throw new IllegalStateException("Zones collection is not initialized");
        if (zones.isEmpty()) throw new IllegalStateException("Zones collection is empty");
        // For three zones the message reads "between 0 and 2".
        if (zoneIndex < 0 || zoneIndex >= zones.size())
            throw new IllegalArgumentException("Zone index must be between 0 and " + (zones.size() - 1));
        this.zoneIndex = zoneIndex;
        // The property is JVM-wide, so several instances overwrite each other's value; it reflects
        // the last setter call.
        System.setProperty("slauncher.http.zone", getZone());
    }

    // Устанавливает текущий протокол
    public synchronized void setProtocolIndex(int protocolIndex) {
        if (protocols == null) throw new IllegalStateException("Protocols collection is not initialized");
        if (protocols.isEmpty()) throw new IllegalStateException("Protocols collection is empty");
        if (protocolIndex < 0 || protocolIndex >= protocols.size())
            throw new IllegalArgumentException("Protocol index must be between 0 and " + (protocols.size() - 1));
        this.protocolIndex = protocolIndex;
        System.setProperty("slauncher.http.protocol", getProtocol());
    }

    // Возвращает сформированный хостнейм
    public String getHostname() {
        // Every "%zone%" is replaced: "cdn.%zone%.host" with zone "eu" gives "cdn.eu.host". A
        // template without the marker is returned unchanged.
        return hostname.replace("%zone%", getZone());
    }

    // Возвращает текущий протокол
    public String getProtocol() {
        // The lists are stored as passed, so if the caller's list shrinks later, a stored index
        // can fall out of range here.
        return protocols.get(protocolIndex);
    }

    // Возвращает текущую зону
    public String getZone() {
        return zones.get(zoneIndex);
    }

}
