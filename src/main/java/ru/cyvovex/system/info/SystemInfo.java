/*
 * Detects the operating system family and whether the machine is 64-bit, once at class load, and
 * exposes the result through one shared instance. The family comes from os.name; the bitness comes
 * from Windows environment variables or from os.arch.
 */
package ru.cyvovex.system.info;

public class SystemInfo {
    private static final SystemInfo instance
            = new SystemInfo(System.getProperty("os.name", "Unknown"));

    public static SystemInfo get() {
        return instance;
    }

    private final String id;
    private final String name;
    private final boolean x64;

    private SystemInfo(String name) {
        this.name = name;
        // id must be set before testX64 runs, because testX64 calls isWindows, which reads id.
        this.id = defineId();
        this.x64 = testX64();
    }

    /**
     * Checks run in order and the first substring match wins; a name matching none gives
     * "unknown".
     */
    private String defineId() {
        if (name.toLowerCase().contains("win"))
            return "windows";
        if (name.toLowerCase().contains("linux") || name.toLowerCase().contains("unix"))
            return "linux";
        if (name.toLowerCase().contains("mac"))
            return "macos";

        return "unknown";
    }

    private boolean testX64() {
        if (isWindows()) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            // A 32-bit process on 64-bit Windows also has PROCESSOR_ARCHITEW6432 set, so checking
            // both variables describes the machine, not the JVM. ARM64 counts as x64 here.
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

            boolean isArm64 = "ARM64".equalsIgnoreCase(arch) || "ARM64".equalsIgnoreCase(wow64Arch);
            boolean isX64 = "AMD64".equalsIgnoreCase(arch) || "AMD64".equalsIgnoreCase(wow64Arch);

            return isArm64 || isX64;
        }

        // Off Windows this reflects the JVM's architecture; "amd64" and "aarch64" both contain
        // "64".
        return System.getProperty("os.arch").contains("64");
    }

    public boolean isI586() {
        return !x64;
    }

    public boolean isWindows() {
        return "windows".equals(id);
    }

    public boolean isLinux() {
        return "linux".equals(id);
    }

    public boolean isMacOS() {
        return "macos".equals(id);
    }

    @Override
    public String toString() {
        return id + (x64 ? "-x64" : "-i586");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isX64() {
        return x64;
    }
}
