/*
 * Owns the bootstrap window. The background panel is built together with the service, while the
 * frame is created only in showFrame and stored for close. When the user closes the window, the
 * resources task is cancelled. close disposes the frame on the event thread and does nothing if
 * showFrame never ran, as when the bootstrap runs without a window.
 */
package ru.cyvovex.bootstrap.service;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import lombok.Getter;

import ru.cyvovex.bootstrap.Bootstrap;
import ru.cyvovex.bootstrap.environment.GuiEnvironment;
import ru.cyvovex.bootstrap.gui.PanelBackground;

// Сервис окна бутстрапа. Панели создаются сразу, окно - только в showFrame.
public class GuiService extends AbstractService {

    // Фоновая панель окна
    @Getter private final PanelBackground panelBackground;

    // Окно бутстрапа
    private volatile JFrame frame;

    public GuiService(Bootstrap bootstrap) {
        super(bootstrap);
        this.panelBackground = new PanelBackground(bootstrap);
    }

    // Показывает окно, закрытие окна прерывает задачу на обновление ресурсов
    public void showFrame() {
        final GuiEnvironment gui = getBootstrap().getEnvironment().getGui();
        final JFrame frame = new JFrame(gui.getFrameTitle());
        frame.setSize(gui.getFrameWidth(), gui.getFrameHeight());
        frame.setResizable(false);
        frame.setLocationRelativeTo(null);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // The default close operation only disposes the window, so the running update is stopped
        // here through cancelTask.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                getBootstrap().getResourcesService().cancelTask();
            }
        });
        frame.setContentPane(panelBackground);
        frame.setVisible(true);
        // Stored last in a volatile field, because close can be called from the update task's
        // thread.
        this.frame = frame;
    }

    // Закрывает окно
    public void close() {
        SwingUtilities.invokeLater(() -> {
            if (frame != null) frame.dispose();
        });
    }

}
