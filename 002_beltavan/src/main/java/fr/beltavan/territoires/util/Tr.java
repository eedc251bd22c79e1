package fr.beltavan.territoires.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Textes traduisibles côté client : {@link #f} code un format français et ses arguments
 * dans une seule chaîne, que le client relit ({@link #parse}) pour traduire le format et
 * chaque argument (voir {@code client.L}).
 *
 * <p>Le codage garde le texte lisible : le format appliqué, ponctué de marques
 * invisibles (U+2060 à U+2064). Un segment codé est encadré par {@link #DEBUT} et
 * {@link #FIN} ; chaque argument par {@link #ARG} et {@link #FARG}, à la place de son
 * « %s ». Dans un segment, {@link #ESC} rend littéral le caractère qui suit ; un « % »
 * non échappé vaut « %% » dans le format. Les arguments déjà codés s'emboîtent
 * (échappés), et se relisent à l'identique.
 */
public final class Tr {
    private Tr() {}

    /**
     * The five marks are consecutive, U+2060 to U+2064. Any of them met as literal text must be
     * preceded by ESC.
     */
    private static final char ESC = '\u2060';
    private static final char DEBUT = '\u2061';
    private static final char ARG = '\u2062';
    private static final char FARG = '\u2063';
    private static final char FIN = '\u2064';

    /** Morceau d'une chaîne codée : texte brut ({@code fmt == null}), ou format et arguments. */
    public record Part(String raw, String fmt, List<String> args) {
        public boolean isRaw() {
            return fmt == null;
        }
    }

    /**
     * Code le format (seules les directives « %s » et « %% » sont reconnues) et ses
     * arguments. Comme pour {@link String#format}, les arguments en trop sont ignorés.
     */
    public static String f(String fmt, Object... args) {
        StringBuilder sb = new StringBuilder().append(DEBUT);
        int a = 0;
        for (int i = 0; i < fmt.length(); i++) {
            char c = fmt.charAt(i);
            // At the end of the format, next is 0, so a trailing '%' falls to the literal branch.
            char next = i + 1 < fmt.length() ? fmt.charAt(i + 1) : 0;
            // "%%" is stored as a single '%'. parse doubles every unescaped '%' back, so f("50%%
            // de %s", "x") reads back as format "50%% de %s" with args ["x"].
            if (c == '%' && next == '%') {
                sb.append('%');
                i++;
            } else if (c == '%' && next == 's' && a < args.length) {
                sb.append(ARG);
                // A null argument becomes "null". Marks inside an already-encoded argument are
                // escaped, so the nested segment survives as one argument.
                echapper(sb, String.valueOf(args[a++]));
                sb.append(FARG);
                i++;
            } else if (c == '%' || c == ESC || c == DEBUT || c == ARG || c == FARG || c == FIN) {
                // « % » isolé (ou « %s » sans argument) et marques : gardés tels quels.
                sb.append(ESC).append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.append(FIN).toString();
    }

    private static void echapper(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ESC || c == DEBUT || c == ARG || c == FARG || c == FIN) sb.append(ESC);
            sb.append(c);
        }
    }

    /** Vrai si la chaîne contient au moins un segment codé par {@link #f}. */
    public static boolean encoded(String s) {
        return s != null && s.indexOf(DEBUT) >= 0;
    }

    /** Découpe une chaîne en texte brut et en segments codés (format, arguments). */
    public static List<Part> parse(String s) {
        List<Part> parts = new ArrayList<>();
        StringBuilder brut = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i++);
            // A lone ESC at the very end is kept as raw text.
            if (c == ESC && i < s.length()) {
                brut.append(s.charAt(i++));
            } else if (c != DEBUT) {
                brut.append(c);
            } else {
                // Raw text met before a segment becomes its own Part, which keeps the order of the
                // pieces.
                if (brut.length() > 0) parts.add(new Part(brut.toString(), null, List.of()));
                brut.setLength(0);
                StringBuilder fmt = new StringBuilder();
                List<String> args = new ArrayList<>();
                // An unterminated segment stops at the end of the string; the i++ past the end
                // only ends the outer loop.
                while (i < s.length() && s.charAt(i) != FIN) {
                    c = s.charAt(i++);
                    if (c == ESC && i < s.length()) {
                        fmt.append(s.charAt(i++));
                    } else if (c == '%') {
                        fmt.append("%%");
                    } else if (c == ARG) {
                        StringBuilder arg = new StringBuilder();
                        while (i < s.length() && s.charAt(i) != FARG) {
                            c = s.charAt(i++);
                            arg.append(c == ESC && i < s.length() ? s.charAt(i++) : c);
                        }
                        // This skips the FARG that closes the argument.
                        i++;
                        args.add(arg.toString());
                        fmt.append("%s");
                    } else {
                        fmt.append(c);
                    }
                }
                i++;
                parts.add(new Part(null, fmt.toString(), args));
            }
        }
        if (brut.length() > 0) parts.add(new Part(brut.toString(), null, List.of()));
        return parts;
    }

    /** Texte lu par le joueur : formats appliqués (en français), arguments décodés. */
    public static String plain(String s) {
        // Text with no DEBUT is returned untouched, ESC marks included.
        if (!encoded(s)) return s;
        StringBuilder sb = new StringBuilder();
        for (Part p : parse(s)) {
            if (p.isRaw()) {
                sb.append(p.raw());
                continue;
            }
            Object[] args = new Object[p.args().size()];
            // Arguments are decoded first, so nested segments are applied from the inside out.
            for (int i = 0; i < args.length; i++) args[i] = plain(p.args().get(i));
            try {
                sb.append(String.format(Locale.ROOT, p.fmt(), args));
            } catch (java.util.IllegalFormatException e) {
                // If the format does not fit its arguments, the format text is shown with its
                // directives unfilled.
                sb.append(p.fmt());
            }
        }
        return sb.toString();
    }

    /** Composant littéral du texte lisible. */
    public static MutableComponent c(String s) {
        return Component.literal(plain(s));
    }
}
