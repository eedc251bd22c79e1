package fr.beltavan.territoires.diplo;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.Demonyms;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Coalitions;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Guarantees;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.nation.Vassals;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Les fantoches et les fusions : propositions entre chefs, mise en fantoche, libération, fusion
 * (absorption), et le tick qui fait entrer le fantoche dans les guerres de son suzerain.
 */
public final class VassalService {
    private VassalService() {}

    private static int ticks;

    public static void register(IEventBus bus) {
        bus.addListener((ServerTickEvent.Pre e) -> {
            // The counter is static and shared by every registration. The check runs every 200th
            // Pre tick, which is about 10 s at 20 ticks per second.
            if (++ticks % 200 != 0) return;   // toutes les ~10 s
            tick(e.getServer(), System.currentTimeMillis());
        });
    }

    public static Outcome handle(ServerPlayer sp, String action, String arg) {
        MinecraftServer server = sp.getServer();
        NationData d = NationData.get(server);
        Nation n = d.ofPlayer(sp.getUUID());
        if (n == null) return Outcome.err("Rejoignez d'abord une nation.");
        if (n.rankOf(sp.getUUID()) != Rank.CHEF) return Outcome.err("Seul le chef mène la diplomatie.");
        Nation other;
        // A malformed id counts as an unknown nation.
        try { other = d.byId(UUID.fromString(arg)); } catch (IllegalArgumentException e) { other = null; }
        // A nation can never make an offer to itself.
        if (other == null || other.id.equals(n.id)) return Outcome.err("Nation invalide.");
        long now = System.currentTimeMillis();
        Vassals v = d.diplomacy().vassals();

        switch (action) {
            case "vas_absorb", "vas_join", "vas_take", "vas_submit" -> {
                Vassals.Kind kind = (action.equals("vas_absorb") || action.equals("vas_join"))
                        ? Vassals.Kind.FUSION : Vassals.Kind.PUPPET;
                // Pour vas_absorb et vas_take, l'initiateur est le gros ; sinon c'est la nation visée.
                boolean initiatorIsBig = action.equals("vas_absorb") || action.equals("vas_take");
                Nation big = initiatorIsBig ? n : other;
                Nation small = initiatorIsBig ? other : n;
                // Any pending offer between the two nations blocks a new one until it is answered,
                // withdrawn or expired.
                if (v.offerBetween(n.id, other.id) != null)
                    return Outcome.err("Une proposition est déjà en cours entre vos deux nations : "
                            + "répondez-y ou retirez-la.");
                String err = check(d, kind, big, small);
                if (err != null) return Outcome.err(err);
                // The offer records which side is the larger one. The smaller side is whichever of
                // the two nations is not the larger one.
                v.addOffer(new Vassals.Offer(n.id, other.id, kind, big.id, now));
                String what = kind == Vassals.Kind.FUSION
                        ? (big == n
                            ? Tr.f("%s propose de vous absorber : fusion des deux nations en %s.",
                                   n.officialName(), n.officialName())
                            : Tr.f("%s demande à rejoindre votre nation : fusion des deux nations en %s.",
                                   n.officialName(), other.officialName()))
                        : (big == n
                            ? Tr.f("%s propose que vous deveniez son fantoche (« %s »).",
                                   n.officialName(), puppetName(other, n))
                            : Tr.f("%s propose de devenir votre fantoche (« %s »).",
                                   n.officialName(), puppetName(n, other)));
                CoalitionService.notifyLeaders(server, other, Msg.info(
                        Tr.f("%s Réponse dans l'onglet Diplomatie (touche N), sous 7 jours.", what)));
                return Outcome.ok(Tr.f("Proposition envoyée à %s.", other.officialName()));
            }
            case "vas_cancel" -> {
                Vassals.Offer o = v.offerBetween(n.id, other.id);
                // Only the nation that sent the offer can withdraw it.
                if (o == null || !o.from().equals(n.id))
                    return Outcome.err("Aucune proposition à retirer.");
                v.removeOffer(o);
                return Outcome.ok("Proposition retirée.");
            }
            case "vas_refuse" -> {
                Vassals.Offer o = v.offerBetween(n.id, other.id);
                // Only the nation that received the offer can refuse it.
                if (o == null || !o.to().equals(n.id))
                    return Outcome.err("Aucune proposition à refuser.");
                v.removeOffer(o);
                CoalitionService.notifyLeaders(server, other, Msg.info(
                        Tr.f("%s refuse votre proposition (%s).", n.officialName(),
                                o.kind() == Vassals.Kind.FUSION ? Tr.f("fusion") : Tr.f("fantoche"))));
                return Outcome.ok("Proposition refusée.");
            }
            case "vas_accept" -> {
                Vassals.Offer o = v.offerBetween(n.id, other.id);
                if (o == null || !o.to().equals(n.id))
                    return Outcome.err("Aucune proposition à accepter.");
                Nation big = d.byId(o.big()), small = d.byId(o.small());
                // Both nations are looked up again because either may have been disbanded or
                // absorbed since the offer was made. The checks are re-run because relations, wars
                // or overlords can change during the seven days an offer stays open.
                String err = (big == null || small == null) ? "Cette proposition n'est plus valable."
                        : check(d, o.kind(), big, small);
                // The offer is removed even when the re-check fails, so an offer that can no
                // longer be honoured is not left pending until it expires.
                v.removeOffer(o);
                if (err != null) return Outcome.err(err);
                if (o.kind() == Vassals.Kind.FUSION) {
                    merge(server, d, big, small, now);
                    return Outcome.ok(Tr.f("Fusion conclue : %s rejoint %s.",
                            small.baseShortName(), big.officialName()));
                } else {
                    makePuppet(server, d, big, small, now);
                    return Outcome.ok(Tr.f("%s est désormais un fantoche de %s.",
                            small.officialName(), big.officialName()));
                }
            }
            case "vas_release" -> {
                // A nation that is not a puppet has no overlord, so the equality fails and the
                // release is refused.
                if (!n.id.equals(v.overlord(other.id)))
                    return Outcome.err("Cette nation n'est pas votre fantoche.");
                release(server, d, n, other);
                return Outcome.ok(Tr.f("%s est libre.", other.officialName()));
            }
            default -> { return Outcome.err("Action inconnue."); }
        }
    }

