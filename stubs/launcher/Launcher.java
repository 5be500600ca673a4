// Stand-in for the launcher, another program: it only says that it started and with which java.
public class Launcher {

    public static void main(String[] args) {
        System.out.println("Launcher started with java " + System.getProperty("slauncher.runtime", System.getProperty("java.home")));
    }

}
