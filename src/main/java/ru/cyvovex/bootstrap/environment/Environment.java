package ru.cyvovex.bootstrap.environment;

import lombok.Getter;
import lombok.ToString;

import ru.cyvovex.slauncher.http.environment.impl.SLauncherHttpEnvironment;
import ru.cyvovex.slauncher.resources.provider.DirEnvironment;
import ru.cyvovex.system.info.SystemInfo;

// Класс окружения бутстрапа, содержит компоненты для его правильной работы.
@Getter
@ToString
public class Environment {

    // Версия бутстрапа
    private final String version = "1.2.6";

    // Компонент GUI бутстрапа
    private final GuiEnvironment gui = new GuiEnvironment();

    // Компонент HTTP окружения S-API
    private final SLauncherHttpEnvironment http = new SLauncherHttpEnvironment("BOOTSTRAP-" + version, SystemInfo.get().getName());

    // Компонент окружения директорий
    private final DirEnvironment dir = DirEnvironment.builder()
        .persistenceDir("SIMPLEMINECRAFT")
        .build();

}
