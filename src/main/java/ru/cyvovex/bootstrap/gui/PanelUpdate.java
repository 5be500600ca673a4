/*
 * Shows how a resources update is going. The task thread calls setStatus, setProgress or
 * showError, and each one posts its Swing changes to the event thread, so they may be called from
 * any thread. After an error the retry button appears; clicking it hides the button and asks the
 * resources service for a new task.
 */
package ru.cyvovex.bootstrap.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import ru.cyvovex.bootstrap.Bootstrap;
import ru.cyvovex.slauncher.resources.util.FileUtils;

// Панель обновления: строка состояния, полоса прогресса и кнопка повтора после ошибки.
public class PanelUpdate extends JPanel {

    // Строка состояния
    private final JLabel status = new JLabel("Подготовка...");

    // Прогресс текущей загрузки
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    // Повтор обновления, виден только после ошибки
    private final JButton retryButton = new JButton("Повторить");

    public PanelUpdate(Bootstrap bootstrap) {
        super(new BorderLayout(8, 8));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(12, 16, 16, 16));
        status.setForeground(Color.WHITE);
        retryButton.setVisible(false);
        // Hiding the button first means it cannot be clicked again while the new task runs.
        retryButton.addActionListener(event -> {
            retryButton.setVisible(false);
            bootstrap.getResourcesService().createTask();
        });
        add(status, BorderLayout.NORTH);
        add(progressBar, BorderLayout.CENTER);
        add(retryButton, BorderLayout.EAST);
    }

    // Показывает состояние без прогресса
    public void setStatus(String text) {
        SwingUtilities.invokeLater(() -> {
            status.setText(text);
            // An indeterminate bar shows a step with no byte count, such as fetching the list or
            // extracting.
            progressBar.setIndeterminate(true);
        });
    }

    // Показывает загрузку ресурса: название, скачано и всего
    public void setProgress(String name, long done, long total) {
        final String text = "Загрузка " + name + ": " + FileUtils.humanSize(done) + " из " + FileUtils.humanSize(total);
        // Text and percent are worked out on the calling thread. For 500 of 1000 bytes the percent
        // is 500 * 100 / 1000 = 50, and a total of 0 gives 0 instead of dividing by zero.
        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
        SwingUtilities.invokeLater(() -> {
            status.setText(text);
            progressBar.setIndeterminate(false);
            progressBar.setValue(percent);
        });
    }

    // Показывает ошибку и предлагает начать обновление заново
    public void showError(String message) {
        SwingUtilities.invokeLater(() -> {
            status.setText("Ошибка: " + message);
            progressBar.setIndeterminate(false);
            // The bar goes back to 0 so that a failed download does not keep showing its last
            // percent.
            progressBar.setValue(0);
            retryButton.setVisible(true);
        });
    }

}
