package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Béton et béton armé.
 *
 *  - RÉSISTANCE EN POINTS : chaque explosion retire des points aux blocs de béton touchés ;
 *    les dégâts s'accumulent, une fissure les montre, et le bloc cède une fois ses points épuisés.
 *  - EFFET D'OMBRE : un bloc derrière du béton encore debout est épargné, et un joueur abrité
 *    par du béton (tête ET corps) n'encaisse qu'une fraction des dégâts d'explosion.
 *  - OUTIL : accroupi, main vide, un clic-droit affiche les points du bloc ; avec l'objet de
 *    réparation adapté, il en rend une partie.
 */
public final class Blindage {
    private Blindage() {}

    /** Béton simple. */
    public static final TagKey<Block> BETON = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "beton"));
    /** Béton armé. */
    public static final TagKey<Block> BETON_ARME = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "beton_arme"));
    /** Ce qui répare le béton simple… */
    public static final TagKey<Item> REPAR_BETON = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "reparation_beton"));
    /** …et le béton armé. */
    public static final TagKey<Item> REPAR_ARME = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "reparation_beton_arme"));

    /** Enregistre la sonde/réparation et l'effet d'abri. */
    public static void register(IEventBus bus) {
        bus.addListener(Blindage::onUse);
        // Abri : l'exposition est apprise à la détonation, puis appliquée quand l'événement
        // livre les dégâts, dans le même tick.
        bus.addListener(EventPriority.LOW, false, LivingIncomingDamageEvent.class, Blindage::onExplosionDamage);
        // LOW priority, so these run after NORMAL and HIGH listeners. false: cancelled events are
        // not received.
        bus.addListener(EventPriority.LOW, false, ExplosionEvent.Detonate.class, Blindage::onDetonate);
    }

    /** uuid → {dégâts de base, x, y, z du centre} — valable pour le seul tick {@code tickDecouvert}. */
    private static final Map<UUID, float[]> A_DECOUVERT = new HashMap<>();
    /**
     * -1 never equals a game time, so the map counts as stale until the first detonation.
     */
    private static long tickDecouvert = -1L;

    /** Détonation : on apprend qui est exposé, dans l'overworld seulement. */
    private static void onDetonate(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel sl) || sl.dimension() != Level.OVERWORLD) return;
        if (!Config.get(Config.BLINDAGE) || !Config.get(Config.BLINDAGE_ABRI)) return;
        Explosion ex = e.getExplosion();
        Vec3 c = ex.center();
        float diam = ex.radius() * 2f;
        // The map only ever holds the current tick. The first detonation of a new tick empties it,
        // and later ones in the same tick add to it or overwrite it per player.
        if (tickDecouvert != sl.getGameTime()) { A_DECOUVERT.clear(); tickDecouvert = sl.getGameTime(); }
        for (Entity ent : e.getAffectedEntities()) {
            if (!(ent instanceof ServerPlayer sp)) continue;
            // Au-delà du diamètre, le joueur n'est pas retenu.
            double d = Math.sqrt(sp.distanceToSqr(c)) / diam;
            if (d > 1.0) continue;
            // This is vanilla's explosion damage shape with no exposure factor, i.e. the damage
            // the player would take in the open. Example: radius 4 (diam 8), player 4 away: d=0.5,
            // i=0.5, m=0.375, so 0.375*7*8+1 = 22.
            double i = 1.0 - d, m = (i * i + i) / 2.0;
            A_DECOUVERT.put(sp.getUUID(), new float[]{(float) (m * 7.0 * diam + 1.0),
                    (float) c.x, (float) c.y, (float) c.z});
        }
    }

    /** Joueur frappé par une explosion : s'il est abrité par du béton (tête et corps),
     *  les dégâts sont réduits selon {@code BLINDAGE_ABRI_DEGATS}. */
    private static void onExplosionDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || !(sp.level() instanceof ServerLevel sl)) return;
        if (!Config.get(Config.BLINDAGE) || !Config.get(Config.BLINDAGE_ABRI)) return;
        if (sl.dimension() != Level.OVERWORLD) return;
        DamageSource src = e.getSource();
        if (!src.is(DamageTypeTags.IS_EXPLOSION)) return;
        // Source du souffle : sa position, ou à défaut l'entité directe (jamais le joueur lui-même) ;
        // sans source connue, on ne protège rien.
        Vec3 from = src.getSourcePosition();
        if (from == null && src.getDirectEntity() != null && src.getDirectEntity() != sp)
            from = src.getDirectEntity().position();
        if (from == null) return;
        // Abrité seulement si la tête ET le corps sont couverts.
        Vec3 eye = sp.getEyePosition();
        // The body point is 0.9 above the feet. Both rays must cross concrete.
        if (!abriteVers(sl, from, eye) || !abriteVers(sl, from, sp.position().add(0d, 0.9d, 0d))) return;
        float base = e.getAmount();
        // Si la détonation de ce tick a mesuré l'exposition du joueur à ce même centre,
        // on part de ces dégâts-là.
        float[] o = tickDecouvert == sl.getGameTime() ? A_DECOUVERT.get(sp.getUUID()) : null;
        // The stored centre must lie within 2 blocks (4 = 2²) of this source. Otherwise the entry
        // belongs to another explosion and the incoming amount is kept.
        if (o != null && from.distanceToSqr(o[1], o[2], o[3]) < 4d) base = o[0];
        // Example: base 22 with a fraction of 0.25 gives 5.5.
        e.setAmount((float) (base * Config.get(Config.BLINDAGE_ABRI_DEGATS)));
    }

    /** Entre {@code a} et {@code b}, le trajet traverse-t-il un bloc de béton ? */
    static boolean abriteVers(ServerLevel sl, Vec3 a, Vec3 b) {
        double len = b.distanceTo(a);
        if (len < 1.2d) return false;               // trop près : pas d'abri
        Vec3 dir = b.subtract(a).scale(1d / len);
        BlockPos last = null;
        BlockPos cible = BlockPos.containing(b);
        // Samples every 0.4 from 0.5 past the source to 0.3 short of the target. Consecutive
        // samples in the same cell are checked once.
        for (double t = 0.5d; t < len - 0.3d; t += 0.4d) {
            BlockPos q = BlockPos.containing(a.add(dir.scale(t)));
            if (q.equals(last) || q.equals(cible)) continue;   // la case cible ne vous ABRITE pas
            last = q;
            if (pointsDe(sl.getBlockState(q)) > 0) return true;
        }
        return false;
    }

    /** Accroupi, main principale, sur un bloc de béton : sonde ou réparation. */
    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getLevel() instanceof ServerLevel sl) || !(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!Config.get(Config.BLINDAGE)) return;
        if (!sp.isShiftKeyDown() || e.getHand() != InteractionHand.MAIN_HAND) return;
        BlockPos p = e.getPos();
        BlockState s = sl.getBlockState(p);
        int pv = pointsDe(s);
        if (pv <= 0) return;
        ItemStack stack = e.getItemStack();
        boolean arme = s.is(BETON_ARME);
        long[] d = DEGATS.get(p.asLong());
        // Clamped at 0 in case the configured points were lowered below the damage recorded.
        int reste = d == null ? pv : (int) Math.max(0, pv - d[0]);
        String nom = arme ? "Béton armé" : "Béton";
        // Sonde : main vide, on lit les points, rien ne change.
        if (stack.isEmpty()) {
            sp.displayClientMessage(Tr.c(Tr.f("%s : %s / %s points", nom, reste, pv)), true);
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Réparation : l'objet adapté réduit les dégâts, mais seulement après le délai
        // suivant le dernier tir.
        if (!stack.is(arme ? REPAR_ARME : REPAR_BETON) || d == null) return;
        // Cancelled before the checks, so a refused repair still does not use the item.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (!ProtectionEvents.canAct(sp, sl, p)) {
            sp.displayClientMessage(Tr.c("Vous ne pouvez pas réparer ici.")
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        long now = System.currentTimeMillis();
        long mc = ModeCombat.restant(sp.getUUID(), now);
        if (mc > 0 && !sp.getAbilities().instabuild) {
            sp.displayClientMessage(Tr.c(Tr.f("⚔ Mode combat : construction impossible encore %s s", mc))
                    .withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // Example: last hit at T with a 30 s delay, repair is allowed from T+30000 ms.
        long attente = d[1] + Config.get(Config.BLINDAGE_REPAR_DELAI) * 1000L - now;
        if (attente > 0) {
            // Rounded up so that 1 ms left shows 1 s, never 0.
            sp.displayClientMessage(Tr.c(Tr.f("Sous le feu : réparation possible dans %s s.",
                    (attente + 999L) / 1000L)).withStyle(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // Creative players keep the item.
        if (!sp.getAbilities().instabuild) stack.shrink(1);
        d[0] = Math.max(0, d[0] - Config.get(Config.BLINDAGE_REPAR_POINTS));
        reste = (int) (pv - d[0]);
        if (d[0] <= 0) {
            DEGATS.remove(p.asLong());
            sl.destroyBlockProgress(fissureId(p), p, -1);
        } else sl.destroyBlockProgress(fissureId(p), p, (int) Math.min(9, d[0] * 10 / pv));
        sl.playSound(null, p, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1f, 0.8f);
        sp.displayClientMessage(Tr.c(Tr.f("%s réparé : %s / %s points", nom, reste, pv))
                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
    }

    /** pos → {points perdus, dernier tir (ms)} — en mémoire : un redémarrage remet tout à zéro. */
    private static final Map<Long, long[]> DEGATS = new HashMap<>();
    private static long lastSweep;

    /** Points de résistance du bloc ({@code 0} : pas du béton). */
    public static int pointsDe(BlockState s) {
        if (s.is(BETON_ARME)) return Config.get(Config.BLINDAGE_PV_ARME);
        if (s.is(BETON)) return Config.get(Config.BLINDAGE_PV_BETON);
        return 0;
    }

    /** Points qu'un impact du rayon {@code radius}, à {@code dist} du centre, inflige (≥ 1). */
    public static int coup(float radius, double dist) {
        // The 0.5 floor keeps the divisor off zero.
        double par = Math.max(0.5, Config.get(Config.BLINDAGE_RAYON_PAR_POINT));
        // Example: radius 4, dist 1.5, 1 per point: ceil(2.5) = 3. A block beyond the radius still
        // loses 1.
        return Math.max(1, (int) Math.ceil((radius - dist) / par));
    }

    /** Filtre les blocs d'une explosion : chaque bloc de béton perd des points et ne reste
     *  dans la liste (donc n'est détruit) qu'une fois ses points épuisés ; les blocs à l'ombre
     *  d'un béton encore debout sont retirés (cf. {@link #abrite}). */
    public static void appliquer(ServerLevel sl, Explosion ex, Collection<BlockPos> blocks) {
        if (!Config.get(Config.BLINDAGE) || blocks.isEmpty()) return;
        // Les blindages ne vivent qu'en OVERWORLD.
        if (sl.dimension() != Level.OVERWORLD) return;
        long now = System.currentTimeMillis();
        oublier(now);
        Vec3 c = ex.center();
        float radius = ex.radius();
        // Nearest first: by the time a farther block is tested for shadow, every nearer concrete
        // broken by this explosion is already in casses.
        List<BlockPos> tri = new ArrayList<>(blocks);
        tri.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(c)));
        Set<BlockPos> casses = new HashSet<>();
        Set<BlockPos> retires = new HashSet<>();
        boolean ombre = Config.get(Config.BLINDAGE_ABRI);
        // Sans aucun béton dans la liste, rien à faire : on évite les calculs d'ombre.
        boolean contientBeton = false;
        for (BlockPos t : tri) {
            if (pointsDe(sl.getBlockState(t)) > 0) { contientBeton = true; break; }
        }
        if (!contientBeton) return;
        for (BlockPos p : tri) {
            // Ombre d'abord, du plus proche au plus loin : un bloc derrière un béton
            // encore debout est épargné.
            if (ombre && abrite(sl, c, p, casses)) { retires.add(p); continue; }
            BlockState s = sl.getBlockState(p);
            int pv = pointsDe(s);
            if (pv <= 0) continue;
            // L'accumulation traverse les tirs.
            long key = p.asLong();
            // d[1] is the time of the latest hit. The repair delay and the sweep both read it.
            long[] d = DEGATS.computeIfAbsent(key, k -> new long[2]);
            d[0] += coup(radius, Math.sqrt(p.distToCenterSqr(c)));
            d[1] = now;
            if (d[0] >= pv) {
                // Démoli : le bloc reste dans la liste (il cède) et perd sa fissure.
                DEGATS.remove(key);
                casses.add(p);
                sl.destroyBlockProgress(fissureId(p), p, -1);
            } else {
                retires.add(p);
                sl.destroyBlockProgress(fissureId(p), p, (int) Math.min(9, d[0] * 10 / pv));
            }
        }
        // This edits the caller's collection in place, so it must be mutable. Removing a position
        // is what keeps the block standing.
        if (!retires.isEmpty()) blocks.removeIf(retires::contains);
    }

    /** Le trajet du centre vers {@code cible} croise-t-il un béton encore debout ce tick ?
     *  La case cible ne compte pas. */
    static boolean abrite(ServerLevel sl, Vec3 c, BlockPos cible, Set<BlockPos> casses) {
        Vec3 t = cible.getCenter();
        double len = t.distanceTo(c);
        if (len < 1.5d) return false;
        Vec3 dir = t.subtract(c).scale(1d / len);
        BlockPos last = null;
        // Steps of 0.5, stopping 0.6 before the target's centre.
        for (double s = 0.5d; s < len - 0.6d; s += 0.5d) {
            BlockPos q = BlockPos.containing(c.add(dir.scale(s)));
            if (q.equals(last) || q.equals(cible)) continue;
            last = q;
            // A concrete broken earlier in this explosion is still in the world but casts no
            // shadow.
            if (casses.contains(q)) continue;
            if (pointsDe(sl.getBlockState(q)) > 0) return true;
        }
        return false;
    }

    private static int fissureId(BlockPos p) {
        // Identifiant propre à la position, pour la fissure affichée.
        return 0x5A000000 ^ p.hashCode();
    }

    /** Au plus une fois par minute, oublie les blocs non touchés depuis
     *  {@code BLINDAGE_REPARATION_MIN} min : ils retrouvent tous leurs points. */
    private static void oublier(long now) {
        // lastSweep starts at 0, so the first call sweeps. It runs only from appliquer, so entries
        // linger until the next explosion here.
        if (now - lastSweep < 60_000L) return;
        lastSweep = now;
        // Example: 10 min is 600000 ms.
        long w = Config.get(Config.BLINDAGE_REPARATION_MIN) * 60_000L;
        DEGATS.values().removeIf(d -> now - d[1] > w);
    }

    static void reset() { DEGATS.clear(); }
}
