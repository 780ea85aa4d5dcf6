/*
 * Stand-in for authlib-injector, the Java agent that points the game at the Drasl server: it only
 * prints the URL it is given. The stand-in server packs it into /downloads/authlib-injector.jar.
 */
package standin;

public final class StandInAgent {
    public static void premain(String url) {
        System.out.println("Stand-in authlib-injector: " + url);
    }
}
