/*
 * Fixed list of game servers as host, port and display name; `PRIMARY` is the target of the
 * launcher's quick-play connect.
 */
package fun.taldaria.launcher;

import java.util.List;

public final class GameServer {
    public record Entry(String ip, int port, String name) {
        public String hostPort() {
            // Yields "host:port", the form passed after `--quickPlayMultiplayer`.
            return ip + ":" + port;
        }
    }

    public static final Entry PRIMARY = new Entry("mc-primary.example", 25565,
            "Create Chronicles: The Endventure");

    public static final Entry SECONDARY = new Entry("mc-secondary.example", 25565,
            "Create Chronicles: The Endventure (МСК Прокси)");

    // All known servers, primary first.
    public static final List<Entry> ALL = List.of(PRIMARY, SECONDARY);

    private GameServer() {}
}
