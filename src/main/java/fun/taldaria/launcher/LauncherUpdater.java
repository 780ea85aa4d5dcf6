package fun.taldaria.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The launcher's own version, as the build wrote it into /version.properties. */
public final class LauncherUpdater {
    private LauncherUpdater() {}

    /** Never null: "unknown" where the file is missing or unreadable. */
    public static String readCurrentVersion() {
        Properties props = new Properties();
        try (InputStream in = LauncherUpdater.class.getResourceAsStream("/version.properties")) {
            if (in != null) props.load(in);
        } catch (IOException ignored) {}
        return props.getProperty("version", "unknown");
    }
}
