package fr.beltavan.territoires.diplo;

/** Résultat d'une action diplomatique : message et indicateur d'erreur. */
public record Outcome(String message, boolean error) {
    public static Outcome ok(String m) { return new Outcome(m, false); }
    public static Outcome err(String m) { return new Outcome(m, true); }

    /** Nettoie un texte saisi : retire les caractères de contrôle (sauf les sauts
     *  de ligne si permis), DEL et « § » (codes de formatage), réduit les sauts
     *  de ligne répétés, puis tronque à max caractères. */
    public static String clean(String s, int max, boolean newlines) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Drops § (formatting codes), DEL and all control characters, including \r and tab.
            // Newlines survive only when allowed.
            if (c < 0x20 || c == 0x7F || c == '\u00A7') {
                if (c == '\n' && newlines) sb.append(c);
                continue;
            }
            sb.append(c);
        }
        String out = sb.toString().strip();
        // Three or more newlines collapse to a single blank line.
        if (newlines) out = out.replaceAll("\n{3,}", "\n\n");
        // Truncates after stripping, e.g. with max 60 only the first 60 chars are kept.
        return out.length() > max ? out.substring(0, max) : out;
    }
}
