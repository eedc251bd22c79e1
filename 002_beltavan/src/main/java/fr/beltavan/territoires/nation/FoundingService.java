package fr.beltavan.territoires.nation;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.country.RegimeType;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.util.Tr;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Fondation d'une nation : choix du pays et du régime, État de départ sur la
 * carte, et téléportation à la capitale.
 */
public final class FoundingService {
    /**
     * Only static methods; not instantiable.
     */
    private FoundingService() {
    }

    /**
     * found() sets exactly one of nation and error.
     */
    public record Result(Nation nation, String error) {
    }

    /**
     * Fonde une nation jouée par {@code sp}. {@code regime} null choisit le
     * régime par défaut du pays s'il est fondable, sinon la démocratie, sinon la
     * monarchie ; un régime non fondable refuse.
     */
    public static Result found(ServerPlayer sp, String countryId, RegimeType regime, long now) {
        NationData d = NationData.get(sp.getServer());
        if (d.ofPlayer(sp.getUUID()) != null)
            return new Result(null, "Vous êtes déjà dans une nation.");
        CountryDef c = CountryRegistry.get(countryId);
        if (c == null) return new Result(null, "Pays inconnu.");
        if (d.byCountry(countryId) != null)
            return new Result(null, Tr.f("%s est déjà jouée.", c.name()));
        // Un pays absorbé par fusion ne peut être refondé qu'après le délai
        // configuré (0 = sans délai).
        long refound = Config.get(Config.FUSION_REFOUND_DAYS) * 86_400_000L;
        long absorbed = d.absorbedAt(countryId);
        // Remaining days are rounded up. Example: a 3-day delay absorbed 1.5 days ago gives
        // (259_200_000 − 129_600_000 + 86_399_999) / 86_400_000 = 2.
        if (refound > 0 && absorbed > 0 && now - absorbed < refound)
            return new Result(null, Tr.f(
                    "%s a été absorbée par une fusion : elle ne pourra être refondée que dans %s jour(s).",
                    c.name(), (refound - (now - absorbed) + 86_399_999) / 86_400_000));
        // The MONARCHIE fallback is not checked by canFound(), so the check below can still refuse
        // it.
        if (regime == null)
            regime = c.canFound(c.defaultRegime()) ? c.defaultRegime()
                    : c.canFound(RegimeType.DEMOCRATIE) ? RegimeType.DEMOCRATIE : RegimeType.MONARCHIE;
        if (!c.canFound(regime))
            return new Result(null, Tr.f(
                    "%s se fonde en république ou en monarchie : le communisme vient par le focus « Révolution », l'empire se proclame plus tard.", c.name()));
        // État de départ : la capitale du pays si elle est libre, sinon un autre
        // État libre.
        int start = startState(d, c);
        // A start of 0 still founds the nation. claimStart() then grants nothing, and the nation
        // starts with no State.
        if (start < 0)
            return new Result(null, Tr.f(
                    "Tous les États de %s sont occupés : fondation impossible.", c.name()));
        Nation n = d.create(countryId, regime == null ? c.defaultRegime() : regime, sp.getUUID(),
                sp.getGameProfile().getName(), now);
        claimStart(d, n, start);
        goToCapital(sp, n);
        return new Result(n, null);
    }

    /**
     * État de départ du pays {@code c} : {@code 0} si la carte des États n'est
     * pas chargée, ou si un pays principal sans État de capitale n'a aucun État
     * libre ; {@code >= 1} = id de l'État ; {@code -1} = tous les États occupés.
     * Un pays secondaire cherche parmi les États de sa nation d'origine
     * ({@link NationData#homeEtats}).
     */
    public static int startState(NationData d, CountryDef c) {
        if (!Etats.estCharge()) return 0;
        int cap = NationData.countryCapitalState(c);
        // Capitale du pays si elle est libre.
        if (cap != 0 && d.ownerOfState(cap) == null) return cap;
        // Sinon le premier État libre du pays (ou de la nation d'origine).
        List<Etat> list = c.secondary() ? NationData.homeEtats(c)
                : Etats.get().etatsDuPays(c.id());
        // The list order decides which free State is picked.
        for (Etat e : list) if (d.ownerOfState(e.id()) == null) return e.id();
        // Tout est pris : 0 pour un pays principal sans État de capitale,
        // -1 (fondation impossible) sinon.
        return cap == 0 && !c.secondary() ? 0 : -1;
    }

    /**
     * Accorde l'État {@code stateId} à {@code n} et en fait son État capitale.
     * Renvoie le nombre de chunks de la nation, ou 0 si rien n'a été accordé.
     */
    public static int claimStart(NationData d, Nation n, int stateId) {
        // When granting fails, the capital State is not set either.
        if (stateId <= 0 || !d.grantState(n, stateId)) return 0;
        d.setCapitalState(n, stateId);
        return n.claims.size();
    }

