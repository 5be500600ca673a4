package ru.cyvovex.bootstrap.environment;

import lombok.Getter;
import lombok.ToString;

// Класс окружения GUI SLauncher Bootstrap, содержит параметры окна лаунчера.
@Getter
@ToString
public class GuiEnvironment {

    // Ширина рамки
    private final int frameWidth = 460;

    // Высота рамки
    private final int frameHeight = 340;

    // Название рамки
    private final String frameTitle = "SimpleMinecraft";

}