    /** Nom du fantoche, d'après son nom court, son pays et le pays de son suzerain. */
    static String puppetName(Nation puppet, Nation overlord) {
        return Demonyms.puppetName(puppet.baseShortName(), puppet.countryId, overlord.countryId);
    }

    /**
     * Peut-on faire de {@code small} le fantoche de {@code big} ?
     * {@code null} = OK, sinon le message d'erreur.
     */
    public static String puppetCheck(NationData d, Nation big, Nation small) {
        return check(d, Vassals.Kind.PUPPET, big, small);
    }

    /** Vérifie qu'une fusion ou une mise en fantoche est possible. {@code null} = OK. */
    static String check(NationData d, Vassals.Kind kind, Nation big, Nation small) {
        Diplomacy dip = d.diplomacy();
        Vassals v = dip.vassals();
        Diplomacy.Relation r = dip.relation(big.id, small.id);
        if (r == Diplomacy.Relation.GUERRE || r == Diplomacy.Relation.RIVAL
                || r == Diplomacy.Relation.HOSTILE)
            return "Impossible entre nations rivales ou en guerre : signez d'abord la paix.";
        if (v.overlord(big.id) != null)
            return Tr.f("%s est un fantoche : c'est son suzerain qui décide.", big.officialName());
        UUID so = v.overlord(small.id);
        // A nation already held by the larger nation may still be absorbed. Only a different
        // overlord blocks the deal.
        if (so != null && !so.equals(big.id))
            return Tr.f("%s est le fantoche d'une autre nation.", small.officialName());
        if (kind == Vassals.Kind.FUSION) {
            // La nation absorbée ne doit pas être en guerre.
            if (!Etats.estCharge())
                return "Grille des États non chargée : fusion impossible pour l'instant.";
            if (!dip.enemies(small.id).isEmpty())
                return Tr.f("%s est en guerre : signez d'abord la paix avant la fusion.", small.officialName());
            String hist = HistoricalLinks.fusionBlocked(big.countryId, small.countryId);
            if (hist != null) return hist;
            // Délai minimal d'existence avant de pouvoir être absorbée.
            long minAge = Config.get(Config.FUSION_MIN_AGE_DAYS) * 86_400_000L;
            long age = System.currentTimeMillis() - small.foundedAt;
            // A founding time of 0 or less, or a minimum age of 0, skips the age rule.
            if (minAge > 0 && small.foundedAt > 0 && age < minAge)
                return Tr.f("%s est trop récente pour être absorbée : fusion possible dans %s jour(s) "
                        + "(nation fondée depuis moins de %s jours).", small.officialName(),
                        (minAge - age + 86_399_999L) / 86_400_000L, minAge / 86_400_000L);
        }
        if (kind == Vassals.Kind.PUPPET) {
            // At this point any overlord must be the larger nation, because another overlord was
            // rejected above.
            if (so != null) return Tr.f("%s est déjà votre fantoche.", small.officialName());
            // Puppets cannot hold puppets of their own, so the hierarchy never goes deeper than
            // one level.
            if (!v.puppetsOf(small.id).isEmpty())
                return Tr.f("%s a elle-même des fantoches : libérez-les ou absorbez-les d'abord.",
                        small.officialName());
            if (!dip.enemies(small.id).isEmpty())
                return Tr.f("%s est en guerre : un fantoche ne peut pas naître en pleine guerre.",
                        small.officialName());
        }
        return null;
    }

