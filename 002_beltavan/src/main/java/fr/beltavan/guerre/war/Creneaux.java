/*
 * Turns the configured combat windows into day sets and minute ranges, and answers whether a
 * moment falls in one of them. plages() compiles the list and keeps it, ouvert() tests each window
 * in turn, and prochainChangement() calls ouvert() one minute at a time to find the next switch.
 */
package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.guerre.PaxGuerre;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// Les plages horaires où les combats sont permis, lues depuis la configuration
// et évaluées dans le fuseau configuré (GConfig.FUSEAU, Europe/Paris à défaut).
public final class Creneaux {

    /**
     * jour() keeps only the first three letters, so "lundi" and "monday" both map to Monday.
     */
    private static final Map<String, DayOfWeek> JOURS = Map.ofEntries(
            Map.entry("lun", DayOfWeek.MONDAY), Map.entry("mar", DayOfWeek.TUESDAY),
            Map.entry("mer", DayOfWeek.WEDNESDAY), Map.entry("jeu", DayOfWeek.THURSDAY),
            Map.entry("ven", DayOfWeek.FRIDAY), Map.entry("sam", DayOfWeek.SATURDAY),
            Map.entry("dim", DayOfWeek.SUNDAY),
            Map.entry("mon", DayOfWeek.MONDAY), Map.entry("tue", DayOfWeek.TUESDAY),
            Map.entry("wed", DayOfWeek.WEDNESDAY), Map.entry("thu", DayOfWeek.THURSDAY),
            Map.entry("fri", DayOfWeek.FRIDAY), Map.entry("sat", DayOfWeek.SATURDAY),
            Map.entry("sun", DayOfWeek.SUNDAY));

    private Creneaux() {}

    /**
     * debut and fin are minutes from midnight. When fin ≤ debut the window crosses midnight, and
     * the part after midnight belongs to the day before. With "ven 22:00-02:00" (1320, 120),
     * Saturday 01:00 gives m = 60, so it matches through j.minus(1) = Friday.
     */
    record Plage(Set<DayOfWeek> jours, int debut, int fin) {
        boolean contient(ZonedDateTime t) {
            DayOfWeek j = t.getDayOfWeek();
            int m = t.getHour() * 60 + t.getMinute();
            // && binds tighter than ||, so each side of the second branch is its own
            // day-and-minute test.
            return debut < fin
                    ? jours.contains(j) && m >= debut && m < fin
                    : jours.contains(j) && m >= debut || jours.contains(j.minus(1)) && m < fin;
        }
    }

    static DayOfWeek jour(String s) {
        s = s.trim().toLowerCase(Locale.ROOT);
        return s.length() < 3 ? null : JOURS.get(s.substring(0, 3));
    }

    // "lun-ven 9:00-20:00" · "sam 10:00-18:00" · "dim-jeu 18:00-00:00" · "tous 0:00-6:00"
    static Plage parse(String ligne) {
        String[] p = ligne.trim().split("\\s+");
        if (p.length != 2) return null;
        Set<DayOfWeek> jours = EnumSet.noneOf(DayOfWeek.class);
        for (String part : p[0].split(",")) {
            String x = part.trim().toLowerCase(Locale.ROOT);
            if (x.equals("tous") || x.equals("all")) {
                jours.addAll(EnumSet.allOf(DayOfWeek.class));
                continue;
            }
            String[] r = x.split("-");
            DayOfWeek a = jour(r[0]);
            DayOfWeek b = r.length > 1 ? jour(r[1]) : a;
            if (a == null || b == null) return null;
            // DayOfWeek.plus wraps round the week, so "dim-jeu" gives Sunday to Thursday and
            // "ven-lun" gives Friday to Monday.
            for (DayOfWeek d = a; ; d = d.plus(1)) {
                jours.add(d);
                if (d == b) break;
            }
        }
        String[] h = p[1].split("-");
        if (h.length != 2) return null;
        int debut = minutes(h[0]);
        int fin = minutes(h[1]);
        // Only the end may be 1440 ("24:00"). An end of 0 ("00:00") makes a window that runs to
        // midnight, since m < 0 never matches.
        if (debut < 0 || fin < 0 || debut >= 1440 || debut == fin || jours.isEmpty()) return null;
        return new Plage(jours, debut, fin);
    }

    /**
     * Returns -1 for any bad value. An hour with no minutes, such as "9", means 9:00.
     */
    static int minutes(String hhmm) {
        String[] t = hhmm.trim().split(":");
        try {
            int h = Integer.parseInt(t[0]);
            int m = t.length > 1 ? Integer.parseInt(t[1]) : 0;
            if (h == 24 && m == 0) return 1440; // minuit, fin de journée
            return h < 0 || h > 23 || m < 0 || m > 59 ? -1 : h * 60 + m;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // Recompilé seulement quand la liste de la configuration change.
    private static List<? extends String> cache;
    private static List<Plage> plages = List.of();

    static List<Plage> plages() {
        List<? extends String> cfg = GConfig.get(GConfig.CRENEAUX);
        // The test compares references, so the list is parsed again only when the configuration
        // gives back a different list object. Each bad line is logged every time the list is
        // parsed.
        if (cfg != cache) {
            List<Plage> out = new ArrayList<>();
            for (String s : cfg) {
                Plage p = parse(s);
                if (p != null) out.add(p);
                else PaxGuerre.LOGGER.warn("Créneau de combat invalide ignoré : « {} »", s);
            }
            plages = out;
            cache = cfg;
        }
        return plages;
    }

    /**
     * Any zone id that ZoneId.of rejects falls back to Europe/Paris.
     */
    public static ZoneId zone() {
        try {
            return ZoneId.of(GConfig.get(GConfig.FUSEAU));
        } catch (Exception e) {
            return ZoneId.of("Europe/Paris");
        }
    }

    public static ZonedDateTime maintenant() {
        return ZonedDateTime.now(zone());
    }

    public static boolean ouvert(ZonedDateTime t) {
        for (Plage p : plages()) if (p.contient(t)) return true;
        return false;
    }

    // La prochaine ouverture ou fermeture, cherchée minute par minute.
    public static ZonedDateTime prochainChangement(ZonedDateTime t) {
        boolean now = ouvert(t);
        // Seconds are dropped so that each candidate falls on a whole minute. 11520 is 8 × 24 ×
        // 60, and null comes back when nothing changes in that span, as with no windows or with
        // "tous 0:00-24:00".
        ZonedDateTime x = t.withSecond(0).withNano(0);
        for (int i = 1; i <= 11520; i++) { // huit jours
            x = x.plusMinutes(1);
            if (ouvert(x) != now) return x;
        }
        return null; // aucun changement sur huit jours
    }
}
