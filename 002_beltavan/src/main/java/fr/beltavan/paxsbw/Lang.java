package fr.beltavan.paxsbw;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Localisation côté serveur. Utilisé pour les messages envoyés en chat (par joueur,
 * dans la langue de SON jeu) et pour l'écran partagé (une seule image = une langue :
 * celle du serveur, {@code serverLanguage}). Les tables sont lues dans
 * assets/paxsbw/lang/{fr_fr,en_us}.json.
 */
public final class Lang {

    /**
     * Language codes used as keys in TABLES and returned by of() and server(); every lookup
     * resolves to one of these two.
     */
    public static final String FR = "fr";
    public static final String EN = "en";

    private static final Map<String, Map<String, String>> TABLES = new HashMap<>();

    static {
        // Loaded once, when the class first initialises; changes to the JSON files need a restart.
        // pattern() relies on EN always being present here, even if only as an empty map.
        TABLES.put(FR, load("fr_fr"));
        TABLES.put(EN, load("en_us"));
    }

    private static Map<String, String> load(String file) {
        Map<String, String> map = new HashMap<>();
        // A missing resource yields an empty table, so every key of that language falls back to
        // English and then to the key itself.
        try (InputStream in = Lang.class.getResourceAsStream("/assets/paxsbw/lang/" + file + ".json")) {
            if (in == null) return map;
            // Entries are put one at a time, so a parse error or a non-string value partway
            // through leaves the entries already read in the map.
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception ex) {
            PaxSbw.LOGGER.error("[PaxSbw] Impossible de lire la langue {}", file, ex);
        }
        return map;
    }

    /** Langue du joueur, d'après {@code clientInformation().language()}. */
    public static String of(ServerPlayer player) {
        if (player == null) return server();
        String l = player.clientInformation().language();
        // Any client language starting with "fr" (fr_fr, fr_ca…) gets French; null and every other
        // language get English.
        return (l != null && l.toLowerCase(Locale.ROOT).startsWith("fr")) ? FR : EN;
    }

    /** Langue de l'émetteur de commande ; la console prend la langue du serveur. */
    public static String of(CommandSourceStack src) {
        // Only a player entity uses its own game language; the console, command blocks and
        // non-player entities get the server language.
        return src.getEntity() instanceof ServerPlayer p ? of(p) : server();
    }

    /** Langue du serveur (config). Repli FR si la config n'est pas encore chargée. */
    public static String server() {
        try {
            // The config only accepts "fr" or "en" in any case, so lowercasing is enough. get()
            // throws IllegalStateException while the config is not loaded yet.
            return PaxSbwConfig.SERVER_LANGUAGE.get().toLowerCase(Locale.ROOT).startsWith("en") ? EN : FR;
        } catch (IllegalStateException notLoaded) {
            return FR;
        }
    }

    /** Gabarit brut (clé inconnue → repli en, puis la clé elle-même). */
    public static String pattern(String lang, String key) {
        // Lookup order: the requested language, then English, then the raw key, so the result is
        // never null.
        String s = TABLES.getOrDefault(lang, Map.of()).get(key);
        if (s == null) s = TABLES.get(EN).get(key);
        return s != null ? s : key;
    }

    /** Texte brut formaté (%s = argument) ; le gabarit brut si le formatage échoue. */
    public static String str(String lang, String key, Object... args) {
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Components are flattened to plain text and everything else goes through
            // String.valueOf, so null prints as "null".
            a[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(Locale.ROOT, pattern(lang, key), a);
        } catch (Exception ex) {
            // For example, a template with two %s given one argument throws, and the unformatted
            // template is shown instead of an error.
            return pattern(lang, key);
        }
    }

    /**
     * Message composite dans la langue donnée : le gabarit fournit le texte (%s = argument),
     * les Component passés (nom du véhicule, matériaux…) sont insérés intacts.
     */
    public static MutableComponent msg(String lang, String key, Object... args) {
        String p = pattern(lang, key);
        MutableComponent out = Component.empty();
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // Only "%%" and "%s" are special; a trailing '%' or any other sequence such as "%d" is
            // copied literally.
            if (c == '%' && i + 1 < p.length()) {
                char n = p.charAt(i + 1);
                if (n == '%') { text.append('%'); i++; continue; }
                if (n == 's') {
                    if (!text.isEmpty()) { out.append(Component.literal(text.toString())); text.setLength(0); }
                    // Placeholders beyond the supplied arguments become empty text, and extra
                    // arguments are ignored.
                    Object arg = next < args.length ? args[next++] : "";
                    // Copied so that appending to the result never changes the caller's component.
                    out.append(arg instanceof Component comp ? comp.copy() : Component.literal(String.valueOf(arg)));
                    i++;
                    continue;
                }
            }
            text.append(c);
        }
        if (!text.isEmpty()) out.append(Component.literal(text.toString()));
        return out;
    }

    /** {@link #msg} dans la langue du joueur. */
    public static MutableComponent msg(ServerPlayer player, String key, Object... args) {
        return msg(of(player), key, args);
    }

    /**
     * Texte partagé entre joueurs (écran au-dessus de la table, visible aussi par
     * ceux qui n'ont pas le mod) : traduction client si disponible, sinon gabarit
     * serveur.
     */
    public static MutableComponent shared(String key, Object... args) {
        // Clients that have the key in their language files translate it themselves; others see
        // the server-language template.
        return Component.translatableWithFallback(key, pattern(server(), key), args);
    }

    private Lang() {}
}