    /** small devient fantoche de big. Ses membres et son gouvernement restent en place. */
    public static void makePuppet(MinecraftServer server, NationData d, Nation big, Nation small, long now) {
        Diplomacy dip = d.diplomacy();
        // On solde les comptes avant le changement de statut.
        Money.settle(big, now);
        Money.settle(small, now);
        // Le fantoche quitte sa coalition.
        Coalitions co = dip.coalitions();
        Coalitions.Coalition c = co.of(small.id);
        // The coalition name is read before leaving, for the broadcast.
        if (c != null) {
            String name = c.name;
            co.leave(small.id);
            server.getPlayerList().broadcastSystemMessage(Msg.info(
                    Tr.f("%s quitte la coalition « %s ».", small.officialName(), name)), false);
        }
        // The name is read before the status changes, because the official name changes once the
        // nation is a puppet.
        String before = small.officialName();
        // Il perd les garanties qu'il donnait (hors unions), puis son union personnelle.
        Guarantees gs = dip.guarantees();
        // Guarantees are iterated over a copy because entries are removed inside the loop. Union
        // guarantees are left to breakUnion below.
        for (Guarantees.Guarantee g : new ArrayList<>(gs.all()))
            if (g.guarantor().equals(small.id) && !g.union())
                gs.remove(g.guarantor(), g.protege());
        Guarantees.Union u = gs.unionOf(small.id);
        if (u != null)
            GuaranteeService.breakUnion(server, d, u,
                    Tr.f("L'union personnelle de %s prend fin : elle devient un fantoche.", before));
        // Ses propositions de garantie en cours tombent aussi.
        for (Guarantees.Proposal p : new ArrayList<>(gs.proposals()))
            if (p.from().equals(small.id) || p.to().equals(small.id)) gs.removeProposal(p);
        dip.vassals().setPuppet(small.id, big.id, now);
        dip.clearForPuppet(small.id, big.id);
        // Il entre dans les guerres en cours de son suzerain.
        for (UUID e : dip.enemies(big.id)) {
            Diplomacy.War w = dip.war(big.id, e);
            if (w != null) dip.joinWar(small.id, e, w);
        }
        d.syncVassals();
        d.setDirty();
        server.getPlayerList().broadcastSystemMessage(Msg.info(
                Tr.f("🏳 %s devient un fantoche de %s et s'appelle désormais « %s ».",
                        before, big.officialName(), small.officialName())), false);
    }

    /** Libération : le fantoche redevient indépendant. */
    public static void release(MinecraftServer server, NationData d, Nation overlord, Nation puppet) {
        long now = System.currentTimeMillis();
        // On solde les comptes avant la libération.
        Money.settle(overlord, now);
        Money.settle(puppet, now);
        // Read before the release, since the released nation returns to its earlier name.
        String before = puppet.officialName();
        d.diplomacy().vassals().release(puppet.id);
        d.syncVassals();
        d.setDirty();
        server.getPlayerList().broadcastSystemMessage(Msg.ok(
                Tr.f("%s rend son indépendance à %s, qui redevient « %s ».",
                        overlord.officialName(), before, puppet.officialName())), false);
    }