    /**
     * Point de retour à la capitale : le spawn de la nation s'il est toujours sur
     * son territoire, sinon la ville capitale de son État capitale, sinon le chunk
     * de capitale de la nation, sinon la capitale du pays d'origine ; null si
     * aucun n'existe.
     */
    public static BlockPos capitalPos(Nation n) {
        // The spawn counts only while its chunk (block coordinate >> 4) is still claimed.
        if (n.hasSpawn && n.claims.contains(ChunkPos.asLong(n.spawnX >> 4, n.spawnZ >> 4)))
            return new BlockPos(n.spawnX, n.spawnY, n.spawnZ);
        // Ville capitale de l'État capitale, si elle se trouve bien dans cet État.
        if (n.capitalState != 0 && Etats.estCharge()) {
            Etats g = Etats.get();
            Etat e = g.parId(n.capitalState);
            // The city is used only if its coordinates really fall inside the capital State.
            if (e != null && g.idTerre(e.capitaleX() >> 4, e.capitaleZ() >> 4) == n.capitalState)
                return new BlockPos(e.capitaleX(), 0, e.capitaleZ());
        }
        // Sinon le centre du chunk de capitale de la nation.
        if (n.hasCapital)
            return new BlockPos(ChunkPos.getX(n.capital) * 16 + 8, 0, ChunkPos.getZ(n.capital) * 16 + 8);
        // En dernier recours, la capitale du pays d'origine.
        CountryDef c = n.country();
        if (c != null && c.capital().defined())
            return new BlockPos(c.capital().x(), 0, c.capital().z());
        return null;
    }

    /** Une ville de la nation : nom d'affichage, clé et position. */
    public record Ville(String nom, String cle, BlockPos pos) {
    }

    /**
     * Clé normalisée d'un nom de ville : accents retirés (marques NFD),
     * minuscules, suites de caractères non alphanumériques remplacées par `_`,
     * sans `_` en début ni en fin.
     */
    public static String cle(String nom) {
        // NFD splits accented letters into base letter plus mark, and the marks are then stripped:
        // "Saint-Étienne" gives "saint_etienne". Locale.ROOT keeps lowercasing independent of the
        // server locale.
        String s = Normalizer.normalize(nom,
                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return s.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    /**
     * Villes de la nation {@code n} : les capitales de pays dont le chunk
     * appartient à {@code n}, dédupliquées et triées par {@link #cle}.
     */
    public static List<Ville> villes(MinecraftServer server, Nation n) {
        List<Ville> out = new ArrayList<>();
        NationData d = NationData.get(server);
        for (CountryDef c : CountryRegistry.all()) {
            CountryDef.Capital cap = c.capital();
            if (!cap.defined()) continue;
            Nation o = d.ownerAt(ChunkPos.asLong(cap.x() >> 4, cap.z() >> 4));
            if (o == null || !o.id.equals(n.id)) continue;
            String k = cle(cap.name());
            // Names with no a-z or 0-9 characters give an empty key and are skipped. With
            // duplicate keys, the first country in registry order wins.
            if (k.isEmpty() || out.stream().anyMatch(v -> v.cle().equals(k))) continue;
            out.add(new Ville(cap.name(), k, new BlockPos(cap.x(), 0, cap.z())));
        }
        out.sort(Comparator.comparing(Ville::cle));
        return out;
    }

    /**
     * Téléporte à la capitale selon la config. Renvoie vrai si téléporté — faux
     * si la téléportation est désactivée ou si la nation n'a aucun point de
     * capitale.
     */
    public static boolean goToCapital(ServerPlayer sp, Nation n) {
        if (!Config.get(Config.CAPITAL_TELEPORT)) return false;
        BlockPos p = capitalPos(n);
        if (p == null) return false;
        teleport(sp, p);
        return true;
    }

    /** Téléportation vers {@code p} dans l'Overworld ; y = 0 prend la hauteur du sol. */
    public static void teleport(ServerPlayer sp, BlockPos p) {
        ServerLevel ow = sp.getServer().overworld();
        // Without loading the chunk first, the heightmap may not hold the real ground height.
        ow.getChunk(p.getX() >> 4, p.getZ() >> 4); // charge le chunk avant de lire la hauteur
        // A y of exactly 0 is always replaced by the ground height, even for a spawn really stored
        // at y = 0.
        int y = p.getY() != 0 ? p.getY() : ow.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ());
        BlockPos at = new BlockPos(p.getX(), y, p.getZ());
        // The 0.5 offsets centre the player on the block. The player's facing is kept.
        sp.teleportTo(ow, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, sp.getYRot(), sp.getXRot());
    }
}
