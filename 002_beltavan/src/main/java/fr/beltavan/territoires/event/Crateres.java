package fr.beltavan.territoires.event;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Crateres brides : reduit les blocs detruits par les explosions, sans toucher aux degats aux joueurs ni vehicules.
 *  Le sol (pierre, sable, terre, graviers, minerais) ne saute qu'au coeur de l'impact ;
 *  les batiments (verre, murs, bois, charpente) restent destructibles jusqu'au bord du cratere. */
@EventBusSubscriber(modid = "paxterritoires")
public final class Crateres {
    private Crateres() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxCrateres");
    private static final boolean DEBUG = Boolean.getBoolean("paxcrateres.debug");

    /** Config (paxguerre-crateres.toml). */
    static volatile boolean actif = true;
    static volatile double rayonCratere = 0.5;   // part du rayon d'explosion ou les blocs partent (moitie = deux fois plus petit)
    static volatile int blocsMax = 80;            // plafond de blocs detruits par explosion (0 = pas de limite)
    static volatile boolean solResistant = true;  // le sol ne part qu'au coeur de l'impact
    static volatile double coeurSol = 0.5;        // part du rayon du crater ou le sol peut etre detruit
    /** Armes legeres SBW (rayon {@code <=} seuil) : PAS de separation sol/mur — mais SEULEMENT les blocs fragiles
     *  (verre, portes, trappes, bois, laine, plantes, panneaux). Un obus ne detruit ni pierre, ni terre, ni
     *  minerai : on grignote ce qui est leger, ca ne fait pas un cratere. La TNT et les creepers ne passent pas
     *  par ce chemin. 0 = desactive. */
    static volatile double rayonArmeLegere = 6.0;

    /** Tags communs (verre, minerais, graviers, sables). */
    private static final TagKey<Block> GLASS = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:glass_blocks"));
    private static final TagKey<Block> GLASS_PANES = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:glass_panes"));
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:ores"));
    private static final TagKey<Block> GRAVEL = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:gravels"));
    private static final TagKey<Block> SANDS = TagKey.create(Registries.BLOCK, ResourceLocation.parse("c:sands"));

    @SubscribeEvent
    static void onServerStarting(ServerStartingEvent e) {
        charger();
    }

    static void charger() {
        Path p = FMLPaths.CONFIGDIR.get().resolve("paxguerre-crateres.toml");
        // sync() makes load and save happen immediately. Insertion order keeps the keys in the
        // file in the order the def calls add them.
        try (CommentedFileConfig c = CommentedFileConfig.builder(p).sync().preserveInsertionOrder().build()) {
            c.load();
            def(c, "actif", true, " Cratères bridés (Pax Imperia) : réduit les blocs détruits par les explosions, pas les dégâts aux joueurs ni aux véhicules.");
            def(c, "rayonCratere", 0.5, " Part du rayon de l'explosion où les blocs sont détruits (0.5 = un cratère deux fois plus petit, 1.0 = vanilla).");
            def(c, "blocsMax", 80, " Nombre maximum de blocs détruits par explosion (0 = pas de limite). Les plus proches du centre sont gardés.");
            def(c, "solResistant", true, " Le sol (pierre, terre, sable, roche, minerais) ne part qu'au cœur de l'impact ; les bâtiments restent destructibles.");
            def(c, "coeurSol", 0.5, " Part du rayon du cratère où le sol peut être détruit (0.5 = la moitié centrale).");
            def(c, "rayonArmeLegere", 6.0, " Armes Superb Warfare de rayon inférieur ou égal (grenades, RPG, obus de canon léger) : seulement les blocs légers (verre, portes, bois, laine, plantes). La TNT et les creepers ne sont pas concernés. 0 = désactivé.");
            // Saving before reading writes any missing default and every comment back to the file.
            // It also guarantees that each c.get below finds its key.
            c.save();
            // A value of the wrong type throws here and is caught below. Fields assigned before
            // the failing key keep their new values; the others keep their previous ones.
            actif = c.get("actif");
            // Clamped to 0.05..1.0, so the crater can shrink but never exceed the vanilla radius.
            rayonCratere = clamp(((Number) c.get("rayonCratere")).doubleValue(), 0.05, 1.0);
            blocsMax = Math.max(0, ((Number) c.get("blocsMax")).intValue());
            solResistant = c.get("solResistant");
            coeurSol = clamp(((Number) c.get("coeurSol")).doubleValue(), 0.0, 1.0);
            rayonArmeLegere = Math.max(0.0, ((Number) c.get("rayonArmeLegere")).doubleValue());
            LOG.info("Cratères bridés : actif={} rayonCratere={} blocsMax={} solResistant={} coeurSol={} rayonArmeLegere={}",
                    actif, rayonCratere, blocsMax, solResistant, coeurSol, rayonArmeLegere);
        } catch (RuntimeException ex) {
            LOG.warn("paxguerre-crateres.toml illisible, valeurs par défaut utilisées : {}", ex.toString());
        }
    }

