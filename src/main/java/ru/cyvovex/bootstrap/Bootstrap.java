/*
 * Builds the bootstrap from an environment, creating the window service before the resources
 * service. Then, on the Swing event thread, it shows the window and starts the resources update
 * task.
 */
package ru.cyvovex.bootstrap;

import javax.swing.SwingUtilities;

import lombok.Getter;

import ru.cyvovex.bootstrap.environment.Environment;
import ru.cyvovex.bootstrap.service.GuiService;
import ru.cyvovex.bootstrap.service.ResourcesService;

// Точка входа бутстрапа: окружение, сервисы и окно.
@Getter
public class Bootstrap {

    // Окружение бутстрапа
    private final Environment environment;

    // Сервис окна
    private final GuiService guiService;

    // Сервис обновления ресурсов
    private final ResourcesService resourcesService;

    /**
     * GuiService is built while resourcesService is still null. This works because its panels look
     * up the resources service only later, when the retry button is clicked.
     */
    public Bootstrap(Environment environment) {
        this.environment = environment;
        this.guiService = new GuiService(this);
        this.resourcesService = new ResourcesService(this);
    }

    /**
     * Both steps run on the event thread, where the frame is built. The window is visible before
     * the task posts its first status.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            final Bootstrap bootstrap = new Bootstrap(new Environment());
            bootstrap.getGuiService().showFrame();
            bootstrap.getResourcesService().createTask();
        });
    }

}
