/*
 * Turns a version JSON, and the parent named by its inheritsFrom, into one Resolved record for
 * launching. resolve reads the child and parent files from the instance's versions folder, runs
 * applyLayer on each into separate Resolved objects, then merges them with the parent's arguments
 * and libraries first. rulesAllow and currentOsName are static helpers that judge OS rules against
 * the running host.
 */
package fun.taldaria.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads versions/{id}/{id}.json and resolves it plus its inheritsFrom parent into
 * a flat list of fields needed at launch time: mainClass, jvm args, game args,
 * libraries (with their OS rules), and asset index id.
 */
public final class VersionResolver {
    public static final class Resolved {
        public String mainClass;
        public final List<Object> jvmArgs = new ArrayList<>();
        public final List<Object> gameArgs = new ArrayList<>();
        public final List<LibraryEntry> libraries = new ArrayList<>();
        public String assetIndexId;
        public String assetsDir;
        public String baseVersionId; // resolved after inherits
    }

    public record LibraryEntry(String relativePath, List<Object> rules, String url, String sha1) {}

    /**
     * Only one level of inheritance is followed; a parent's own inheritsFrom is not read. Without
     * inheritsFrom, baseVersionId stays the requested id.
     */
    public Resolved resolve(String versionId) throws IOException {
        Map<String, Object> json = readVersionJson(versionId);
        Resolved r = new Resolved();
        applyLayer(r, json);
        r.baseVersionId = versionId;

        if (json.get("inheritsFrom") instanceof String parentId) {
            r.baseVersionId = parentId;
            Map<String, Object> parentJson = readVersionJson(parentId);
            Resolved parent = new Resolved();
            applyLayer(parent, parentJson);
            // Combine: parent first, child overrides
            List<Object> jvm = new ArrayList<>(parent.jvmArgs);
            jvm.addAll(r.jvmArgs);
            List<Object> game = new ArrayList<>(parent.gameArgs);
            game.addAll(r.gameArgs);
            // Keyed by relativePath, so a child library at the same path replaces the parent's
            // entry but keeps the parent's position, since LinkedHashMap keeps first-insertion
            // order when a key is put again.
            Map<String, LibraryEntry> libs = new LinkedHashMap<>();
            for (LibraryEntry e : parent.libraries) libs.put(e.relativePath(), e);
            for (LibraryEntry e : r.libraries) libs.put(e.relativePath(), e);
            // The lists are final fields, so they are cleared and refilled rather than reassigned.
            r.jvmArgs.clear(); r.jvmArgs.addAll(jvm);
            r.gameArgs.clear(); r.gameArgs.addAll(game);
            r.libraries.clear(); r.libraries.addAll(libs.values());
            // A child with no mainClass takes the parent's, as with the asset fields.
            if (r.mainClass == null) r.mainClass = parent.mainClass;
            // Child values win whenever present; the parent fills only what the child left null.
            if (r.assetIndexId == null) r.assetIndexId = parent.assetIndexId;
            if (r.assetsDir == null) r.assetsDir = parent.assetsDir;
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private void applyLayer(Resolved r, Map<String, Object> json) {
        if (json.get("mainClass") instanceof String mc) r.mainClass = mc;

        // Argument entries are copied unchanged, whatever their type, for the caller to expand.
        Map<String, Object> args = (Map<String, Object>) json.get("arguments");
        if (args != null) {
            List<Object> jvm = (List<Object>) args.get("jvm");
            if (jvm != null) r.jvmArgs.addAll(jvm);
            List<Object> game = (List<Object>) args.get("game");
            if (game != null) r.gameArgs.addAll(game);
        }
        List<Object> libs = (List<Object>) json.get("libraries");
        if (libs != null) {
            for (Map<String, Object> lib : (List<Map<String, Object>>) (List<?>) libs) {
                Map<String, Object> downloads = (Map<String, Object>) lib.get("downloads");
                // A library with no downloads section is found by its name in its repository url;
                // one with neither, or without downloads.artifact (native-only entries), is dropped.
                if (downloads == null) {
                    if (lib.get("name") instanceof String name && lib.get("url") instanceof String repo) {
                        String[] c = name.split(":");
                        // Maven-style layout from the first three name parts:
                        // "org.example:lib:1.0" gives "org/example/lib/1.0/lib-1.0.jar".
                        String path = c[0].replace('.', '/') + "/" + c[1] + "/" + c[2] + "/" + c[1] + "-" + c[2] + ".jar";
                        String url = (repo.endsWith("/") ? repo : repo + "/") + path;
                        r.libraries.add(new LibraryEntry(path, (List<Object>) lib.get("rules"), url, (String) lib.get("sha1")));
                    }
                    continue;
                }
                Map<String, Object> artifact = (Map<String, Object>) downloads.get("artifact");
                if (artifact == null) continue;
                String path = (String) artifact.get("path");
                String url = (String) artifact.get("url");
                String sha1 = (String) artifact.get("sha1");
                List<Object> rules = (List<Object>) lib.get("rules");
                // An entry whose path, url or sha1 key is absent is still added, with null in that
                // field.
                r.libraries.add(new LibraryEntry(path, rules, url, sha1));
            }
        }
        // assetIndex.id and assets are read independently; either may be set without the other.
        Map<String, Object> assetIndex = (Map<String, Object>) json.get("assetIndex");
        if (assetIndex != null) r.assetIndexId = (String) assetIndex.get("id");
        if (json.get("assets") instanceof String a) r.assetsDir = a;
    }

    private Map<String, Object> readVersionJson(String versionId) throws IOException {
        // For id "1.20.1" this reads INSTANCE_DIR/versions/1.20.1/1.20.1.json; a missing file
        // throws IOException to the caller of resolve.
        Path f = Paths.INSTANCE_DIR.resolve("versions").resolve(versionId).resolve(versionId + ".json");
        return Json.parseObject(Files.readString(f));
    }

    /** Returns true if the Minecraft rules-list (list of {action, os{name,arch}, features{}}) match the current host. */
    @SuppressWarnings("unchecked")
    public static boolean rulesAllow(List<Object> rules) {
        if (rules == null || rules.isEmpty()) return true; // no rules = always include
        // The last matching rule decides: starting from disallowed, each matching rule sets
        // allowed to whether its action is "allow". For [allow, disallow on osx], a Mac host gets
        // false and others get true. A non-empty list in which no rule matches excludes the entry.
        boolean allowed = false;
        for (Map<String, Object> rule : (List<Map<String, Object>>) (List<?>) rules) {
            boolean matches = true;
            Map<String, Object> os = (Map<String, Object>) rule.get("os");
            if (os != null) {
                String name = (String) os.get("name");
                if (name != null && !name.equals(currentOsName())) matches = false;
                String arch = (String) os.get("arch");
                // arch is compared to the raw os.arch property, unlike name, which goes through
                // currentOsName.
                if (arch != null && !arch.equals(System.getProperty("os.arch"))) matches = false;
            }
            // Rules with any features (e.g. "is_demo_user") never match
            Map<String, Object> features = (Map<String, Object>) rule.get("features");
            if (features != null && !features.isEmpty()) matches = false;

            if (matches) {
                String action = (String) rule.get("action");
                allowed = "allow".equals(action);
            }
        }
        return allowed;
    }

    public static String currentOsName() {
        // Substring checks in this order: "Windows 11" gives windows, "Mac OS X" gives osx, and
        // anything else, including an empty name, falls to linux.
        String n = System.getProperty("os.name", "").toLowerCase();
        if (n.contains("win")) return "windows";
        if (n.contains("mac")) return "osx";
        return "linux";
    }
}
