/*
 * Enforces breeding caps on Overworld animals, using a persistent registry that maps each animal's
 * UUID to its last chunk, entity type, kind and breeder. Join, leave and periodic-scan handlers
 * keep the registry current. Refused events are cancelled: breeding, thrown eggs and spawn-egg,
 * dispenser or bucket spawns. Per-nation and per-breeder counts are rebuilt from the registry at
 * most every 40 game ticks. A separate handler filters natural wild-animal spawns unless the
 * paxopti mod is loaded. Report, census and reset methods read or rebuild the same registry for
 * commands.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownEgg;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

/**
 * Encadrement de l'élevage : plafonds par chunk, par nation (animaux et chevaux à part)
 * et par joueur en zone libre, suivis par un registre persistant
 * UUID→(chunk, type, kind, éleveur), et limitation des apparitions naturelles
 * d'animaux sauvages. Les comptes sont mis en cache ~2 s.
 */
public final class Breeding {
    private Breeding() {}

    /**
     * Kind codes are stored as a byte in each entry and in the saved NBT, so changing their values
     * would reclassify animals that are already saved.
     */
    static final byte FARM = 0, EQUINE = 1, PET = 2; // pet = animal apprivoisé (ignoré)
    /**
     * This persistent-data key holds the breeding player's UUID on the animal itself; only animals
     * carrying it count toward any cap.
     */
    static final String BREEDER = "paxEleveur";

    /**
     * The chunk is a packed ChunkPos long, and seen is the wall-clock millisecond time of the last
     * observation.
     */
    record Entry(long chunk, String type, byte kind, UUID breeder, long seen) {
        /** Même enregistrement, vu il y a moins d'un jour : évite de resalir le SavedData. */
        boolean sameAs(Entry o) {
            // Because seen is excluded from equality but time-checked, a stationary animal
            // rewrites its entry at most once a day. Example: seen 100,000,000 against old
            // 50,000,000 gives a gap of 50,000,000, under 86,400,000, so it counts as the same. A
            // null old entry always counts as different.
            return o != null && chunk == o.chunk && type.equals(o.type) && kind == o.kind
                    && Objects.equals(breeder, o.breeder) && seen - o.seen < 86_400_000L;
        }
    }

    /** Un animal non revu depuis plus de 30 jours sort du registre. */
    static final long EXPIRE_MS = 30L * 24 * 3600 * 1000;

    /**
     * The single instance lives in the Overworld data storage and is shared by every handler.
     * Callers that mutate the animals map must call setDirty themselves, or the change is not
     * written.
     */
    public static final class Registry extends SavedData {
        /** uuid -> dernier enregistrement connu. */
        final Map<UUID, Entry> animals = new HashMap<>();