    /**
     * An existing value is never overwritten, but the comment is rewritten on every load.
     */
    private static void def(CommentedFileConfig c, String k, Object v, String comment) {
        if (!c.contains(k)) c.set(k, v);
        c.setComment(k, comment);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    static void onDetonate(ExplosionEvent.Detonate e) {
        // Filtering runs only on the server. A failure inside the filter is only logged at debug
        // level, and the explosion then proceeds with whatever list it has.
        if (!actif || !(e.getLevel() instanceof ServerLevel)) return;
        try {
            filtrer(e.getLevel(), e.getExplosion(), e.getAffectedBlocks());
        } catch (RuntimeException ex) {
            LOG.debug("Cratères : filtre ignoré ({})", ex.toString());
        }
    }

    /* Plafond PARTAGE entre les vagues SBW d'UNE meme explosion : sans compteur, chaque vague repartirait de
     * blocsMax. On memorise donc, par objet Explosion (reference faible), le nombre de blocs deja detruits. */
    private static final Map<Explosion, int[]> DEJA = Collections.synchronizedMap(new WeakHashMap<>());
    /** Champ {@code level} d'Explosion, resolu une fois par reflexion. */
    private static Field levelField;

    /**
     * Resolved lazily and cached. Two threads may both resolve it, and each stores an equivalent
     * Field.
     */
    private static Level niveau(Explosion ex) throws ReflectiveOperationException {
        if (levelField == null) {
            Field f = Explosion.class.getDeclaredField("level");
            f.setAccessible(true);
            levelField = f;
        }
        return (Level) levelField.get(ex);
    }

    /** Filtre des explosions Superb Warfare. Travaille sur une copie et renvoie la liste filtree ;
     *  blocsMax est PARTAGE entre les vagues d'une meme explosion ({@link #DEJA}) ; armes legeres
     *  (rayon {@code <=} seuil) : seulement le leger (verre, portes, bois → {@link #blocLeger}).
     *  {@code blocs} est renvoye tel quel si le filtre est inactif, vide ou hors serveur. */
    public static Collection<? extends BlockPos> filtrerSbw(Explosion ex, Collection<? extends BlockPos> blocs) {
        // In these cases the caller's collection is returned untouched, so nothing is copied.
        if (!actif || blocs == null || blocs.isEmpty()) return blocs;
        Level lv;
        try {
            lv = niveau(ex);
        } catch (ReflectiveOperationException | ClassCastException e) {
            /* Champ introuvable : ne rien casser, exploser sans filtre. */
            return blocs;
        }
        if (!(lv instanceof ServerLevel)) return blocs;
        // Works on a copy, so the collection passed in is never modified.
        List<BlockPos> l = new ArrayList<>(blocs);
        // One counter per Explosion object, shared by all its waves.
        int[] n = DEJA.computeIfAbsent(ex, k -> new int[1]);   // n[0] = blocs deja detruits par CETTE explosion
        int avant = l.size();
        filtrerSansPlafond(lv, ex, l, true);
        if (blocsMax > 0) {
            // Example: blocsMax 80 and 70 already destroyed by earlier waves gives 10 left. Once
            // 80 is reached, this is 0 and every later wave is emptied.
            int reste = Math.max(0, blocsMax - n[0]);
            if (l.size() > reste) {
                Vec3 c = ex.center();
                // Sorting by squared distance keeps the blocks nearest the centre when the list is
                // trimmed.
                l.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(c)));
                l.subList(reste, l.size()).clear();
            }
        }
        // Only blocks actually kept count towards the shared cap.
        n[0] += l.size();
        if (DEBUG) LOG.info("PAXCRAT sbw rayon={} vague {} -> {} (total {})", ex.radius(), avant, l.size(), n[0]);
        return l;
    }

    /** Explosions passant par l'evenement Detonate : cratere borne, puis plafond {@code blocsMax}
     *  par detonation (les blocs les plus proches du centre sont gardes). */
    static void filtrer(Level lv, Explosion ex, List<BlockPos> blocs) {
        if (blocs == null || blocs.isEmpty()) return;
        int avant = blocs.size();
        filtrerSansPlafond(lv, ex, blocs, false);
        // The Detonate path has no shared counter: the cap applies to each detonation on its own.
        if (blocsMax > 0 && blocs.size() > blocsMax) {
            Vec3 c = ex.center();
            blocs.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(c)));
            // Edits the event's list in place, which is what decides the destroyed blocks.
            blocs.subList(blocsMax, blocs.size()).clear();
        }
        if (DEBUG) LOG.info("PAXCRAT explosion {} rayon={} leger={} blocs {} -> {}",
                ex.getClass().getSimpleName(), ex.radius(), false, avant, blocs.size());
    }

    static void filtrerSansPlafond(Level lv, Explosion ex, List<BlockPos> blocs, boolean sbw) {
        Vec3 c = ex.center();
        float r = ex.radius();
        // The light-weapon rule is only taken on the SBW path, never from Detonate.
        boolean leger = sbw && rayonArmeLegere > 0 && r <= rayonArmeLegere;
        // Example: r = 8 with rayonCratere 0.5 gives rmax 4 and rsol 2. For r = 2, 1.0 is raised
        // to the 1.5 floor, and rsol becomes max(1.0, 0.75) = 1.0.
        double rmax = Math.max(1.5, r * rayonCratere);
        double rsol = Math.max(1.0, rmax * coeurSol);
        double rmax2 = rmax * rmax;
        double rsol2 = rsol * rsol;
        // Returning true removes the position from the list, so that block is spared.
        blocs.removeIf(pos -> {
            BlockState st = lv.getBlockState(pos);
            /* Arme legere : pas de separation sol/mur, mais seulement le fragile saute.
             * Sinon : bornage par rayon, sol resistant au-dela du coeur. */
            if (leger) return !blocLeger(st);
            double d2 = pos.distToCenterSqr(c);
            if (d2 > rmax2) return true;
            // Non-soil blocks inside rmax always go. Soil goes only within rsol when solResistant
            // is set.
            return solResistant && sol(st) && d2 > rsol2;
        });
    }

    static boolean sol(BlockState st) {
        return st.is(BlockTags.BASE_STONE_OVERWORLD) || st.is(BlockTags.BASE_STONE_NETHER)
                || st.is(BlockTags.DIRT) || st.is(BlockTags.SAND) || st.is(SANDS) || st.is(GRAVEL)
                || st.is(ORES) || st.is(BlockTags.STONE_ORE_REPLACEABLES) || st.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES);
    }

    /** Bloc qu'une ARME LEGERE peut grignoter : verre, portes, trappes, bois, laine, plantes, panneaux…
     *  Le sol n'en fait jamais partie ; hors de ces tags, seul un bloc de faible resistance aux
     *  explosions ({@code <= 1}) saute. */
    static boolean blocLeger(BlockState st) {
        // Checked first, so a low-resistance soil block never counts as light.
        if (sol(st)) return false;
        return st.is(GLASS) || st.is(GLASS_PANES) || st.is(BlockTags.IMPERMEABLE)
                || st.is(BlockTags.DOORS) || st.is(BlockTags.TRAPDOORS) || st.is(BlockTags.PLANKS)
                || st.is(BlockTags.LOGS) || st.is(BlockTags.WOODEN_FENCES) || st.is(BlockTags.FENCE_GATES)
                || st.is(BlockTags.WOODEN_SLABS) || st.is(BlockTags.WOODEN_STAIRS) || st.is(BlockTags.WOOL)
                || st.is(BlockTags.WOOL_CARPETS) || st.is(BlockTags.LEAVES) || st.is(BlockTags.BEDS)
                || st.is(BlockTags.FLOWERS) || st.is(BlockTags.REPLACEABLE) || st.is(BlockTags.SIGNS)
                || st.is(BlockTags.BANNERS) || st.is(BlockTags.CANDLES)
                /* Le reste, sans liste : selon la resistance aux explosions. */
                || st.getBlock().getExplosionResistance() <= 1.0f;
    }
}
