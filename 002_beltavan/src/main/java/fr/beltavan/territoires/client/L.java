package fr.beltavan.territoires.client;

import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traduction côté client des libellés, bruts ou codés par {@link Tr}, à l'aide du
 * catalogue de la langue courante.
 */
public final class L {

    private L() {
    }

    /**
     * Raccourci de {@link #tr(String)}.
     */
    public static String t(String s) {
        return tr(s);
    }

    /**
     * Code le format et ses arguments avec {@link Tr#f}, puis traduit le résultat.
     */
    public static String f(String fmt, Object... args) {
        return tr(Tr.f(fmt, args));
    }

    /**
     * Traduit le texte d'un composant en gardant son style. Un composant déjà
     * traduisible ({@code TranslatableContents}) est rendu tel quel.
     */
    public static net.minecraft.network.chat.Component tr(
            net.minecraft.network.chat.Component c) {
        // Translatable components are returned unchanged, and so is null.
        if (c == null || c.getContents() instanceof net.minecraft.network.chat.contents
                .TranslatableContents) {
            return c;
        }
        String s = c.getString();
        String t = tr(s);
        // The same instance is returned when nothing changed. Otherwise the text is rebuilt as one
        // literal that carries only the top-level style.
        return t.equals(s) ? c
                : net.minecraft.network.chat.Component.literal(t).withStyle(c.getStyle());
    }

    /**
     * Une séquence déjà formatée est rendue telle quelle.
     */
    public static net.minecraft.util.FormattedCharSequence tr(
            net.minecraft.util.FormattedCharSequence s) {
        return s;
    }

    /**
     * Traduit une chaîne, brute ou codée, dans la langue courante. Les résultats sont
     * mis en cache ; le cache est vidé au changement de langue ou au-delà de 20 000
     * entrées.
     */
    public static String tr(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        net.minecraft.locale.Language lang = net.minecraft.locale.Language.getInstance();
        // The cache is tied to the Language instance by identity. It is emptied completely when
        // that instance changes or when it grows past 20,000 entries.
        if (lang != cachedFor || CACHE.size() > 20_000) {
            CACHE.clear();
            cachedFor = lang;
        }
        String hit = CACHE.get(s);
        if (hit != null) {
            return hit;
        }
        String out = translate(lang, s);
        CACHE.put(s, out);
        return out;
    }

    /** Traductions déjà calculées pour la langue {@link #cachedFor}. */
    private static final Map<String, String> CACHE = new HashMap<>();

    private static net.minecraft.locale.Language cachedFor;

    private static String arg(net.minecraft.locale.Language lang, String text) {
        String t = translate(lang, text);
        // Argument non traduit commençant par une minuscule : on cherche la clé avec une
        // capitale, et l'on remet la minuscule à la traduction trouvée.
        if (t.equals(text) && !text.isEmpty() && !Tr.encoded(text)
                && Character.isLowerCase(text.charAt(0))) {
            String cap = Character.toUpperCase(text.charAt(0)) + text.substring(1);
            if (lang.has(cap)) {
                String c = lang.getOrDefault(cap);
                return c.isEmpty() ? c : Character.toLowerCase(c.charAt(0)) + c.substring(1);
            }
        }
        return t;
    }

    /**
     * Séparateurs d'un libellé composé : chaque tronçon entre deux séparateurs est
     * traduit à part, les séparateurs sont recollés tels quels (sauf « : », rendu « : »
     * sans espace avant).
     */
    private static final Pattern SEP = Pattern.compile(
            "^\\d+\\.\\s|^[•✔↑↓★⚠]\\s|\\s·\\s|\\s\\(|\\)$|\\s✔$|\\s/\\s|\\s:\\s|\\s\\+\\s|,\\s");

    /**
     * Puce, icône ou rang « n. » en tête de libellé : recollé tel quel, le reste est
     * traduit.
     */
    private static final Pattern PREFIX = Pattern.compile(
            "^\\d+\\.\\s|^[•✔↑↓★⚠■☐]\\s");

