/*
 * Client-side cache of the war map, rebuilt wholesale by recevoir from the server's JSON. The
 * getters, tooltips (infos), hatch colours and targeting checks read only this cache. The player's
 * actions go back to the server as GuerreNet.Action packets: goal toggles, targets, starting or
 * cancelling a justification, and map requests. Claim drafts live in BROUILLONS, keyed by rival
 * id, and survive refreshes until they match the server's justification. Every change bumps
 * version, so a screen can tell when to redraw.
 */
package fr.beltavan.guerre.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.beltavan.guerre.network.GuerreNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * La carte de guerre — cache client rempli par le JSON envoyé par le serveur. Les choix du
 * joueur partent au serveur sous forme de requêtes.
 */
public final class CarteGuerre {
    // Bits du masque d'état.
    public static final int MON_BUT = 1;
    /**
     * Each constant is a distinct bit in Etat.flags. The server sets several at once, and Etat.a
     * tests them.
     */
    public static final int BUT_ENNEMI = 1 << 1;
    public static final int FRONT = 1 << 2;
    public static final int DEBARQUEMENT = 1 << 3;
    public static final int HORS_FRONT = 1 << 4;
    public static final int OCCUPE_PAR_MOI = 1 << 5;
    public static final int OCCUPE_PAR_ENNEMI = 1 << 6;
    public static final int ENNEMI = 1 << 7;
    public static final int CAPTURE_PAR_MOI = 1 << 8;
    public static final int CIBLE = 1 << 9;
    public static final int CIBLE_ENNEMIE = 1 << 10;
    public static final int BUT_POSSIBLE = 1 << 11;
    public static final int REVENDICABLE = 1 << 12;
    public static final int JUSTIFIE = 1 << 13;
    public static final int CONTRE_MOI = 1 << 14;

    /** Rival contre lequel une revendication peut être justifiée. */
    public record Rival(String id, String nom, int duree, Set<Integer> justif, boolean prete, long dans) {}

    /** Revendication d'un autre contre mes États. */
    public record Contre(String nom, boolean prete, long dans, int nb) {}

    /** Donnée par État ; {@code flags} est le masque des bits ci-dessus. */
    public record Etat(int id, int flags, int ennemi, int valeur, int capture, int px, int pz,
                       int rival) {        // index du rival, -1 si aucun
        /**
         * True if any bit of f is set, not all of them. For example, with flags = MON_BUT|FRONT,
         * a(FRONT|ENNEMI) is true.
         */
        public boolean a(int f) {
            return (flags & f) != 0;
        }
    }

    /** Ennemi : nom affiché, modifiable, buts de guerre et cible éventuelle. */
    public record Ennemi(String id, String nom, boolean modifiable, long dans, Set<Integer> buts,
                         int valeur, boolean annonce, boolean aButs, boolean peutCibler,
                         int cible) {}
    /**
     * Etat.rival is an index into RIVAUX (see rivalDe), or into CONTRE when CONTRE_MOI is set. The
     * order is the order of the JSON arrays.
     */
    private static final java.util.List<Rival> RIVAUX = new java.util.ArrayList<>();
    private static final java.util.List<Contre> CONTRE = new java.util.ArrayList<>();
    /** Brouillons de revendication, par rival, conservés entre les rafraîchissements. */
    private static final Map<String, Set<Integer>> BROUILLONS = new HashMap<>();
    /**
     * butsMax caps the size of a claim draft, and butPP is shown as a cost in tooltips. Both
     * change only when a message has actif true.
     */
    private static int butsMax;
    private static int butPP;

    /**
     * ETATS is keyed by state id, and Etat.ennemi indexes ENNEMIS.
     */
    private static final Map<Integer, Etat> ETATS = new HashMap<>();
    private static final java.util.List<Ennemi> ENNEMIS = new java.util.ArrayList<>();
    private static boolean actif;
    private static boolean guerre, ministre;
    /** Incrémenté à chaque changement (réception ou bascule). */
    public static int version = 0;
    /**
     * visible() requires both this toggle and actif.
     */
    public static boolean mode = true;          // carte affichée (par défaut oui)

    private CarteGuerre() {}

