package ru.cyvovex.report.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import lombok.Getter;
import lombok.ToString;

import ru.cyvovex.report.api.provider.ReportException;

// Отчет об ошибке, данный класс не обладает возможностью отправки репорта,
// для "публикации" отчета требуется использовать реализации IReportProvider.
@ToString(exclude = "payload")
@Getter
public class Report {

    // Тип репорта
    private final Type type;

    // Контекст репорта, например GUI.init, тут может быть любое смысловое значение
    private final String context;

    // Содержание репорта, например Base64 хранилище логов, текст или любая другая полезная информация
    private final String payload;

    /**
     * Used only by the factories and by JSON deserialization; a payload read from JSON is kept as
     * given, not re-encoded.
     */
    @JsonCreator
    private Report(@JsonProperty("type") Type type, @JsonProperty("context") String context, @JsonProperty("payload") String payload) {
        if (type == null) throw new IllegalArgumentException("Type must not be null!");
        // Context may be null, payload may not. Factories Base64-encode first, so an empty byte
        // array or empty file gives an empty string and fails here.
        if (payload == null || payload.isEmpty()) throw new IllegalArgumentException("Payload must not be null or empty!");
        this.type = type;
        this.context = context;
        this.payload = payload;
    }

    // Создает отчет, используя содержимое файла в качестве payload
    public static Report of(Type type, String context, Path file) throws ReportException {
        // Checked first so a missing file gets its own message instead of an IOException from
        // readAllBytes.
        if (Files.notExists(file))
            throw new ReportException("File not found!");
        try {
            return of(type, context, Files.readAllBytes(file));
        } catch (IOException e) {
            throw new ReportException("Failed to read file!", e);
        }
    }

    // Создает отчет, используя стек вызовов исключения в качестве payload
    public static Report of(Type type, String context, Throwable throwable) {
        StringWriter buffer = new StringWriter();
        try (PrintWriter pw = new PrintWriter(buffer)) {
            // The trace is turned into UTF-8 bytes so it goes through the same Base64 path as
            // files and strings.
            throwable.printStackTrace(pw);
            return of(type, context, buffer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // Создает отчет, используя строку в качестве payload
    public static Report of(Type type, String context, String payload) {
        return of(type, context, payload.getBytes(StandardCharsets.UTF_8));
    }

    // Создает отчет, используя байтовый массив в качестве payload
    public static Report of(Type type, String context, byte[] payload) {
        // Every factory ends here, so the payload is always Base64 text; for example the bytes of
        // "abc" become "YWJj".
        return new Report(type, context, Base64.getEncoder().encodeToString(payload));
    }

    // Тип репорта, используется для классификации
    public enum Type {
        LAUNCHER, SERVER, CLIENT
    }

}
