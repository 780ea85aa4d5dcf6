package fun.taldaria.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The rules under the jobs: version inheritance and library rules, mirror choice, settings. */
class RulesTest {
    @Test
    void childVersionInheritsFromItsParent() throws IOException {
        // The parent gives mainClass, the asset index and libraries a and b, each with sha1 "p".
        writeVersion("parent", "{\"mainClass\": \"Main\", \"assetIndex\": {\"id\": \"5\"},"
            + " \"arguments\": {\"game\": [\"--p\"]}, \"libraries\": [" + library("a", "p") + "," + library("b", "p") + "]}");
        // The child overrides a with sha1 "c", adds c, and adds a library known only by Maven name
        // and repository url.
        writeVersion("child", "{\"inheritsFrom\": \"parent\", \"arguments\": {\"game\": [\"--c\"]},"
            + " \"libraries\": [" + library("a", "c") + "," + library("c", "c") + ","
            + " {\"name\": \"net.example:loader:1.0\", \"url\": \"https://repo.example/maven/\"}]}");
        VersionResolver.Resolved r = new VersionResolver().resolve("child");
        assertEquals("Main", r.mainClass);
        assertEquals("5", r.assetIndexId);
        assertEquals("parent", r.baseVersionId);
        // Game arguments are joined with the parent's first.
        assertEquals(List.of("--p", "--c"), r.gameArgs);
        // Parent libraries keep their order, a child entry with the same path replaces the
        // parent's in place (so a stays first but carries sha1 "c"), and new ones follow;
        // net.example:loader:1.0 becomes net/example/loader/1.0/loader-1.0.jar.
        assertEquals(List.of("a", "b", "c", "net/example/loader/1.0/loader-1.0.jar"),
            r.libraries.stream().map(VersionResolver.LibraryEntry::relativePath).toList());
        assertEquals("c", r.libraries.get(0).sha1());
        assertEquals("https://repo.example/maven/net/example/loader/1.0/loader-1.0.jar", r.libraries.get(3).url());
    }

    @Test
    void lastMatchingRuleDecides() {
        String os = VersionResolver.currentOsName();
        assertTrue(VersionResolver.rulesAllow(null));
        assertTrue(VersionResolver.rulesAllow(List.of(rule("allow", null))));
        // An allow rule for another OS does not match, so nothing allows the entry.
        assertFalse(VersionResolver.rulesAllow(List.of(rule("allow", "other-os"))));
        assertFalse(VersionResolver.rulesAllow(List.of(rule("allow", null), rule("disallow", os))));
        // A rule that needs a feature is not met here, so the entry is left out.
        assertFalse(VersionResolver.rulesAllow(List.of(Map.of("action", "allow", "features", Map.of("is_demo_user", true)))));
    }

    @Test
    void pinnedRegionAndFailover() {
        StandIn.pinJapan();
        RegionRouter.setPreferredRegion("unknown");
        assertEquals(StandIn.JAPAN, RegionRouter.resolve());
        RegionRouter.reportFailure(StandIn.FINLAND);
        assertEquals(StandIn.JAPAN, RegionRouter.resolve(), "a report for another host is ignored");
        // Finland does not answer the probe, so the last host left is taken.
        RegionRouter.reportFailure(StandIn.JAPAN);
        assertEquals(StandIn.GERMANY, RegionRouter.resolve());
        RegionRouter.setPreferredRegion(RegionRouter.REGION_FINLAND);
        RegionRouter.reportFailure(StandIn.FINLAND);
        assertEquals(StandIn.JAPAN, RegionRouter.resolve(), "the first host that answers fast is taken");
        assertTrue(RegionRouter.isAnyHostReachable());
    }

    @Test
    void settingsAreSavedAndABrokenFileGivesTheDefaults() throws IOException {
        Settings s = Settings.load();
        s.maxMemoryMB = 3072;
        s.fullscreen = true;
        s.region = RegionRouter.REGION_GERMANY;
        s.save();
        Settings back = Settings.load();
        assertEquals(List.of(3072, true, "germany"), List.of(back.maxMemoryMB, back.fullscreen, back.region));

        // Unparseable content falls back to the default of 4096 MB.
        Files.writeString(Paths.SETTINGS_FILE, "{not json");
        assertEquals(4096, Settings.load().maxMemoryMB);
    }

    private static void writeVersion(String id, String json) throws IOException {
        // Versions live at versions/<id>/<id>.json.
        Path file = Paths.INSTANCE_DIR.resolve("versions").resolve(id).resolve(id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static String library(String path, String sha1) {
        return "{\"downloads\": {\"artifact\": {\"path\": \"" + path + "\", \"sha1\": \"" + sha1 + "\"}}}";
    }

    private static Map<String, Object> rule(String action, String os) {
        // Map.of rejects null values, so the OS key is added only when one is given.
        return os == null ? Map.of("action", action) : Map.of("action", action, "os", Map.of("name", os));
    }
}