        /**
         * Creates an empty registry, or loads the saved one, on first access and returns the same
         * cached object afterwards.
         */
        static Registry get(MinecraftServer s) {
            return s.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Registry::new, Registry::load), "paxterritoires_animaux");
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) {
            // Each animal becomes one compound; the breeder key is written only when present,
            // which load mirrors with hasUUID.
            ListTag l = new ListTag();
            for (Map.Entry<UUID, Entry> en : animals.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("u", en.getKey());
                t.putLong("c", en.getValue().chunk());
                t.putString("t", en.getValue().type());
                t.putByte("k", en.getValue().kind());
                if (en.getValue().breeder() != null) t.putUUID("b", en.getValue().breeder());
                t.putLong("s", en.getValue().seen());
                l.add(t);
            }
            tag.put("animaux", l);
            return tag;
        }

        static Registry load(CompoundTag tag, HolderLookup.Provider p) {
            Registry r = new Registry();
            // 10 is the NBT compound tag id, so non-compound elements are not read.
            ListTag l = tag.getList("animaux", 10);
            for (int i = 0; i < l.size(); i++) {
                CompoundTag t = l.getCompound(i);
                // Entries saved without a timestamp are treated as seen now, so they get a full 30
                // days before expiry instead of being purged at once.
                long seen = t.contains("s") ? t.getLong("s") : System.currentTimeMillis();
                // Interning the type string lets the many entries of one species share a single
                // String instance.
                r.animals.put(t.getUUID("u"), new Entry(t.getLong("c"), t.getString("t").intern(),
                        t.getByte("k"), t.hasUUID("b") ? t.getUUID("b") : null, seen));
            }
            return r;
        }
    }

    public static void register(net.neoforged.bus.api.IEventBus bus) {
        bus.addListener(Breeding::onJoin);
        bus.addListener(Breeding::onLeave);
        bus.addListener(Breeding::onBaby);
        bus.addListener(Breeding::onEgg);
        bus.addListener(Breeding::onFinalize);
        bus.addListener(Breeding::onPosition);
        bus.addListener(Breeding::onTick);
        // Migration unique : abaisse le plafond d'élevage par nation de 150 à 100,
        // seulement s'il vaut encore exactement 150.
        bus.addListener((net.neoforged.neoforge.event.server.ServerStartedEvent e) -> {
            // Detection is only logged here; the spawn filter itself checks the same cached flag.
            if (paxOpti()) { PaxTerritoires.LOGGER.info("Pax Territoires : Pax Opti détecté, il gère les apparitions des animaux sauvages (animauxSauvagesPct et animauxSauvagesMaxZone ignorés)."); }
            NationData d = NationData.get(e.getServer());
            // The breed042 flag in NationData makes the migration run once per world, whether or
            // not the value was changed.
            if (d.breed042) return;
            d.breed042 = true;
            d.setDirty();
            // A cap already set by hand to anything other than 150 is left untouched.
            if (Config.BREED_MAX_NATION.get() == 150) {
                Config.BREED_MAX_NATION.set(100);
                Config.BREED_MAX_NATION.save();
                PaxTerritoires.LOGGER.info("Pax Territoires : plafond d'élevage par nation passé de 150 à 100 (elevageMaxNation).");
            }
        });
    }

    /**
     * Horses, donkeys and mules count as equines even when tamed, because they are tested before
     * the tame check; any other tamed animal is a pet.
     */
    static byte kind(Animal a) {
        if (a instanceof net.minecraft.world.entity.animal.horse.Horse
                || a instanceof net.minecraft.world.entity.animal.horse.Donkey
                || a instanceof net.minecraft.world.entity.animal.horse.Mule) return EQUINE;
        if (a instanceof net.minecraft.world.entity.TamableAnimal t && t.isTame()) return PET;
        return FARM;
    }

    /**
     * Gives the registry id as a string, for example "minecraft:cow", interned like the loaded
     * entries.
     */
    static String type(net.minecraft.world.entity.Entity e) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType()).toString().intern();
    }

    /**
     * Builds a fresh entry from the animal's current state and writes it only when it differs from
     * the stored one, so repeated scans do not dirty the save needlessly.
     */
    private static void track(Registry r, Animal a) {
        Entry old = r.animals.get(a.getUUID());
        CompoundTag pd = a.getPersistentData();
        Entry now = new Entry(a.chunkPosition().toLong(), type(a), kind(a),
                pd.hasUUID(BREEDER) ? pd.getUUID(BREEDER) : null, System.currentTimeMillis());
        if (!now.sameAs(old)) {
            r.animals.put(a.getUUID(), now);
            r.setDirty();
        }
    }

    private static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Only the Overworld is tracked; animals in other dimensions never enter the registry.
        if (!(e.getLevel() instanceof ServerLevel lvl) || lvl.dimension() != Level.OVERWORLD) return;
        if (!(e.getEntity() instanceof Animal a)) return;
        // Œuf lancé juste avant : attribuer les poussins au joueur.
        if (!e.loadedFromDisk() && eggOwner != null && a.isBaby() && a instanceof Chicken
                && lvl.getGameTime() == eggTick
                && a.position().distanceToSqr(eggPos) < 16
                && !a.getPersistentData().hasUUID(BREEDER)) {
            a.getPersistentData().putUUID(BREEDER, eggOwner);
        }
        // Tout animal qui a un éleveur reçoit le drapeau de protection.
        if (a.getPersistentData().hasUUID(BREEDER) && !a.getPersistentData().getBoolean("pax_protege")) {
            a.getPersistentData().putBoolean("pax_protege", true);
        }
        // Runs for every Overworld animal, loaded or new, so the chunk and seen time are refreshed
        // on each load.
        track(Registry.get(lvl.getServer()), a);
    }

    private static void onLeave(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel lvl) || lvl.dimension() != Level.OVERWORLD) return;
        if (!(e.getEntity() instanceof Animal a)) return;
        // The reason is null while the entity has not been removed.
        net.minecraft.world.entity.Entity.RemovalReason why = a.getRemovalReason();
        // Retiré pour de bon ou parti dans une autre dimension ; un simple
        // déchargement ne retire rien du registre.
        if ((why != null && why.shouldDestroy())
                || why == net.minecraft.world.entity.Entity.RemovalReason.CHANGED_DIMENSION) {
            Registry r = Registry.get(lvl.getServer());
            // Unloaded animals keep their entries, so they still count toward caps while their
            // chunk is not loaded.
            if (r.animals.remove(a.getUUID()) != null) r.setDirty();
        }
    }

    /**
     * Server-wide tick counter shared by the 30-second scan and the hourly purge.
     */
    private static int ticks;
    /** Scan des animaux de l'Overworld toutes les 600 ticks (30 s), purge des entrées expirées chaque heure. */
    private static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        if (++ticks % 600 != 0) return;
        ServerLevel lvl = e.getServer().overworld();
        Registry r = Registry.get(e.getServer());
        for (net.minecraft.world.entity.Entity en : lvl.getAllEntities()) {
            // Only loaded, living animals are refreshed; entries for unloaded ones age until
            // expiry or reload.
            if (en instanceof Animal a && a.isAlive()) track(r, a);
        }
        // At 20 ticks per second, 72,000 ticks is one hour; it is a multiple of 600, so the purge
        // always runs right after a scan.
        if (ticks % 72_000 == 0) { // toutes les 60 min
            long limit = System.currentTimeMillis() - EXPIRE_MS;
            if (r.animals.values().removeIf(x -> x.seen() < limit)) r.setDirty();
        }
    }

    // ---- comptes (cache ~2 s) ----
    private static Map<UUID, int[]> nationCounts = Map.of(); // [elevage, equin]
    private static Map<UUID, Integer> freeCounts = Map.of();
    /**
     * Long.MIN_VALUE marks the cache as stale; invalidate restores it.
     */
    private static long countsAt = Long.MIN_VALUE;

    private static void refresh(MinecraftServer s) {
        long now = s.overworld().getGameTime();
        // The cache stays valid for 40 game ticks (about 2 s). A negative difference, where game
        // time went backwards, forces a recount. Example: countsAt 1000, now 1039 reuses the
        // cache; now 1040 recounts.
        if (countsAt != Long.MIN_VALUE && now - countsAt >= 0 && now - countsAt < 40) return;
        countsAt = now;
        NationData d = NationData.get(s);
        Map<UUID, int[]> nc = new HashMap<>();
        Map<UUID, Integer> fc = new HashMap<>();
        for (Entry x : Registry.get(s).animals.values()) {
            // Pets and animals without a breeder are skipped, so wild animals never count against
            // any cap.
            if (x.kind() == PET || x.breeder() == null) continue;
            Nation o = d.ownerAt(x.chunk());
            // The cap is charged to the nation owning the animal's last known chunk, whoever bred
            // it; outside nations it is charged to the breeder.
            if (o == null) fc.merge(x.breeder(), 1, Integer::sum);
            else nc.computeIfAbsent(o.id, k -> new int[2])[x.kind() == EQUINE ? 1 : 0]++;
        }
        nationCounts = nc;
        freeCounts = fc;
    }
    static void invalidate() { countsAt = Long.MIN_VALUE; }

    /** [animaux élevés, chevaux/âne/mule] de la nation, d'après le registre. */
    public static int[] count(MinecraftServer s, Nation n) {
        refresh(s);
        int[] c = nationCounts.get(n.id);
        // A clone is returned so callers cannot change the cached counts.
        return c == null ? new int[] {0, 0} : c.clone();
    }

    /** Animaux élevés par le joueur hors territoire national, d'après le registre. */
    public static int freeCount(MinecraftServer s, UUID player) {
        refresh(s);
        return freeCounts.getOrDefault(player, 0);
    }

    // ---- décisions ----
    /**
     * Message si la naissance est interdite, null sinon. Plafond par chunk
     * (anti-entassement) puis plafond par nation ; en zone libre, plafond
     * individuel du joueur. Jamais de refus pour un animal apprivoisé.
     */
    static String full(ServerLevel lvl, BlockPos pos, byte kind, UUID player) {
        // Animals outside the Overworld and pets are never refused.
        if (lvl.dimension() != Level.OVERWORLD || kind == PET) return null;
        int perChunk = Config.get(Config.BREED_MAX_CHUNK);
        if (perChunk > 0) {
            ChunkPos cp = new ChunkPos(pos);
            // The box spans the chunk's 16 x 16 columns over the full build height, so animals at
            // any altitude count.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                    cp.getMinBlockX(), lvl.getMinBuildHeight(), cp.getMinBlockZ(),
                    cp.getMaxBlockX() + 1, lvl.getMaxBuildHeight(), cp.getMaxBlockZ() + 1);
            int inChunk = 0;
            for (Animal a : lvl.getEntitiesOfClass(Animal.class, box)) {
                // Wild animals count here as well as bred ones; only pets are excluded. Example:
                // with a cap of 20 and 20 non-pet animals in the chunk, the birth is refused.
                if (kind(a) != PET) inChunk++;
            }
            if (inChunk >= perChunk)
                return Tr.f("Enclos trop serré : %s animaux au plus par chunk (16 × 16 blocs). Répartissez vos animaux dans plusieurs enclos.", perChunk);
        }
        NationData d = NationData.get(lvl.getServer());
        Nation n = d.ownerAt(new ChunkPos(pos));
        // Inside a nation only the cap for the newborn's kind applies; the player's free-zone
        // count is not consulted.
        if (n != null) {
            int[] c = count(lvl.getServer(), n);
            if (kind == EQUINE) {
                int max = Config.get(Config.BREED_MAX_HORSES);
                // A cap of 0 or less disables the check.
                return max > 0 && c[1] >= max ? Tr.f("Plafond de chevaux atteint : %s chevaux, ânes et mulets au plus pour %s.", max, n.officialName()) : null;
            }
            int max = Config.get(Config.BREED_MAX_NATION);
            return max > 0 && c[0] >= max ? Tr.f("Plafond d'élevage atteint : %s animaux au plus pour %s (chevaux à part).", max, n.officialName()) : null;
        }
        int max = Config.get(Config.BREED_MAX_WILD);
        // Without a known player, for example for spawn eggs, no free-zone cap applies.
        if (player != null && max > 0)
            return freeCount(lvl.getServer(), player) >= max
                    ? Tr.f("Plafond atteint : %s animaux au plus par joueur en zone libre (hors nations). Rejoignez une nation ou abattez-en.", max) : null;
        return null;
    }

    private static void onBaby(net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent e) {
        if (!(e.getParentA() instanceof Animal a) || !(a.level() instanceof ServerLevel lvl)) return;
        Player p = e.getCausedByPlayer();
        // The cap is chosen from parent A's kind and position, since the child may not yet be
        // placed.
        String why = full(lvl, a.blockPosition(), kind(a), p == null ? null : p.getUUID());
        if (why == null) {
            // Only births caused by a player get a breeder, so only they are counted later.
            if (p != null && e.getChild() != null) e.getChild().getPersistentData().putUUID(BREEDER, p.getUUID());
            // The child enters the registry only in onJoin; invalidating forces the next check to
            // rebuild counts rather than reuse a cached figure from before this birth.
            invalidate();
            return;
        }
        e.setCanceled(true);
        // The refusal reason is shown in the action bar rather than in chat.
        if (p != null) p.displayClientMessage(Tr.c(why), true);
    }

    // Dernier œuf accepté : lanceur, tick et position de l'impact, pour attribuer
    // les poussins qui en naissent (voir onJoin).
    private static UUID eggOwner;
    /**
     * Only the latest accepted egg is remembered, so an earlier egg on the same tick loses its
     * claim to later chicks.
     */
    private static long eggTick;
    private static Vec3 eggPos;

    private static void onEgg(net.neoforged.neoforge.event.entity.ProjectileImpactEvent e) {
        if (!(e.getProjectile() instanceof ThrownEgg egg) || !(egg.level() instanceof ServerLevel lvl)) return;
        java.util.UUID owner = egg.getOwner() instanceof Player p ? p.getUUID() : null;
        // A thrown egg is checked as a farm animal at the impact point, before any chick exists.
        if (full(lvl, egg.blockPosition(), (byte) FARM, owner) == null) {
            // Accepté : on mémorise le lanceur, le tick et la position de l'impact.
            eggOwner = owner;
            eggTick = lvl.getGameTime();
            eggPos = egg.position();
            return;
        }
        e.setCanceled(true);
        // The egg is removed as well as its impact cancelled, so it cannot hatch.
        egg.discard();
    }

    /**
     * Only spawns a player can trigger are checked; natural and structure spawns pass through here
     * untouched.
     */
    private static void onFinalize(net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent e) {
        if (!(e.getEntity() instanceof Animal a) || !(e.getLevel() instanceof ServerLevel lvl)) return;
        net.minecraft.world.entity.MobSpawnType t = e.getSpawnType();
        if (t != net.minecraft.world.entity.MobSpawnType.SPAWN_EGG
                && t != net.minecraft.world.entity.MobSpawnType.DISPENSER
                && t != net.minecraft.world.entity.MobSpawnType.BUCKET) return;
        // No player is passed, so only the chunk and nation caps can refuse these spawns.
        if (full(lvl, net.minecraft.core.BlockPos.containing(e.getX(), e.getY(), e.getZ()), kind(a), null) != null)
            e.setSpawnCancelled(true);
    }

    /** Si Pax Opti est installé, il gère seul les apparitions naturelles des animaux
     *  sauvages : Pax Territoires n'applique alors aucun de ses filtres d'apparition. */
    private static Boolean paxOpti;
    static boolean paxOpti() {
        // Resolved once and cached; the mod list does not change while the server runs.
        if (paxOpti == null) paxOpti = net.neoforged.fml.ModList.get().isLoaded("paxopti");
        return paxOpti;
    }

    private static void onPosition(net.neoforged.neoforge.event.entity.living.MobSpawnEvent.PositionCheck e) {
        if (paxOpti()) return;
        if (!(e.getEntity() instanceof Animal a)) return;
        MobSpawnType t = e.getSpawnType();
        // Chunk-generation spawns skip the chunk and area caps and face only the percentage roll
        // below.
        if (t != MobSpawnType.NATURAL && t != MobSpawnType.CHUNK_GENERATION) return;
        if (t == MobSpawnType.NATURAL && e.getLevel() instanceof ServerLevel lvl) {
            BlockPos pos = a.blockPosition();
            int perChunk = Config.get(Config.BREED_MAX_CHUNK);
            if (perChunk > 0) {
                ChunkPos cp = new ChunkPos(pos);
                net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                        cp.getMinBlockX(), lvl.getMinBuildHeight(), cp.getMinBlockZ(),
                        cp.getMaxBlockX() + 1, lvl.getMaxBuildHeight(), cp.getMaxBlockZ() + 1);
                // Same chunk cap as for breeding, counting every non-pet animal in the full-height
                // chunk column.
                if (lvl.getEntitiesOfClass(Animal.class, box, x -> kind(x) != PET).size() >= perChunk) {
                    e.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                    return;
                }
            }
            int max = Config.get(Config.WILD_MAX_AREA);
            if (max > 0) {
                int sim = lvl.getServer().getPlayerList().getSimulationDistance();
                // The radius follows the simulation distance in chunks, at least 2, and uses 8
                // when unset. Example: simulation distance 10 gives 160 blocks horizontally, with
                // 64 blocks above and below.
                int r = (sim <= 0 ? 8 : Math.max(2, sim)) * 16;
                NationData d = NationData.get(lvl.getServer());
                int wild = 0;
                for (Animal x : lvl.getEntitiesOfClass(Animal.class,
                        new net.minecraft.world.phys.AABB(pos).inflate(r, 64, r))) {
                    // Only truly wild animals count: no pets, none with a breeder, none standing
                    // in a nation's chunk.
                    if (kind(x) == PET || x.getPersistentData().hasUUID(BREEDER)
                            || d.ownerAt(x.chunkPosition()) != null) continue;
                    // The loop stops as soon as the cap is reached, since further counting cannot
                    // change the result.
                    if (++wild >= max) break;
                }
                if (wild >= max) {
                    e.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                    return;
                }
            }
        }
        int pct = Config.get(Config.WILD_SPAWN_PCT);
        // The roll draws 0 to 99; values at or above pct fail. Example: pct 30 lets about 30 % of
        // spawns through, and 100 or more lets all through.
        if (pct < 100 && ThreadLocalRandom.current().nextInt(100) >= pct) {
            e.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    /**
     * The figures come from the cached registry counts, so they may be up to 40 ticks old.
     */
    public static Component report(MinecraftServer s, Nation n) {
        int[] c = count(s, n);
        return Msg.info(Tr.f(
                "Élevage de %s : %s / %s animaux · %s / %s chevaux, ânes et mulets (animaux nés de vos soins sur votre territoire ; animaux sauvages et apprivoisés non comptés).",
                n.officialName(), c[0], Config.get(Config.BREED_MAX_NATION), c[1], Config.get(Config.BREED_MAX_HORSES)));
    }

    public static Component reportPlayer(MinecraftServer s, UUID player) {
        // The player's figure counts only animals in non-nation chunks that this player bred.
        return Msg.info(Tr.f(
                "Vos animaux en zone libre : %s / %s (animaux nés de vos soins, hors nations ; %s au plus par chunk).",
                freeCount(s, player), Config.get(Config.BREED_MAX_WILD), Config.get(Config.BREED_MAX_CHUNK)));
    }

    /** Recensement du registre : total, animaux hors nations et les 8 types les plus nombreux. */
    public static Component census(MinecraftServer s) {
        Registry r = Registry.get(s);
        NationData d = NationData.get(s);
        Map<String, Integer> by = new HashMap<>();
        int wild = 0;
        for (Entry x : r.animals.values()) {
            by.merge(x.type(), 1, Integer::sum);
            // Entries whose last chunk no nation owns are reported as outside the nations.
            if (d.ownerAt(x.chunk()) == null) wild++;
        }
        StringBuilder sb = new StringBuilder();
        by.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(8)
                .forEach(en -> sb.append(sb.isEmpty() ? "" : " · ")
                        .append(en.getKey().replace("minecraft:", "")).append(' ').append(en.getValue()));
        return Msg.info(Tr.f("Animaux recensés : %s (dont %s hors des nations). %s",
                r.animals.size(), wild, sb.toString()));
    }

    /** Admin : rebâtit le registre depuis les animaux chargés de l'Overworld. */
    public static int reset(MinecraftServer s) {
        Registry r = Registry.get(s);
        // Entries for animals that are not loaded are lost; they come back only when those animals
        // are loaded again.
        r.animals.clear();
        for (net.minecraft.world.entity.Entity en : s.overworld().getAllEntities()) {
            if (en instanceof Animal a && a.isAlive()) track(r, a);
        }
        // The registry is marked dirty even if track changed nothing, so the clear is also saved.
        r.setDirty();
        return r.animals.size();
    }
}