    /**
     * Absorption : big absorbe small. Tout passe — États, citoyens, trésor, machines, parcelles,
     * véhicules, garage, et les fantoches du petit. Le petit disparaît.
     */
    public static void merge(MinecraftServer server, NationData d, Nation big, Nation small, long now) {
        // Both names are read before the smaller nation is disbanded.
        String smallName = small.officialName();
        String via = small.baseShortName();

        // Le pays du petit devient une terre historique du gros.
        addCore(big, small.countryId, via);
        // Si ce pays est secondaire, ses États d'origine aussi :
        CountryDef sc = small.country();
        if (sc != null && sc.secondary()) {
            // Home states are stored under an "etat:" key, so they do not collide with country
            // ids.
            for (Etat e : NationData.homeEtats(sc)) addCore(big, "etat:" + e.nom(), via);
        }
        // …ainsi que ses terres historiques déjà acquises, ses droits de revendication et ses remises.
        for (String k : small.coreCountries) addCore(big, k, small.coreVia.getOrDefault(k, via));
        big.claimRights.addAll(small.claimRights);
        // When both nations hold a discount for the same key, the larger value is kept.
        small.claimDiscounts.forEach((k, val) -> big.claimDiscounts.merge(k, val, Math::max));

        // Les citoyens : membres, et gouvernement où il était.
        Set<UUID> gov = new HashSet<>(small.ministers);
        gov.add(small.leader);
        // A copy is iterated, so changes to membership made while adding members do not disturb
        // the loop.
        for (Map.Entry<UUID, String> m : new ArrayList<>(small.members.entrySet())) {
            d.addMember(big, m.getKey(), m.getValue());
            // Le chef et les ministres du petit deviennent ministres du gros.
            if (gov.contains(m.getKey())) d.setMinister(big, m.getKey(), true);
        }
        small.members.clear();
        small.ministers.clear();

        // L'économie : le trésor du petit, au-delà du montant de départ, passe au gros.
        boolean unset = Double.isNaN(small.treasury);
        // On solde les comptes avant le transfert.
        Money.settle(big, now);
        if (!unset) Money.settle(small, now);
        // Only the part of the treasury above the starting amount is transferred, and never a
        // negative sum. With a start of 1000, a treasury of 1500 gives the larger nation 500, and
        // a treasury of 800 gives it 0.
        big.treasury += (unset ? 0.0 : Math.max(0.0, small.treasury - Config.get(Config.MONEY_START)));
        // If both nations have a machine under the same key, the smaller nation's entry replaces
        // the larger one's.
        big.machines.putAll(small.machines);
        small.machines.clear();

        // Le matériel : ses parcelles, ses véhicules suivis, son garage.
        d.parcels().transfer(small.id, big.id);
        // Vehicles of the smaller nation are rebuilt under the larger nation's id, keeping the
        // entity and the price.
        d.vehicles.replaceAll((k, t) -> t.nation().equals(small.id)
                ? new FleetUpkeep.Tracked(big.id, t.entity(), t.price()) : t);
        d.garage.replaceAll(sv -> sv.reassign(small.id, big.id));

        // Ses fantoches passent au gros.
        Vassals v = d.diplomacy().vassals();
        for (UUID p : v.puppetsOf(small.id)) {
            v.setPuppet(p, big.id, now);
            d.diplomacy().clearForPuppet(p, big.id);
        }

        // Ses États passent au gros.
        List<Integer> states = new ArrayList<>(small.states);
        d.disband(small);
        for (int st : states) {
            if (!d.grantState(big, st))
                PaxTerritoires.LOGGER.warn("Fusion : État {} non transféré", st);
        }
        d.alias(small.id, big.id);
        d.markAbsorbed(small.countryId, now);
        d.syncVassals();
        d.setDirty();
        server.getPlayerList().broadcastSystemMessage(Msg.ok(
                Tr.f("🤝 Fusion : %s rejoint %s. Ses États, ses citoyens et son trésor passent à %s, "
                        + "et ses terres historiques deviennent nationales (via %s).",
                        smallName, big.officialName(), big.officialName(), via)), false);
    }

    /** Ajoute une terre historique au gros, sauf si c'est son propre pays ou s'il l'a déjà. */
    private static void addCore(Nation big, String key, String via) {
        if (key.equals(big.countryId) || big.coreCountries.contains(key)) return;
        big.coreCountries.add(key);
        big.coreVia.put(key, via);
    }

    // ----- tick -------------------------------------------------------------------------------

    public static void tick(MinecraftServer server, long now) {
        NationData d = NationData.get(server);
        // Vassal data is synced before the pass, so wars are joined from up-to-date puppet links.
        d.syncVassals();
        Diplomacy dip = d.diplomacy();
        Vassals v = dip.vassals();
        // Auto-guerre : le fantoche entre dans les guerres de son suzerain.
        for (Map.Entry<UUID, Vassals.Puppet> e : new ArrayList<>(v.all().entrySet())) {
            Nation p = d.byId(e.getKey());
            Nation o = d.byId(e.getValue().overlord());
            // Entries whose puppet or overlord no longer resolves are skipped, not removed.
            if (p == null || o == null) continue;
            for (UUID enemy : dip.enemies(o.id)) {
                Diplomacy.War w = dip.war(o.id, enemy);
                // A puppet never joins a war in which it is itself its overlord's enemy.
                if (w == null || enemy.equals(p.id)) continue;
                // Déjà en guerre contre cet ennemi : rien à faire.
                if (dip.war(p.id, enemy) != null) continue;
                dip.joinWar(p.id, enemy, w);
            }
        }
        // Les propositions expirent après 7 jours.
        for (Vassals.Offer o : new ArrayList<>(v.offers()))
            if (now - o.at() > 7 * 86_400_000L) v.removeOffer(o);
    }
}
