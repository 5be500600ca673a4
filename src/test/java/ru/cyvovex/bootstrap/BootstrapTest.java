/*
 * Runs the bootstrap without a window against TestBackend, with user.home set to a temporary
 * directory. One test follows the whole update: fallback to the reachable zone and protocol, two
 * downloads, extraction, launch with the runtime's java, and no downloads on a second run. The
 * other checks when the resources service refuses a new task.
 */
package ru.cyvovex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cyvovex.bootstrap.service.ResourcesService;
import ru.cyvovex.slauncher.resources.exception.ResourceException;

class BootstrapTest {

    @TempDir
    Path home;

    // Jobs 2 to 4: the list comes from the other zone and protocol, both files are downloaded and
    // the runtime extracted, the launcher starts with the runtime's java; a second start downloads nothing.
    @Test
    void updatesThroughTheOtherZoneAndStartsTheLauncher() throws Exception {
        // The expected paths below assume the storage folder lies under user.home.
        System.setProperty("user.home", home.toString());
        try (TestBackend backend = new TestBackend(home)) {
            final Path launcher = home.resolve("SIMPLEMINECRAFT/launcher/launcher.jar");
            final Path java = home.resolve("SIMPLEMINECRAFT/runtime/jre-17/bin/java");

            new Bootstrap(backend.environment()).getResourcesService().createTask();
            // The fake java writes its arguments to launched, so this shows that the runtime's
            // java was started with -jar and the launcher path.
            assertEquals("-jar " + launcher, awaitLaunch());
            assertEquals("net", System.getProperty("slauncher.http.zone"));
            assertEquals("http://", System.getProperty("slauncher.http.protocol"));
            assertEquals(1000, Files.size(launcher));
            assertTrue(Files.isExecutable(java));
            // One request for the launcher jar and one for the runtime archive.
            assertEquals(2, backend.fileRequests.get());

            // Removed so that awaitLaunch waits for the second run's launch instead of reading the
            // first one.
            Files.delete(home.resolve("launched"));
            new Bootstrap(backend.environment()).getResourcesService().createTask();
            assertEquals("-jar " + launcher, awaitLaunch());
            // Still 2, because isInvalid found both files in place and nothing was fetched again.
            assertEquals(2, backend.fileRequests.get());
        }
    }

    // Job 5: a running task makes the service busy, a cancelled or failed one does not.
    @Test
    void busyWhileRunningFreeAfterCancelOrFailure() throws Exception {
        System.setProperty("user.home", home.toString());
        try (TestBackend backend = new TestBackend(home)) {
            // 503 makes every list request fail, and the held latch keeps the first task waiting
            // inside its request.
            backend.failing = true;
            backend.hold = new CountDownLatch(1);
            final ResourcesService service = new Bootstrap(backend.environment()).getResourcesService();
            service.createTask();
            assertEquals("Resource service is busy!", assertThrows(ResourceException.class, service::createTask).getMessage());
            service.cancelTask();
            assertDoesNotThrow(service::createTask);

            // Once released, the held requests get 503 and the other zones hit the closed port, so
            // the tasks fail. createTask is then retried every 100 ms for up to 20 s until the
            // service accepts it.
            backend.hold.countDown();
            final long deadline = System.currentTimeMillis() + 20000;
            while (true) {
                try {
                    service.createTask();
                    break;
                } catch (ResourceException busy) {
                    assertTrue(System.currentTimeMillis() < deadline, "a failed task still holds the service");
                    Thread.sleep(100);
                }
            }
        }
    }

    /**
     * Polls up to 200 times at 100 ms, then waits 100 ms more, because the file can exist before
     * the script has written its line.
     */
    private String awaitLaunch() throws Exception {
        final Path launched = home.resolve("launched");
        for (int i = 0; i < 200 && !Files.exists(launched); i++)
            Thread.sleep(100);
        Thread.sleep(100);
        return Files.readString(launched).trim();
    }
}
