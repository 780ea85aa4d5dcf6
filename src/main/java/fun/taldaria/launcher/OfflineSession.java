package fun.taldaria.launcher;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The session of a player who plays offline, without the Drasl server. */
public final class OfflineSession {
    private static final String TOKEN = "offline";

    private OfflineSession() {}

    public static DraslClient.Session forUsername(String username) {
        // The usual name-based offline UUID, without dashes like the profile ids of the server.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        return new DraslClient.Session(TOKEN, TOKEN, uuid.toString().replace("-", ""), username);
    }
}
