package fr.beltavan.guerre.war;

import fr.beltavan.guerre.GConfig;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

// Archives des guerres : camps, statistiques et issues de chaque conflit.
public final class Conflits {
    /**
     * Static holder only; no instances.
     */
    private Conflits() {}

    public static final class Stats {
        public int morts, dirigeants, captures, liberations;
        /**
         * Sized from Categories.IDS at construction, so every index returned by Categories.de must
         * stay below that length.
         */
        public int[] pertes = new int[Categories.IDS.length]; // par classe abattue
        public double points;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("morts", morts);
            t.putInt("dirigeants", dirigeants);
            t.putInt("captures", captures);
            t.putInt("liberations", liberations);
            t.putIntArray("pertes", pertes);
            t.putDouble("points", points);
            return t;
        }

        static Stats load(CompoundTag t) {
            Stats s = new Stats();
            s.morts = t.getInt("morts");
            s.dirigeants = t.getInt("dirigeants");
            s.captures = t.getInt("captures");
            s.liberations = t.getInt("liberations");
            int[] p = t.getIntArray("pertes");
            // Copies only the overlapping prefix, so a stored array shorter or longer than the
            // current category count loads without error. Missing categories stay at 0 and extra
            // ones are dropped.
            System.arraycopy(p, 0, s.pertes, 0, Math.min(p.length, s.pertes.length));
            s.points = t.getDouble("points");
            return s;
        }
    }

    public static final class Conflit {
        public int id;
        public long debut, fin; // fin = 0 tant que la guerre est en cours
        public UUID declarant, cible;
        /**
         * Insertion order is kept, and chef falls back to the first engaged member in this order.
         * Camp values are only 0 or 1, so 1 - camp gives the opposite side.
         */
        public final Map<UUID, Integer> camps = new LinkedHashMap<>(); // 0 = agresseur
        public final Map<UUID, String> noms = new HashMap<>();
        public final Set<String> paires = new HashSet<>(); // duels encore ouverts
        public final Map<UUID, Stats> stats = new HashMap<>();
        public String buts = "";
        public final List<String[]> issues = new ArrayList<>(); // [type, nom 1, nom 2, annexées, fantoche, réparations]
        public final Set<String> signees = new HashSet<>(); // paires closes par un accord

        public boolean actif() {
            return fin == 0L;
        }

        public Stats stats(UUID n) {
            return stats.computeIfAbsent(n, k -> new Stats());
        }

        public String nom(UUID n) {
            return noms.getOrDefault(n, "?");
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putInt("id", id);
            t.putLong("debut", debut);
            t.putLong("fin", fin);
            t.putUUID("declarant", declarant);
            t.putUUID("cible", cible);
            ListTag cs = new ListTag();
            camps.forEach((n, c) -> {
                CompoundTag x = new CompoundTag();
                x.putUUID("n", n);
                x.putInt("camp", c);
                x.putString("nom", nom(n));
                Stats s = stats.get(n);
                if (s != null) x.put("stats", s.save());
                cs.add(x);
            });
            t.put("camps", cs);
            ListTag ps = new ListTag();
            for (String p : paires) ps.add(StringTag.valueOf(p));
            t.put("paires", ps);
            t.putString("buts", buts);
            ListTag is = new ListTag();
            for (String[] i : issues) {
                ListTag x = new ListTag();
                for (String s : i) x.add(StringTag.valueOf(s));
                is.add(x);
            }
            t.put("issues", is);
            ListTag sg = new ListTag();
            for (String p : signees) sg.add(StringTag.valueOf(p));
            t.put("signees", sg);
            return t;
        }

        static Conflit load(CompoundTag t) {
            Conflit c = new Conflit();
            c.id = t.getInt("id");
            c.debut = t.getLong("debut");
            c.fin = t.getLong("fin");
            c.declarant = t.getUUID("declarant");
            c.cible = t.getUUID("cible");
            // NBT list element types: 10 is compound, 8 is string, 9 is list. A list stored with
            // another element type reads back empty.
            ListTag cs = t.getList("camps", 10);
            for (int i = 0; i < cs.size(); i++) {
                CompoundTag x = cs.getCompound(i);
                UUID n = x.getUUID("n");
                c.camps.put(n, x.getInt("camp"));
                c.noms.put(n, x.getString("nom"));
                if (x.contains("stats")) c.stats.put(n, Stats.load(x.getCompound("stats")));
            }
            ListTag ps = t.getList("paires", 8);
            for (int i = 0; i < ps.size(); i++) c.paires.add(ps.getString(i));
            c.buts = t.getString("buts");
            ListTag is = t.getList("issues", 9);
            for (int i = 0; i < is.size(); i++) {
                ListTag x = (ListTag) is.get(i);
                String[] a = new String[x.size()];
                for (int k = 0; k < a.length; k++) a[k] = x.getString(k);
                c.issues.add(a);
            }
            ListTag sg = t.getList("signees", 8);
            for (int i = 0; i < sg.size(); i++) c.signees.add(sg.getString(i));
            return c;
        }
    }

    static GuerreData g() {
        return GuerreService.data();
    }

    // La guerre qui oppose a à b, s'il y en a une.
    public static Conflit de(UUID a, UUID b) {
        // With no server running, every hook below finds no conflict and does nothing.
        if (GuerreService.server == null || a == null || b == null) return null;
        String k = GuerreData.paire(a, b);
        for (Conflit c : g().conflits)
            if (c.actif() && c.paires.contains(k)) return c;
        return null;
    }

    public static Conflit parId(int id) {
        for (Conflit c : g().conflits) if (c.id == id) return c;
        return null;
    }

    // --- Marques portées par la guerre ---

    public static void mort(Nation victime, Nation tueur, boolean dirigeant) {
        Conflit c = de(victime.id, tueur.id);
        if (c == null) return;
        Stats s = c.stats(victime.id);
        s.morts++;
        if (dirigeant) s.dirigeants++;
        g().setDirty();
    }

    public static void vehicule(Nation proprio, Nation attaquant, String entityId) {
        Conflit c = de(proprio.id, attaquant.id);
        if (c == null) return;
        // A destroyed vehicle counts as a loss for its owner, in the slot of its category.
        c.stats(proprio.id).pertes[Categories.de(entityId)]++;
        g().setDirty();
    }

    public static void capture(Nation vainqueur, Nation owner) {
        Conflit c = de(vainqueur.id, owner.id);
        if (c == null) return;
        c.stats(vainqueur.id).captures++;
        g().setDirty();
    }

    public static void liberation(Nation liberateur, Nation occupant) {
        Conflit c = de(liberateur.id, occupant.id);
        if (c == null) return;
        c.stats(liberateur.id).liberations++;
        g().setDirty();
    }

    public static void paix(Nation vainqueur, Nation vaincu, List<String> annexes,
                            boolean fantoche, int reparations, boolean capitulation) {
        Conflit c = de(vainqueur.id, vaincu.id);
        if (c == null) return;
        // Same layout as the issues field: type, winner, loser, annexed names joined by ", ", "1"
        // if a puppet, reparations.
        c.issues.add(new String[]{capitulation ? "capitulation" : "paix", vainqueur.officialName(),
                vaincu.officialName(), String.join(", ", annexes), fantoche ? "1" : "",
                String.valueOf(reparations)});
        // La paire est close par traité : finPaire n'y ajoutera pas d'autre issue.
        c.signees.add(GuerreData.paire(vainqueur.id, vaincu.id));
        g().setDirty();
    }

    public static void blancheImposee(Nation defenseur, Nation attaquant) {
        Conflit c = de(defenseur.id, attaquant.id);
        if (c == null) return;
        c.issues.add(new String[]{"blancheImposee", defenseur.officialName(),
                attaquant.officialName(), "", "", "0"});
        c.signees.add(GuerreData.paire(defenseur.id, attaquant.id));
        g().setDirty();
    }

    // Enregistre les buts de guerre annoncés par le déclarant contre la cible.
    public static void butsAnnonces(UUID de, UUID contre, String noms) {
        Conflit c = de(de, contre);
        if (c == null) return;
        // Dans le bon sens, le seul qui vaille : de = agresseur, contre = cible.
        if (!de.equals(c.declarant) || !contre.equals(c.cible)) return;
        c.buts = noms;
        g().setDirty();
    }

    // --- Le suivi : rapprocher archives et diplomatie ---

    // Clôt les paires qui ne sont plus en guerre, range les nouvelles et purge
    // l'historique au-delà du maximum configuré.
    static boolean suivre(NationData d, GuerreData g,
                                         Set<String> actives, long now) {
        boolean change = false;
        Diplomacy dip = d.diplomacy();
        Set<String> rangees = new HashSet<>();
        for (Conflit c : g.conflits) {
            if (!c.actif()) continue;
            // Iterates over a copy because closed pairs are removed from c.paires inside the loop.
            for (String k : new ArrayList<>(c.paires)) {
                if (!actives.contains(k)) {
                    // Must run before the removal: finPaire moves the pair's live Bareme total
                    // into stored points, so points() keeps counting it once the pair is gone.
                    finPaire(d, c, k);
                    c.paires.remove(k);
                    change = true;
                }
            }
            // A conflict ends only when its last pair closes. Its pairs are not added to rangees,
            // and its names stop being refreshed.
            if (c.paires.isEmpty()) {
                c.fin = now;
                change = true;
                continue;
            }
            // Every pair already held by an active conflict; the next loop ranges only the others.
            rangees.addAll(c.paires);
            // Les noms officiels peuvent changer ; les archives suivent.
            for (UUID n : c.camps.keySet()) {
                Nation x = d.byId(n);
                if (x != null && !x.officialName().equals(c.noms.get(n))) {
                    c.noms.put(n, x.officialName());
                    change = true;
                }
            }
        }
        // Une guerre active qui n'est encore rangée dans aucun conflit : la ranger.
        for (String k : actives) {
            if (!rangees.contains(k)) {
                ranger(d, dip, g, k);
                change = true;
            }
        }
        // Au-delà du maximum, les conflits terminés les plus anciens sont oubliés.
        List<Conflit> finies = new ArrayList<>();
        for (Conflit c : g.conflits) if (!c.actif()) finies.add(c);
        int max = GConfig.get(GConfig.HISTORIQUE_MAX);
        // Keeps only the most recent finished conflicts. With 12 finished and a maximum of 10, the
        // two with the smallest fin are dropped. A maximum of 0 drops them all. Active conflicts
        // are never purged.
        if (finies.size() > max) {
            finies.sort((x, y) -> Long.compare(x.fin, y.fin));
            g.conflits.removeAll(finies.subList(0, finies.size() - max));
            change = true;
        }
        return change;
    }

    private static void finPaire(NationData d, Conflit c, String k) {
        // Pair keys hold two UUIDs separated by "|".
        String[] ab = k.split("\\|");
        UUID a = UUID.fromString(ab[0]);
        UUID b = UUID.fromString(ab[1]);
        Nation na = d.byId(a);
        Nation nb = d.byId(b);
        // Le duel rend son total avant de disparaître.
        if (na != null && nb != null) {
            c.stats(a).points += Bareme.total(na, nb);
            c.stats(b).points += Bareme.total(nb, na);
        }
        // Paire close par un traité déjà inscrit : rien de plus à consigner.
        if (c.signees.remove(k)) return;

        Diplomacy dip = d.diplomacy();
        if (na != null && nb != null) {
            // Paix blanche seulement entre nations sans suzerain.
            if (dip.vassals().overlord(a) == null && dip.vassals().overlord(b) == null)
                c.issues.add(new String[]{"blanche", na.officialName(), nb.officialName(), "", "", "0"});
        } else {
            // La nation n'existe plus : une seule ligne par nation dissoute.
            String parti = na == null ? c.nom(a) : c.nom(b);
            // Matched by archived name, so a second pair involving the same dissolved nation adds
            // no new line.
            boolean deja = c.issues.stream().anyMatch(i ->
                    i[0].equals("dissoute") && i[1].equals(parti));
            if (!deja) c.issues.add(new String[]{"dissoute", parti, "", "", "", "0"});
        }
    }

    // Range une paire en guerre dans un conflit existant (les deux nations, puis
    // l'une d'elles, puis leurs souverains), sinon ouvre un nouveau conflit.
    private static void ranger(NationData d, Diplomacy dip, GuerreData g, String k) {
        String[] ab = k.split("\\|");
        UUID a = UUID.fromString(ab[0]);
        UUID b = UUID.fromString(ab[1]);
        for (Conflit c : g.conflits) {
            if (!c.actif()) continue;
            Integer ca = c.camps.get(a);
            Integer cb = c.camps.get(b);
            if (ca == null || cb == null) continue;
            // Two nations already on the same side are now at war with each other, so one of them
            // must switch sides.
            if (ca.equals(cb)) {
                // Même camp : a rejoint son suzerain s'il est en face, sinon b change de camp.
                UUID oa = dip.vassals().overlord(a);
                // a switches only if its overlord sits in the conflict on the other side. In every
                // other case b switches.
                UUID passe = oa != null && c.camps.containsKey(oa) && c.camps.get(oa).intValue() != ca
                        ? a : b;
                c.camps.put(passe, 1 - ca);
                // Reads the camps back after the switch instead of reusing ca and cb.
                ajouter(d, c, a, c.camps.get(a), b, c.camps.get(b), k);
            } else ajouter(d, c, a, ca, b, cb, k);
            return;
        }
        for (Conflit c : g.conflits) {
            if (!c.actif()) continue;
            Integer ca = c.camps.get(a);
            Integer cb = c.camps.get(b);
            // The nation new to the conflict takes the side opposite the one already in it.
            if (ca != null && cb == null) { ajouter(d, c, a, ca, b, 1 - ca, k); return; }
            if (cb != null && ca == null) { ajouter(d, c, a, 1 - cb, b, cb, k); return; }
        }
        // Sinon, par les camps opposés de leurs souverains.
        UUID sa = dip.vassals().sovereign(a);
        UUID sb = dip.vassals().sovereign(b);
        for (Conflit c : g.conflits) {
            if (!c.actif()) continue;
            // sa or sb may be null; the map then returns null and the conflict is skipped.
            Integer ca = c.camps.get(sa);
            Integer cb = c.camps.get(sb);
            if (ca != null && cb != null && !ca.equals(cb)) {
                ajouter(d, c, a, ca, b, cb, k);
                return;
            }
        }
        // Nouveau conflit : l'agresseur est le déclarant s'il est l'un des deux,
        // sinon celle des deux qui partage son souverain.
        Diplomacy.War w = dip.war(a, b);
        // No war record: a attacks. Declarer is one of the two: it attacks. Otherwise the declarer
        // is a third nation, and the attacker is whichever of a or b shares its sovereign, else b.
        UUID att = w == null || w.declarer().equals(a) || w.declarer().equals(b)
                ? (w == null ? a : w.declarer())
                : (dip.vassals().sovereign(a).equals(dip.vassals().sovereign(w.declarer())) ? a : b);
        UUID def = att.equals(a) ? b : a;
        Conflit c = new Conflit();
        // Pre-increment, so ids go up from the last id issued and are not reused after a purge.
        c.id = ++g.dernierConflit;
        // Date de la déclaration quand elle est connue.
        c.debut = w == null ? System.currentTimeMillis() : w.declaredAt();
        // Falls back to the attacker when the recorded declarer no longer exists.
        c.declarant = w != null && d.byId(w.declarer()) != null ? w.declarer() : att;
        // The target is the defender's sovereign, which may be a nation outside the pair.
        c.cible = dip.vassals().sovereign(def);
        g.conflits.add(c);
        ajouter(d, c, att, 0, def, 1, k);
        // putIfAbsent leaves a declarant or target already placed by ajouter on its side. A
        // sovereign outside the pair joins camp 0 or 1 with no pair of its own.
        if (d.byId(c.declarant) != null) { c.camps.putIfAbsent(c.declarant, 0); c.noms.put(c.declarant, d.byId(c.declarant).officialName()); }
        if (d.byId(c.cible) != null) { c.camps.putIfAbsent(c.cible, 1); c.noms.put(c.cible, d.byId(c.cible).officialName()); }
    }

    private static void ajouter(NationData d, Conflit c, UUID a, int ca, UUID b, int cb, String k) {
        c.camps.put(a, ca);
        c.camps.put(b, cb);
        for (UUID n : List.of(a, b)) {
            Nation x = d.byId(n);
            if (x != null) c.noms.put(n, x.officialName());
        }
        c.paires.add(k);
    }

    // --- Le bilan de paix : qui se bat pour qui, et pour combien ---

    // -1 si la nation ne prend pas part à cette guerre-là.
    public static int camp(Conflit c, UUID n) {
        Integer x = c == null ? null : c.camps.get(n);
        return x == null ? -1 : x;
    }

    // Le déclarant (camp 0) ou la cible (camp 1) s'il est engagé, sinon le premier
    // membre engagé du camp, et à défaut le déclarant ou la cible.
    public static Nation chef(NationData d, Conflit c, int camp) {
        Nation n = d.byId(camp == 0 ? c.declarant : c.cible);
        if (engage(d, c, n, camp)) return n;
        for (Map.Entry<UUID, Integer> en : c.camps.entrySet()) {
            Nation x = d.byId(en.getKey());
            // Entries are visited in camp insertion order, so the earliest engaged member wins.
            if (en.getValue() == camp && engage(d, c, x, camp)) return x;
        }
        return n;
    }

    // Engagée : sans suzerain et en guerre contre une nation du camp adverse.
    static boolean engage(NationData d, Conflit c, Nation n, int camp) {
        if (n == null || d.diplomacy().vassals().overlord(n.id) != null) return false;
        for (Map.Entry<UUID, Integer> en : c.camps.entrySet())
            if (en.getValue() != camp && d.diplomacy().war(n.id, en.getKey()) != null) return true;
        return false;
    }

    // Les nations engagées du camp, et les vassales qui y figurent.
    public static List<Nation> membres(NationData d, Conflit c, int camp) {
        List<Nation> out = new ArrayList<>();
        for (Map.Entry<UUID, Integer> en : c.camps.entrySet()) {
            Nation n = d.byId(en.getKey());
            // Vassals are listed even when not engaged, unlike chef, which skips them.
            if (en.getValue() == camp && n != null
                    && (engage(d, c, n, camp)
                            || d.diplomacy().vassals().overlord(n.id) != null))
                out.add(n);
        }
        return out;
    }

    // Le conflit actif où a et b sont chacun le chef de camps opposés.
    public static Conflit entreChefs(NationData d, UUID a, UUID b) {
        if (GuerreService.server == null) return null;
        for (Conflit c : g().conflits) {
            if (!c.actif()) continue;
            int ca = camp(c, a);
            int cb = camp(c, b);
            if (ca < 0 || cb < 0 || ca == cb) continue;
            Nation x = chef(d, c, ca);
            Nation y = chef(d, c, cb);
            // Order matters: a must lead its own camp and b must lead the other.
            if (x != null && y != null && x.id.equals(a) && y.id.equals(b)) return c;
        }
        return null;
    }

    // Somme des points des nations du camp.
    public static double pointsCamp(NationData d, Conflit c, int camp) {
        double p = 0;
        for (Map.Entry<UUID, Integer> en : c.camps.entrySet())
            if (en.getValue() == camp) p += points(d, c, en.getKey());
        return p;
    }

    // Avantage du camp sur le camp adverse, arrondi à l'entier inférieur.
    public static int net(NationData d, Conflit c, int cAttaquant) {
        // Rounds toward negative infinity: 12.5 - 3.7 = 8.8 gives 8, and 3.7 - 4.2 = -0.5 gives
        // -1.
        return (int) Math.floor(pointsCamp(d, c, cAttaquant)
                - pointsCamp(d, c, 1 - cAttaquant));
    }

    // Détail du barème, sommé sur chaque paire de membres des deux camps.
    public static double[] detailCamp(NationData d, Conflit c, int camp) {
        double[] out = new double[4];
        // Every member is crossed with every opponent: 2 members against 3 gives 6 Bareme.detail
        // sums.
        for (Nation n : membres(d, c, camp))
            for (Nation m : membres(d, c, 1 - camp)) {
                double[] x = Bareme.detail(n, m);
                for (int i = 0; i < 4; i++) out[i] += x[i];
            }
        return out;
    }

    public static double points(NationData d, Conflit c, UUID n) {
        // Points from closed pairs are stored. Open pairs are added live below, so each pair
        // counts once, before or after finPaire.
        Stats s = c.stats.get(n);
        double p = s == null ? 0 : s.points;
        Nation x = d.byId(n);
        if (x != null)
            for (String k : c.paires) {
                if (k.contains(n.toString()))
                    for (String part : k.split("\\|")) {
                        // The nation's own half of the key is skipped. Only the opponent's total
                        // is added.
                        Nation y = part.equals(n.toString()) ? null : d.byId(UUID.fromString(part));
                        if (y != null) p += Bareme.total(x, y);
                    }
            }
        return p;
    }
}