    /**
     * All four collections are cleared first, so a missing or inactive section leaves them empty.
     * When actif is true, the keys butsMax, etats and ennemis must be present, and missing
     * optional keys fall back to false, 0 or -1.
     */
    public static void recevoir(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        ETATS.clear();
        ENNEMIS.clear();
        RIVAUX.clear();
        CONTRE.clear();
        actif = o.get("actif").getAsBoolean();
        // Both guerre and ministre are forced to false when the map is inactive or the key is
        // absent.
        guerre = actif && o.has("guerre") && o.get("guerre").getAsBoolean();
        ministre = actif && o.has("ministre") && o.get("ministre").getAsBoolean();
        if (actif) {
            if (o.has("rivaux")) for (JsonElement e : o.getAsJsonArray("rivaux")) {
                JsonObject x = e.getAsJsonObject();
                Set<Integer> j = new LinkedHashSet<>();
                // The LinkedHashSet keeps the server's order, so the set compares equal to a draft
                // holding the same ids and is resent in that order.
                if (x.has("justif")) for (JsonElement b : x.getAsJsonArray("justif")) j.add(b.getAsInt());
                RIVAUX.add(new Rival(x.get("id").getAsString(), x.get("nom").getAsString(),
                        x.get("duree").getAsInt(), j, x.has("prete") && x.get("prete").getAsBoolean(),
                        x.has("dans") ? x.get("dans").getAsLong() : 0));
            }
            if (o.has("contreMoi")) for (JsonElement e : o.getAsJsonArray("contreMoi")) {
                JsonObject x = e.getAsJsonObject();
                CONTRE.add(new Contre(x.get("nom").getAsString(), x.get("prete").getAsBoolean(),
                        x.get("dans").getAsLong(), x.get("nb").getAsInt()));
            }
            // Oublie les brouillons des rivaux disparus ou identiques à la justification du serveur.
            BROUILLONS.entrySet().removeIf(b -> {
                // This has to run after RIVAUX is refilled, because rival() searches the new list.
                // Dropping drafts equal to justif keeps the rule that a stored draft always
                // differs from the server.
                Rival r = rival(b.getKey());
                return r == null || b.getValue().equals(r.justif());
            });
            butsMax = o.get("butsMax").getAsInt();
            butPP = o.has("butPP") ? o.get("butPP").getAsInt() : 0;
            for (JsonElement e : o.getAsJsonArray("etats")) {
                JsonArray a = e.getAsJsonArray();          // {id, flags, ennemi, valeur, capture, x, z, rival?}
                // The key is a[0], so a repeated id keeps the last entry. Element 7 is optional
                // and gives -1 (no rival).
                ETATS.put(a.get(0).getAsInt(), new Etat(a.get(0).getAsInt(), a.get(1).getAsInt(),
                        a.get(2).getAsInt(), a.get(3).getAsInt(), a.get(4).getAsInt(),
                        a.get(5).getAsInt(), a.get(6).getAsInt(),
                        a.size() > 7 ? a.get(7).getAsInt() : -1));
            }
            for (JsonElement e : o.getAsJsonArray("ennemis")) {
                Set<Integer> buts = new LinkedHashSet<>();
                // aButs records whether the "buts" key exists, which is not the same as an empty
                // list.
                if (e.getAsJsonObject().has("buts"))
                    for (JsonElement b : e.getAsJsonObject().getAsJsonArray("buts"))
                        buts.add(b.getAsInt());
                ENNEMIS.add(new Ennemi(e.getAsJsonObject().get("id").getAsString(),
                        e.getAsJsonObject().get("nom").getAsString(),
                        e.getAsJsonObject().get("modifiable").getAsBoolean(),
                        e.getAsJsonObject().has("dans") ? e.getAsJsonObject().get("dans").getAsLong() : 0,
                        buts,
                        e.getAsJsonObject().has("valeur") ? e.getAsJsonObject().get("valeur").getAsInt() : 0,
                        e.getAsJsonObject().has("annonce") && e.getAsJsonObject().get("annonce").getAsBoolean(),
                        e.getAsJsonObject().has("buts"),
                        e.getAsJsonObject().has("peutCibler")
                            && e.getAsJsonObject().get("peutCibler").getAsBoolean(),
                        e.getAsJsonObject().has("cible") ? e.getAsJsonObject().get("cible").getAsInt() : 0));
            }
        }
        // Incremented even for an inactive map, so listeners still see the reset.
        version++;
    }

    public static boolean actif() {
        return actif;
    }

    public static boolean enGuerre() {
        return guerre;
    }

    /**
     * Returns the live list itself, which the next recevoir clears.
     */
    public static java.util.List<Rival> rivaux() {
        return RIVAUX;
    }

    public static java.util.List<Contre> contreMoi() {
        return CONTRE;
    }

