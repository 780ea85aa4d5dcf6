package fun.taldaria.launcher;

import java.nio.file.Path;

/** Where the launcher keeps its files: everything lives under ROOT in the user's home. */
public final class Paths {
    public static final Path ROOT = Path.of(System.getProperty("user.home"), ".taldaria-launcher");
    /** The game folder that the modpack is synced into and the game runs in. */
    public static final Path INSTANCE_DIR = ROOT.resolve("instance");
    /** The Java runtime that JavaRuntime.download unpacks. */
    public static final Path JAVA_DIR = ROOT.resolve("runtime");
    public static final Path AUTHLIB_INJECTOR_JAR = ROOT.resolve("authlib-injector.jar");
    public static final Path AUTH_FILE = ROOT.resolve("auth.json");
    public static final Path SETTINGS_FILE = ROOT.resolve("settings.json");

    private Paths() {}
}
