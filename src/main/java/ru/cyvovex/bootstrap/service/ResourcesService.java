package ru.cyvovex.bootstrap.service;

import java.util.concurrent.locks.ReentrantLock;

import ru.cyvovex.bootstrap.Bootstrap;
import ru.cyvovex.bootstrap.service.resource.ResourcesUpdateTask;
import ru.cyvovex.slauncher.resources.exception.ResourceException;

// Сервис управления ресурсами. Управляет выполнением задач обновления ресурсов.
public class ResourcesService extends AbstractService {

    // Замок текущей задачи на обновление ресурсов
    private final ReentrantLock lock = new ReentrantLock();

    // Поток текущей задачи на обновление ресурсов
    private volatile ResourcesUpdateTask currentTask;

    public ResourcesService(Bootstrap bootstrap) {
        super(bootstrap);
    }

    // Создает задачу на обновление ресурсов, если никакая из них еще
    // не выполняется, в ином случае выбрасывает ошибку ResourceException
    public void createTask() {
        // The lock makes the busy check and the new assignment one step, so two concurrent calls
        // cannot both start a task.
        lock.lock();
        try {
            // A task that is present and reports itself cancelled does not block a new one.
            if (currentTask != null && !currentTask.isCancelled())
                throw new ResourceException("Resource service is busy!");
            currentTask = new ResourcesUpdateTask(
                this,
                getBootstrap().getGuiService().getPanelBackground().getPanelUpdate()
            );
            currentTask.start();
        } finally {
            lock.unlock();
        }
    }

    // Прерывает задачу на обновление ресурсов
    public void cancelTask() {
        lock.lock();
        try {
            if (currentTask == null) return;
            currentTask.interrupt();
            // Clearing the field lets the next createTask start at once, without waiting for the
            // interrupted thread to end.
            currentTask = null;
        } finally {
            lock.unlock();
        }
    }

}
