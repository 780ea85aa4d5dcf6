package fun.taldaria.launcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Probes candidate distribution hosts and picks one to use.
 *
 * Order is hard-coded (JP first, then Finland, then Germany). All hosts but
 * the last are probed in parallel; the first one in priority order whose
 * probe took at most {@link #GOOD_SPEED_MS} is used, otherwise the last
 * host is the fallback.
 *
 * Each probe is a 512 KB ranged GET against a static file on the host.
 */
public final class RegionRouter {
    private static final String JAPAN   = System.getProperty("launcher.mirror.japan", "https://jp.mirror.example");
    private static final String FINLAND = System.getProperty("launcher.mirror.finland", "https://fi.mirror.example");
    private static final String GERMANY = System.getProperty("launcher.mirror.germany", "https://de.mirror.example");

    private static final List<String> PRIORITY = List.of(JAPAN, FINLAND, GERMANY);

    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(5);
    private static final long GOOD_SPEED_MS = 2_000;
    private static final String SPEED_TEST_PATH = "/downloads/EndventureLauncher-windows.jar";
    private static final String SPEED_TEST_RANGE = "bytes=0-524287";

    public static final String REGION_JAPAN   = "japan";
    public static final String REGION_FINLAND = "finland";
    public static final String REGION_GERMANY = "germany";

    /** Cached result of the first probe so we don't re-test on every API call. */
    private static volatile String activeHost = null;

    private RegionRouter() {}

    /** @return the base URL (no trailing slash) of the selected host. */
    public static synchronized String resolve() {
        // After the first pick the host is fixed until reportFailure or setPreferredRegion changes
        // it.
        if (activeHost != null) return activeHost;

        activeHost = pickHost(PRIORITY);
        return activeHost;
    }

    /**
     * User-pinned region. Bypasses the speed probe and locks the launcher
     * to that host. Unknown regions map to Japan.
     */
    public static synchronized void setPreferredRegion(String region) {
        // A null region throws NullPointerException from the switch rather than falling to the
        // default.
        activeHost = switch (region) {
            case REGION_FINLAND -> FINLAND;
            case REGION_GERMANY -> GERMANY;
            default -> JAPAN;
        };
    }

    /**
     * Best-effort reachability check: at least one host in the priority list
     * answered in time. Locks the launcher to that host on success.
     */
    public static synchronized boolean isAnyHostReachable() {
        // Probes run one after another here, so a full miss can take about three times
        // PROBE_TIMEOUT plus connect time.
        if (activeHost != null) return true;
        HttpClient test = HttpClient.newBuilder().connectTimeout(PROBE_TIMEOUT).build();
        for (String host : PRIORITY) {
            TimedHost result = timeDownload(test, host);
            // Any non-5xx answer counts as reachable, however slow, within the timeout.
            if (result.elapsedMillis() >= 0) {
                activeHost = host;
                return true;
            }
        }
        return false;
    }

    /**
     * Called after any endpoint reports a connect-level failure — if the failed
     * host is the active one, re-pick among the remaining hosts.
     */
    public static synchronized void reportFailure(String failedHost) {
        // A report for a host that is not active is ignored, so stale reports cannot move a newer
        // choice.
        if (failedHost.equals(activeHost)) {
            // Leave the failed host out so we don't immediately re-pick it.
            List<String> remaining = PRIORITY.stream()
                .filter(h -> !h.equals(failedHost))
                .toList();
            // With three fixed hosts this list has two left, so pickHost probes one and falls back
            // to the other.
            if (remaining.isEmpty()) return;
            activeHost = pickHost(remaining);
        }
    }

    private static String pickHost(List<String> hosts) {
        HttpClient test = HttpClient.newBuilder().connectTimeout(PROBE_TIMEOUT).build();

        // Probe every host except the last one in parallel. We use the first one
        // (in priority order) whose download time is within GOOD_SPEED_MS.
        List<String> priorityOnly = hosts.subList(0, hosts.size() - 1);
        List<CompletableFuture<TimedHost>> raced = priorityOnly.stream()
            .map(h -> CompletableFuture.supplyAsync(() -> timeDownload(test, h)))
            .toList();

        // Futures are read in priority order, so a faster lower-priority host still waits for the
        // ones before it.
        for (CompletableFuture<TimedHost> f : raced) {
            TimedHost t = safeGet(f);
            // 2,000 ms for 512 KB is roughly 256 KB/s. Slower answers, 5xx and failures all skip
            // to the next host.
            if (t != null && t.elapsedMillis() >= 0 && t.elapsedMillis() <= GOOD_SPEED_MS) {
                return t.host();
            }
        }

        // None was fast enough — fall back to the last host.
        return hosts.get(hosts.size() - 1);
    }

    private static TimedHost safeGet(CompletableFuture<TimedHost> f) {
        try {
            // The one extra second over the request timeout lets a timed-out probe report -1
            // itself before get() gives up.
            return f.get(PROBE_TIMEOUT.toMillis() + 1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /** elapsedMillis = -1 means unreachable / failed. */
    private record TimedHost(String host, long elapsedMillis) {}

    private static TimedHost timeDownload(HttpClient client, String host) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(host + SPEED_TEST_PATH))
                .timeout(PROBE_TIMEOUT)
                .header("Range", SPEED_TEST_RANGE)
                .GET()
                .build();
            long start = System.nanoTime();
            HttpResponse<Void> r = client.send(req, HttpResponse.BodyHandlers.discarding());
            // This measures time to headers plus the discarded body. With a 206 reply that is at
            // most 524,288 bytes.
            long elapsed = (System.nanoTime() - start) / 1_000_000;
            // 4xx codes, such as a missing file, still count as a timing. Only 5xx marks failure.
            if (r.statusCode() >= 500) return new TimedHost(host, -1);
            return new TimedHost(host, elapsed);
        } catch (Exception e) {
            return new TimedHost(host, -1);
        }
    }
}
