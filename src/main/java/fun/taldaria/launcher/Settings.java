package fun.taldaria.launcher;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** settings.json — user-editable preferences. */
public final class Settings {
    /** Memory allocated to the game via -Xmx, in MB. */
    public int maxMemoryMB = 4096;

    /** Path to the Java executable to use. */
    public String javaPath = "";

    /** Whether the launcher closes once Minecraft has been launched. */
    public boolean closeOnLaunch = false;

    /** Whether Minecraft is launched in fullscreen. */
    public boolean fullscreen = false;

    /** japan | finland | germany — preferred region. */
    public String region = "japan";

    public static Settings load() {
        Settings s = new Settings();
        try {
            if (Files.exists(Paths.SETTINGS_FILE)) {
                // Keys that are missing or of the wrong type keep their defaults. A JSON parse
                // error other than IOException is not caught here.
                Map<String, Object> raw = Json.parseObject(Files.readString(Paths.SETTINGS_FILE));
                // intValue() truncates, so 4096.9 becomes 4096. No range check is made against
                // systemMemoryMB().
                if (raw.get("maxMemoryMB") instanceof Number n) s.maxMemoryMB = n.intValue();
                if (raw.get("javaPath") instanceof String p) s.javaPath = p;
                if (raw.get("closeOnLaunch") instanceof Boolean b) s.closeOnLaunch = b;
                if (raw.get("fullscreen") instanceof Boolean f) s.fullscreen = f;
                // Any string is kept. RegionRouter.setPreferredRegion maps unknown values to
                // Japan.
                if (raw.get("region") instanceof String r) s.region = r;
            }
        } catch (IOException ignored) {}
        return s;
    }

    public void save() {
        try {
            Files.createDirectories(Paths.ROOT);
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("maxMemoryMB", maxMemoryMB);
            doc.put("javaPath", javaPath);
            doc.put("closeOnLaunch", closeOnLaunch);
            doc.put("fullscreen", fullscreen);
            doc.put("region", region);
            Files.writeString(Paths.SETTINGS_FILE, Json.write(doc));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save settings", e);
        }
    }

    /** Total physical memory of the host, in MB. */
    public static long systemMemoryMB() {
        // The cast needs the com.sun.management bean, which is present on HotSpot-based JDKs.
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Bytes to MB by integer division, e.g. 17,179,869,184 gives 16384.
        return os.getTotalMemorySize() / 1024 / 1024;
    }
}
