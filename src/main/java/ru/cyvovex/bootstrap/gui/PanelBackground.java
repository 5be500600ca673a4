/*
 * Fills the window with a centered bold title, taken from the environment's frame title, above the
 * update panel; the update panel is kept so other code can reach it through its getter.
 */
package ru.cyvovex.bootstrap.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lombok.Getter;

import ru.cyvovex.bootstrap.Bootstrap;

// Фоновая панель окна: название и панель обновления.
public class PanelBackground extends JPanel {

    // Панель обновления ресурсов
    @Getter private final PanelUpdate panelUpdate;

    public PanelBackground(Bootstrap bootstrap) {
        super(new BorderLayout());
        setBackground(new Color(0x1E2227));
        final JLabel title = new JLabel(bootstrap.getEnvironment().getGui().getFrameTitle(), SwingConstants.CENTER);
        title.setForeground(Color.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 26f));
        // The update panel gets the same bootstrap so that its retry button can start a new
        // resources task.
        this.panelUpdate = new PanelUpdate(bootstrap);
        add(title, BorderLayout.CENTER);
        add(panelUpdate, BorderLayout.SOUTH);
    }

}
