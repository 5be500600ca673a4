/*
 * Supplies the parent environment with two zones, an identifying string built as
 * S-LAUNCHER@version (device info), a host template holding a %zone% placeholder, and a backend
 * placeholder.
 */
package ru.cyvovex.slauncher.http.environment.impl;

import java.util.Arrays;

import ru.cyvovex.slauncher.http.environment.HttpEnvironment;

public class SLauncherHttpEnvironment extends HttpEnvironment {

    public SLauncherHttpEnvironment(String launcherVersion, String deviceInfo) {
        super(
                Arrays.asList("ru", "net"),
                "S-LAUNCHER@" + launcherVersion + " (" + deviceInfo + ")",
                "slauncher.simpleminecraft.%zone%",
                "%slauncher-backend%"
        );
    }
}