    /** Rival d'identifiant donné, null si absent. */
    static Rival rival(String id) {
        // Linear scan that returns the first matching id.
        for (Rival r : RIVAUX) if (r.id().equals(id)) return r;
        return null;
    }

    /** Rival concerné par la revendication de cet État (ministre seulement), sinon null. */
    public static Rival rivalDe(int st) {
        // Only ministers get a rival. The index is bounds-checked against RIVAUX, so a stale or -1
        // value yields null.
        Etat e = ETATS.get(st);
        return e != null && ministre && e.a(REVENDICABLE | JUSTIFIE)
                && e.rival() >= 0 && e.rival() < RIVAUX.size()
            ? RIVAUX.get(e.rival()) : null;
    }

    /**
     * Returns the local draft if there is one, otherwise the server's justification set.
     */
    public static Set<Integer> brouillon(Rival r) {
        Set<Integer> b = BROUILLONS.get(r.id());
        return b != null ? b : r.justif();
    }

    /** Vrai si le brouillon diffère de la justification connue du serveur. */
    public static boolean brouillonModifie(Rival r) {
        // Only basculerRevendication stores drafts, and it removes one that equals justif, as does
        // recevoir's pruning. So the presence of a key alone means "modified".
        return BROUILLONS.containsKey(r.id());
    }

    /** Ajoute ou retire un État du brouillon de son rival ; rien n'est envoyé au serveur. */
    public static boolean basculerRevendication(int st) {
        Rival r = rivalDe(st);
        Etat e = ETATS.get(st);
        // A rival whose justification is ready (prete) can no longer be edited.
        if (r == null || e == null || r.prete()) return false;
        // Adding needs REVENDICABLE, but a state already in the draft can always be removed.
        if (!e.a(REVENDICABLE) && !brouillon(r).contains(st)) return false;
        // Edits a copy, so neither r.justif() nor the stored draft is changed in place.
        Set<Integer> b = new LinkedHashSet<>(brouillon(r));
        // Toggle: remove if present, else add within butsMax. For example, with butsMax 3 and
        // draft {5,8,9}, toggling 12 is refused, and toggling 8 gives {5,9}.
        if (!b.remove(st)) {
            if (b.size() >= butsMax) return false;
            b.add(st);
        }
        // A draft toggled back to the server set is dropped rather than stored.
        if (b.equals(r.justif())) BROUILLONS.remove(r.id());
        else BROUILLONS.put(r.id(), b);
        version++;
        return true;
    }

    /** Envoie le brouillon au serveur pour lancer la justification. */
    public static void lancerJustification(Rival r) {
        // Payload {"cible": rivalId, "etats": [...]} taken from brouillon(r), so with no draft it
        // resends the server set. The draft is not cleared here.
        JsonObject o = new JsonObject();
        o.addProperty("cible", r.id());
        JsonArray a = new JsonArray();
        for (int st : brouillon(r)) a.add(st);
        o.add("etats", a);
        PacketDistributor.sendToServer(new GuerreNet.Action("justifier", o.toString()));
    }

    /** Oublie le brouillon et demande au serveur d'annuler la justification. */
    public static void abandonner(Rival r) {
        // The draft disappears locally at once, without waiting for the server.
        BROUILLONS.remove(r.id());
        JsonObject o = new JsonObject();
        o.addProperty("cible", r.id());
        PacketDistributor.sendToServer(new GuerreNet.Action("annulerJustif", o.toString()));
        version++;
    }

    /** Oublie le brouillon local sans rien envoyer au serveur. */
    public static void oublierBrouillon(Rival r) {
        BROUILLONS.remove(r.id());
        version++;
    }

    /** Teinte ARGB de la hachure de revendication d'un État, 0 si aucune. */
    public static int hachureRevendication(int st) {
        // Checked in priority order: a claim against me, then this rival's draft or justification,
        // then a bare JUSTIFIE bit. The return values are fixed ARGB ints, negative because the
        // alpha byte has its top bit set.
        Etat e = ETATS.get(st);
        if (e == null) return 0;
        if (e.a(CONTRE_MOI)) return -32736;
        Rival r = rivalDe(st);
        if (r != null && brouillon(r).contains(st))
            return brouillonModifie(r) ? -1 : (r.prete() ? -44976 : -8080);
        return e.a(JUSTIFIE) ? -8080 : 0;
    }

    public static boolean visible() {
        return actif && mode;
    }

    public static Etat etat(int id) {
        return ETATS.get(id);
    }

