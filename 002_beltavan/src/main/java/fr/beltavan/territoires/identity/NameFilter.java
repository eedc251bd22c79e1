package fr.beltavan.territoires.identity;

import fr.beltavan.territoires.Config;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Filtre des noms RP (Prénom + Nom) : format valide et mots interdits
 * (liste {@code Config.BANNED_NAMES}).
 */
public final class NameFilter {
    private NameFilter() {}

    /** forme comparable : minuscules, sans accents/ponctuation, chiffres « leet » lus en lettres */
    public static String norm(String s) {
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");                // é→e, ï→i, ç→c
        // Digits and symbols become letters before the final strip, otherwise they would just
        // vanish: "Ph1l" gives "fil".
        n = n.replace('0', 'o').replace('1', 'i').replace('3', 'e').replace('4', 'a')
             .replace('5', 's').replace('7', 't').replace('@', 'a').replace('$', 's')
             .replace("ph", "f").replace('y', 'i').replace("ü", "u");
        return n.replaceAll("[^a-z]", "");
    }

    /** null si le (prénom, nom) est utilisable, message d'erreur sinon */
    public static String check(String first, String last) {
        if (!valid(first) || !valid(last)) {
            return "Prénom et nom : 2 à 16 lettres chacun (accents, tiret et apostrophe acceptés), sans chiffres ni symboles.";
        }
        String f = norm(first), l = norm(last);
        String all = f + l, rev = l + f;
        for (String w : Config.strings(Config.BANNED_NAMES)) {
            String b = norm(w);
            if (b.length() < 3) continue;                  // mots de moins de 3 lettres ignorés
            boolean hit;
            // Short banned words must match a whole name or the exact pair, so ordinary names
            // containing them pass; longer ones match anywhere in first+last or last+first,
            // catching words split across the two names.
            if (b.length() <= 4) hit = f.equals(b) || l.equals(b) || all.equals(b);
            else hit = all.contains(b) || rev.contains(b);
            if (hit) return "Ce nom n'est pas accepté sur Pax Imperia. Choisissez un nom RP crédible.";
        }
        return null;
    }

    static boolean valid(String s) {
        // Counts characters, not letters: 2 to 16, starting and ending with a letter, with single
        // spaces, hyphens and apostrophes only inside.
        return s != null && s.length() >= 2 && s.length() <= 16
                && s.matches("[\\p{L}][\\p{L}'\\- ]*[\\p{L}]")
                && !s.contains("  ");
    }

    /** "jean-paul" → "Jean-Paul", "JEAN" → "Jean" */
    public static String capitalize(String s) {
        StringBuilder b = new StringBuilder();
        boolean up = true;
        for (char c : s.trim().toCharArray()) {
            b.append(up ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // A letter after a hyphen, space or apostrophe starts upper case: "o'neil" gives
            // "O'Neil".
            up = c == '-' || c == ' ' || c == '\'';
        }
        return b.toString();
    }
}
