/*
 * Stand-in for the game (the launcher never rebuilds it): a plain main class that prints what the
 * launcher handed it (player name and uuid, the quick-play server, the fullscreen flag) and the Java
 * version it runs on, then exits. The stand-in server packs it as the modpack's library jar.
 */
package standin;

import java.util.Arrays;
import java.util.List;

public final class StandInGame {
    public static void main(String[] args) {
        List<String> list = Arrays.asList(args);
        System.out.println("Stand-in game: player " + arg(list, "--username") + ", uuid " + arg(list, "--uuid"));
        System.out.println("Stand-in game: quick play " + arg(list, "--quickPlayMultiplayer"));
        System.out.println("Stand-in game: fullscreen " + list.contains("--fullscreen"));
        System.out.println("Stand-in game: Java " + System.getProperty("java.version"));
    }

    private static String arg(List<String> args, String name) {
        int i = args.indexOf(name);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : "none";
    }
}