    /**
     * Traduit une chaîne brute : en entier, sinon après son préfixe, avec ses nombres,
     * ou tronçon par tronçon.
     */
    private static String raw(net.minecraft.locale.Language lang, String s) {
        if (lang.has(s)) {
            return lang.getOrDefault(s);
        }
        // Le préfixe est recollé tel quel et le reste est relu.
        java.util.regex.Matcher pre = PREFIX.matcher(s);
        // Requires text after the prefix, so a string that is only a prefix is not recursed on.
        // Each recursion removes one prefix.
        if (pre.find() && pre.end() < s.length()) {
            return pre.group() + raw(lang, s.substring(pre.end()));
        }
        // Nombres intercalés : la clé se reconstitue avec des « %s » et la traduction
        // reçoit les nombres.
        String num = numbered(lang, s);
        if (num != null) {
            return num;
        }
        Matcher m = SEP.matcher(s);
        if (!m.find()) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean changed = false;
        do {
            String piece = s.substring(last, m.start());
            // Empty or unknown pieces are kept as they are.
            String t = !piece.isEmpty() && lang.has(piece) ? lang.getOrDefault(piece) : piece;
            changed |= !t.equals(piece);
            // " : " is rebuilt as ": ". All other separators are appended unchanged.
            sb.append(t).append(m.group().equals(" : ") ? ": " : m.group());
            last = m.end();
        } while (m.find());
        String piece = s.substring(last);
        String t = !piece.isEmpty() && lang.has(piece) ? lang.getOrDefault(piece) : piece;
        changed |= !t.equals(piece);
        sb.append(t);
        // Aucun tronçon traduit : la chaîne reste telle quelle.
        return changed ? sb.toString() : s;
    }

    /**
     * Chaque nombre est remplacé par « %s » pour former la clé, puis réinjecté dans sa
     * traduction. {@code null} si la clé n'existe pas ou ne se formate pas.
     */
    private static final Pattern NUM = Pattern.compile("\\d+");

    private static String numbered(net.minecraft.locale.Language lang, String s) {
        Matcher m = NUM.matcher(s);
        java.util.List<Object> nums = new java.util.ArrayList<>();
        StringBuilder key = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // Literal % signs are doubled so that the key reads as a format pattern. For example,
            // "Parcelle : 16 × 12 blocs" gives the key "Parcelle : %s × %s blocs" and the
            // arguments "16" and "12".
            key.append(s.substring(last, m.start()).replace("%", "%%")).append("%s");
            nums.add(m.group());
            last = m.end();
        }
        if (nums.isEmpty()) {
            return null;
        }
        key.append(s.substring(last).replace("%", "%%"));
        String k = key.toString();
        if (!lang.has(k)) {
            return null;
        }
        try {
            // Numbers are passed as their original strings. Locale.ROOT keeps the formatting
            // independent of the system locale.
            return String.format(java.util.Locale.ROOT, lang.getOrDefault(k), nums.toArray());
        } catch (java.util.IllegalFormatException e) {
            // Returning null lets raw() go on to split the string at its separators.
            return null;
        }
    }

    private static String translate(net.minecraft.locale.Language lang, String s) {
        if (!Tr.encoded(s)) {
            return raw(lang, s);
        }
        StringBuilder sb = new StringBuilder();
        for (Tr.Part p : Tr.parse(s)) {
            if (p.isRaw()) {
                sb.append(raw(lang, p.raw()));
                continue;
            }
            Object[] args = new Object[p.args().size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = arg(lang, p.args().get(i));
            }
            // A missing key comes back as the key itself, so an untranslated format is used as it
            // is.
            String fmt = lang.getOrDefault(p.fmt());
            try {
                sb.append(String.format(java.util.Locale.ROOT, fmt, args));
            } catch (java.util.IllegalFormatException ex) {
                // Traduction au format invalide : repli sur le format d'origine, puis sur
                // le format brut.
                try {
                    // Falls back first to the original format with the same arguments, then to the
                    // format text unformatted.
                    sb.append(String.format(java.util.Locale.ROOT, p.fmt(), args));
                } catch (java.util.IllegalFormatException ex2) {
                    sb.append(p.fmt());
                }
            }
        }
        return sb.toString();
    }
}
