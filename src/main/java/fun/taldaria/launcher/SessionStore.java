/*
 * Keeps the login session across runs as a small JSON file: save writes the four session fields
 * under fixed keys, load rebuilds the Session from them, and clear deletes the file.
 */
package fun.taldaria.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Persists the Drasl session to {@code Paths.AUTH_FILE}. */
public final class SessionStore {
    private SessionStore() {}

    public static void save(DraslClient.Session s) {
        try {
            // Creates the root directory first so a fresh install can save; any I/O failure
            // becomes an unchecked RuntimeException.
            Files.createDirectories(Paths.ROOT);
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("accessToken", s.accessToken());
            doc.put("clientToken", s.clientToken());
            doc.put("profileId", s.profileId());
            doc.put("profileName", s.profileName());
            Files.writeString(Paths.AUTH_FILE, Json.write(doc));
        } catch (IOException e) {
            throw new RuntimeException("Failed to save session", e);
        }
    }

    public static DraslClient.Session load() {
        try {
            // A missing file, unparsable JSON or a non-string field gives null rather than an
            // exception; a missing key gives a null field instead.
            if (!Files.exists(Paths.AUTH_FILE)) return null;
            Map<String, Object> doc = Json.parseObject(Files.readString(Paths.AUTH_FILE));
            return new DraslClient.Session(
                (String) doc.get("accessToken"),
                (String) doc.get("clientToken"),
                (String) doc.get("profileId"),
                (String) doc.get("profileName")
            );
        } catch (Exception e) {
            return null;
        }
    }

    public static void clear() {
        try { Files.deleteIfExists(Paths.AUTH_FILE); } catch (IOException ignored) {}
    }
}