    public static Iterable<Etat> etats() {
        return ETATS.values();
    }

    public static java.util.List<Ennemi> ennemis() {
        return ENNEMIS;
    }

    /** Coût en PP d'un but de guerre. */
    public static int butPP() {
        return butPP;
    }

    public static int butsMax() {
        return butsMax;
    }

    /** Redemande la carte au serveur. */
    public static void demander() {
        // The payload is empty, and the cache changes only when recevoir runs.
        PacketDistributor.sendToServer(new GuerreNet.Action("carte", ""));
    }

    /**
     * Ajoute ou retire un État des buts de guerre contre son ennemi, met à jour la carte locale
     * et envoie la nouvelle liste au serveur.
     */
    public static boolean basculer(int id) {
        Etat e = ETATS.get(id);
        // Only enemy-owned states with a valid enemy index can be toggled.
        if (e == null || !e.a(ENNEMI) || e.ennemi() < 0 || e.ennemi() >= ENNEMIS.size()) return false;
        Ennemi en = ENNEMIS.get(e.ennemi());
        // The same conditions decide the click hint in infos.
        if (!en.modifiable() || !(e.a(MON_BUT) || e.a(BUT_POSSIBLE))) return false;
        Set<Integer> buts = en.buts();
        // Changes the enemy's buts set in place, so ennemis() sees it too. Unlike claim drafts,
        // there is no butsMax check here.
        if (!buts.remove(id)) buts.add(id);
        // Recalcule le bit MON_BUT des États de cet ennemi.
        int flags = 0;
        // Records are immutable, so each affected Etat is rebuilt. Entry.setValue during a HashMap
        // iteration is allowed. For example, with buts {4} and a toggle of 7, states 4 and 7 get
        // MON_BUT and the enemy's other states lose it.
        for (Map.Entry<Integer, Etat> x : ETATS.entrySet()) {
            Etat v = x.getValue();
            if (v.ennemi() != e.ennemi() || !v.a(ENNEMI)) continue;
            flags = buts.contains(v.id()) ? v.flags() | MON_BUT : v.flags() & ~MON_BUT;
            x.setValue(new Etat(v.id(), flags, v.ennemi(), v.valeur(), v.capture(), v.px(), v.pz(), v.rival()));
        }
        version++;
        // Sends the complete goal list for this enemy, not just the toggled state.
        JsonObject o = new JsonObject();
        o.addProperty("ennemi", en.id());
        JsonArray a = new JsonArray();
        for (int st : buts) a.add(st);
        o.add("etats", a);
        PacketDistributor.sendToServer(new GuerreNet.Action("butsCarte", o.toString()));
        return true;
    }

    /** 0 : non ciblable, 1 : ciblable (front ou débarquement), 2 : déjà ma cible. */
    public static int ciblable(int id) {
        // Returns 0 when the map is inactive, the state is not an enemy's, or the enemy index is
        // invalid.
        Etat e = ETATS.get(id);
        if (e == null || !actif || !e.a(ENNEMI) || e.ennemi() < 0 || e.ennemi() >= ENNEMIS.size())
            return 0;
        // A state occupied by me is never targetable, even if CIBLE is set. CIBLE returns 2
        // whatever peutCibler says.
        if (e.a(OCCUPE_PAR_MOI)) return 0;
        if (e.a(CIBLE)) return 2;
        return ENNEMIS.get(e.ennemi()).peutCibler() && (e.a(FRONT) || e.a(DEBARQUEMENT)) ? 1 : 0;
    }

    /** Demande au serveur de cibler cet État. */
    public static void cibler(int id) {
        Etat e = ETATS.get(id);
        // Checks only the enemy index. ciblable gives the flag-based status.
        if (e == null || e.ennemi() < 0 || e.ennemi() >= ENNEMIS.size()) return;
        JsonObject o = new JsonObject();
        o.addProperty("ennemi", ENNEMIS.get(e.ennemi()).id());
        o.addProperty("etat", id);
        PacketDistributor.sendToServer(new GuerreNet.Action("ciblerCarte", o.toString()));
    }

    /** Texte traduit avec arguments {@code %s}, comme dans l'écran. */
    static String t(String fr, Object... a) {
        return GuerreScreen.t(fr, a);
    }

