package fun.taldaria.launcher;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads HTTPS_PROXY / HTTP_PROXY env vars and exposes them as:
 *  - JVM args (-Dhttp.proxyHost=… -Dhttps.proxyHost=… etc.)
 *  - A java.net.ProxySelector for HttpClient
 *  - A java.net.Authenticator for proxy auth challenges
 *
 * Handles URLs of shape: http(s)://[user:pass@]host:port
 */
public final class ProxyConfig {
    private static final Pattern URL_PATTERN = Pattern.compile(
        "https?://(?:([^:]+):([^@]+)@)?([^:/]+):(\\d+)"
    );

    public final String host;
    public final int port;
    public final String user;        // nullable
    public final String password;    // nullable

    private ProxyConfig(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /** Parse from `HTTPS_PROXY` or `HTTP_PROXY` env var. Returns null if not set or not a matching URL. */
    public static ProxyConfig fromEnvironment() {
        // HTTPS_PROXY wins when both are set. Only the upper-case names are read.
        String url = System.getenv("HTTPS_PROXY");
        if (url == null) url = System.getenv("HTTP_PROXY");
        if (url == null) return null;

        Matcher m = URL_PATTERN.matcher(url);
        // matches() needs the whole string to fit, so a trailing slash or path makes this return
        // null.
        if (!m.matches()) return null;

        return new ProxyConfig(
            m.group(3),
            Integer.parseInt(m.group(4)),
            decode(m.group(1)),
            decode(m.group(2))
        );
    }

    /** User and password stand percent-encoded in the URL; a '+' there is itself, not a space. */
    private static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    public boolean hasAuth() {
        // Both groups are present together or absent together, so this is true only for URLs with
        // "user:pass@".
        return user != null && password != null;
    }

    /** Args to pass to the Java that runs Minecraft. */
    public List<String> asJvmArgs() {
        List<String> args = new ArrayList<>(List.of(
            "-Dhttp.proxyHost=" + host, "-Dhttp.proxyPort=" + port,
            "-Dhttps.proxyHost=" + host, "-Dhttps.proxyPort=" + port
        ));
        if (hasAuth()) {
            args.add("-Dhttp.proxyUser=" + user);
            args.add("-Dhttp.proxyPassword=" + password);
            args.add("-Dhttps.proxyUser=" + user);
            args.add("-Dhttps.proxyPassword=" + password);
            // Allow all auth schemes (including basic) on CONNECT tunnels
            args.add("-Djdk.http.auth.tunneling.disabledSchemes=");
            args.add("-Djdk.https.auth.tunneling.disabledSchemes=");
        }
        return args;
    }

    /** ProxySelector for the launcher's own HttpClients. */
    public ProxySelector asProxySelector() {
        return ProxySelector.of(new InetSocketAddress(host, port));
    }

    /** Authenticator for the launcher's own HttpClients. Only set when hasAuth(); answers the proxy alone. */
    public Authenticator asAuthenticator() {
        // Returns null, not a no-op Authenticator, so callers must skip setting it.
        if (!hasAuth()) return null;
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() != RequestorType.PROXY) return null;
                return new PasswordAuthentication(user, password.toCharArray());
            }
        };
    }
}
