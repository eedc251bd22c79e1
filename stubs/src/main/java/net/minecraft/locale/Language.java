// Stand-in for Minecraft (not served): the translations of the selected language, read from
// assets/<mod>/lang/<code>.json on the classpath, English as fallback.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class Language {

    private static String selected = "en_us";
    private static Language instance;

    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.load("en_us");
            if (!selected.equals("en_us")) instance.load(selected);
        }
        return instance;
    }

    /** Chooses the language of the translations (the client's option). */
    public static synchronized void select(String code) {
        selected = code.toLowerCase(java.util.Locale.ROOT);
        instance = null;
    }

    public static String selected() { return selected; }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean has(String key) { return table.containsKey(key); }

    /**
     * Unlike the game, which reads languages through its resource manager, this scans every
     * java.class.path entry. An IOException silently drops the rest of that entry, and malformed
     * JSON is not caught, so it throws out of getInstance.
     */
    private void load(String code) {
        String suffix = "/lang/" + code + ".json";
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            try {
                if (f.isDirectory()) {
                    Path assets = f.toPath().resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (var mods = Files.list(assets)) {
                        for (Path mod : (Iterable<Path>) mods::iterator) {
                            Path p = mod.resolve("lang").resolve(code + ".json");
                            if (Files.isRegularFile(p)) try (InputStream in = Files.newInputStream(p)) { read(in); }
                        }
                    }
                } else if (f.isFile() && entry.endsWith(".jar")) {
                    try (ZipFile z = new ZipFile(f)) {
                        var it = z.entries();
                        while (it.hasMoreElements()) {
                            var e = it.nextElement();
                            if (e.getName().startsWith("assets/") && e.getName().endsWith(suffix))
                                try (InputStream in = z.getInputStream(e)) { read(in); }
                        }
                    }
                }
            } catch (java.io.IOException ignored) {
            }
        }
    }

    private void read(InputStream in) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        o.entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
    }
}