    /** Lignes d'infobulle d'un État ; vide si la carte n'est pas visible. */
    public static java.util.List<Component> infos(int id) {
        // Always a fresh list, empty for an unknown state or a hidden map.
        java.util.List<Component> out = new java.util.ArrayList<>();
        Etat e = ETATS.get(id);
        if (e == null || !visible()) return out;
        // The name is "?" when the enemy index is invalid, and it is used in the enemy-goal and
        // occupation lines.
        String nom = e.ennemi() >= 0 && e.ennemi() < ENNEMIS.size()
            ? ENNEMIS.get(e.ennemi()).nom() : "?";
        Rival r = rivalDe(id);
        if (r != null) {
            boolean dedans = brouillon(r).contains(id);
            // There are three cases: the server's own claim, an edited draft containing the state,
            // or a claimable state outside the draft.
            if (dedans && !brouillonModifie(r))
                out.add(Component.literal(r.prete()
                        ? t("⚑ Revendication justifiée : déclarez la guerre à %s (Diplomatie)", r.nom())
                        : t("⚑ Revendication en cours de justification (%s)", GuerreScreen.dans(r.dans())))
                    .withColor(0xFFE070));
            else if (dedans)
                out.add(Component.literal(t("⚑ Dans votre brouillon : lancez la justification"))
                    .withColor(0xFFFFFF));
            else if (e.a(REVENDICABLE))
                out.add(Component.literal(t("Revendicable (%s PP) : bouton « Revendiquer cette région »", butPP))
                    .withColor(0xC0C0C0));
        }
        // CONTRE is read with the same rival index, bounds-checked against CONTRE.
        if (e.a(CONTRE_MOI) && e.rival() >= 0 && e.rival() < CONTRE.size()) {
            Contre c = CONTRE.get(e.rival());
            out.add(Component.literal(t("⚠ Revendiqué par %s", c.nom())
                    + (c.prete() ? t(" : la guerre peut éclater")
                                  : t(" (justification %s)", GuerreScreen.dans(c.dans()))))
                .withColor(0xFFA040));
        }
        if (e.a(MON_BUT)) out.add(Component.literal(t("⚑ Votre but de guerre"))
            .withColor(0xFF6060));
        if (e.a(BUT_ENNEMI)) out.add(Component.literal(t("⚑ But de guerre de %s", nom))
            .withColor(0xFFA040));
        // Only one front-status line is shown, in this priority order.
        if (e.a(OCCUPE_PAR_MOI)) out.add(Component.literal(t("Occupé par vous"))
            .withColor(0x80E080));
        else if (e.a(FRONT)) out.add(Component.literal(t("Sur le front : capturable"))
            .withColor(0xFF8080));
        else if (e.a(DEBARQUEMENT)) out.add(Component.literal(t("Débarquement : capture deux fois plus longue"))
            .withColor(0x80B0FF));
        else if (e.a(HORS_FRONT)) out.add(Component.literal(t("Hors du front"))
            .withColor(0xA0A0A0));
        if (e.a(CIBLE)) out.add(Component.literal(t("⚔ Votre cible de ce créneau"))
            .withColor(0xFF4040));
        if (e.a(CIBLE_ENNEMIE)) out.add(Component.literal(t("⚔ L'ennemi attaque cet État : défendez son point de contrôle"))
            .withColor(0xFF4040));
        if (e.a(OCCUPE_PAR_ENNEMI)) out.add(Component.literal(t("Occupé par %s", nom))
            .withColor(0xFF6060));
        // A negative capture means no capture is under way. %% prints a literal percent sign.
        if (e.capture() >= 0) out.add(Component.literal(t("Capture en cours : %s %%", e.capture())
                + (e.a(CAPTURE_PAR_MOI) ? t(" (par vous)") : t(" (par l'ennemi)")))
            .withColor(0xFFE060));
        // The click hint uses the same enemy check as basculer.
        if (e.a(ENNEMI) && e.ennemi() >= 0 && e.ennemi() < ENNEMIS.size()
                && ENNEMIS.get(e.ennemi()).modifiable()) {
            // Ce que fait un clic sur cet État.
            if (e.a(MON_BUT))
                out.add(Component.literal(t("Clic : retirer de vos buts (%s PP rendus)", butPP))
                    .withColor(0xC0C0C0));
            else if (e.a(BUT_POSSIBLE))
                out.add(Component.literal(t("Clic : revendiquer comme but de guerre (%s PP)", butPP))
                    .withColor(0xC0C0C0));
            else
                out.add(Component.literal(t("Pas à votre frontière : ne peut pas être un but de guerre"))
                    .withColor(0x909090));
        }
        return out;
    }
}
