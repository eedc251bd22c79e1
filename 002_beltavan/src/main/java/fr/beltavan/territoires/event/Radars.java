package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.ShooterPayload;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class Radars {
    private Radars() {}
    public record Entry(UUID nation, String type, String where) {}
    public static final class Registry extends SavedData { final Map<String, Entry> radars = new LinkedHashMap<>();
        /**
         * The registry is stored once in the overworld's data storage and covers all dimensions.
         * Block keys therefore carry the dimension.
         */
        static Registry get(MinecraftServer s) { return s.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(Registry::new, Registry::load), "paxterritoires_radars"); }
        /**
         * The LinkedHashMap keeps insertion order, and the list preserves it through save and
         * load, so reports list radars in registration order.
         */
        @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) { ListTag l = new ListTag(); radars.forEach((k, e) -> { CompoundTag t = new CompoundTag(); t.putString("k", k); t.putUUID("n", e.nation()); t.putString("t", e.type()); t.putString("w", e.where()); l.add(t); }); tag.put("radars", l); return tag; }
        /**
         * Type 10 is the NBT compound tag; list elements of any other type are not read.
         */
        static Registry load(CompoundTag tag, HolderLookup.Provider p) { Registry r = new Registry(); ListTag l = tag.getList("radars", 10); for (int i = 0; i < l.size(); i++) { CompoundTag t = l.getCompound(i); r.radars.put(t.getString("k"), new Entry(t.getUUID("n"), t.getString("t"), t.getString("w"))); } return r; }
    }

    public static void register(IEventBus bus) {
        // Place and interact run at LOW, and break at LOWEST, so that handlers at higher priority
        // can cancel first. Place and break then skip events that are already canceled.
        bus.addListener(EventPriority.LOW, Radars::onPlace);
        bus.addListener(EventPriority.LOWEST, Radars::onBreak);
        bus.addListener(EventPriority.LOW, Radars::onInteract);
        bus.addListener(EventPriority.LOW, Radars::onInteractAt);
        bus.addListener(Radars::onLeave);
        bus.addListener(Radars::onExplosion);
        bus.addListener(Radars::onArtillerie);
        // The static counter advances once per server tick. Validation runs every 600 ticks, which
        // is 30 s at 20 ticks per second. Refusal expiry is measured against this same counter.
        bus.addListener((ServerTickEvent.Post e) -> { if (++ticks % 600 == 0) valider(e.getServer()); });
    }

    private static long ticks;

    /** Durée (en ticks, ~5 s) pendant laquelle un refus n'est pas ré-évalué. */
    private static final long REFUS_TICKS = 100;
    /** Clés de radars (blocs ou entités) refusées récemment, avec le tick d'expiration du refus. */
    private static final Map<String, Long> REFUS = new HashMap<>();
    public static boolean fumoScan;

    /**
     * Matching is exact against registry ids of the form "namespace:path".
     */
    static boolean blocRadar(String id) { return Config.strings(Config.RADAR_BLOCKS).contains(id); }
    static boolean mobileRadar(String id) { return Config.strings(Config.RADAR_MOBILES).contains(id); }
    static String blocKey(ServerLevel l, BlockPos p) { return "b:" + l.dimension().location() + ":" + p.getX() + "," + p.getY() + "," + p.getZ(); }

    /** Radars enregistrés d'une nation (blocs et entités confondus). */
    public static List<Map.Entry<String, Entry>> of(MinecraftServer s, UUID nation) {
        List<Map.Entry<String, Entry>> out = new ArrayList<>();
        for (Map.Entry<String, Entry> en : Registry.get(s).radars.entrySet())
            if (en.getValue().nation().equals(nation)) out.add(en);
        return out;
    }

    /** Élague les radars fixes dont le bloc a disparu (chunks chargés uniquement) et les refus expirés —
     *  appelé toutes les 30 s et avant l'affichage (/nation radars). */
    public static void valider(MinecraftServer s) {
        Registry r = Registry.get(s);
        boolean changed = r.radars.entrySet().removeIf(en -> {
            if (!en.getKey().startsWith("b:")) return false; // entités : tenues à jour par les événements
            // The key has the form "b:namespace:path:x,y,z", so it splits into exactly four parts.
            // For example "b:minecraft:overworld:10,64,-5" gives "b", "minecraft", "overworld" and
            // "10,64,-5".
            String[] part = en.getKey().split(":");           // b : ns : path : x,y,z
            // Keys that do not parse, or whose dimension no longer exists, are dropped.
            if (part.length < 4) return true;
            ServerLevel l = s.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(part[1] + ":" + part[2])));
            String[] xyz = part[3].split(",");
            if (l == null || xyz.length != 3) return true;
            BlockPos p = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            // Reading the state here could require the chunk, so entries in unloaded chunks are
            // kept until they can be checked.
            if (!l.isLoaded(p)) return false; // chunk déchargé : ne pas juger
            return !blocRadar(BuiltInRegistries.BLOCK.getKey(l.getBlockState(p).getBlock()).toString());
        });
        if (changed) r.setDirty();
        // Élague aussi les refus périmés.
        REFUS.values().removeIf(t -> t < ticks);
    }

    /** Un bloc radar pris dans une explosion est retiré du registre dès l'événement. */
    private static void onExplosion(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        Registry r = null;
        for (BlockPos p : e.getAffectedBlocks()) {
            if (!blocRadar(BuiltInRegistries.BLOCK.getKey(l.getBlockState(p).getBlock()).toString())) continue;
            if (r == null) r = Registry.get(l.getServer());
            if (r.radars.remove(blocKey(l, p)) != null) r.setDirty();
        }
    }

    /** Ce refus a-t-il été rendu récemment (cooldown encore actif) ? Pure consultation, aucun effet de bord. */
    private static boolean refuse(String key) { Long t = REFUS.get(key); return t != null && t > ticks; }

    /** Autorise (et enregistre) un bloc soumis au quota radar. {@code ownerPlayer} = joueur propriétaire
     *  connu : sa nation a priorité, sinon la nation qui possède le chunk. Sans nation ou quota plein → refusé. */
    public static boolean fixeAutorise(Level level, BlockPos pos, UUID ownerPlayer) {
        // A maximum of zero or less disables the quota. The position is allowed without being
        // registered.
        if (!(level instanceof ServerLevel l) || max() <= 0) return true;
        String key = blocKey(l, pos);
        Registry r = Registry.get(l.getServer());
        // An existing entry is accepted whichever nation holds it.
        if (r.radars.containsKey(key)) return true;
        if (refuse(key)) return false; // déjà tenté et refusé récemment
        NationData d = NationData.get(l.getServer());
        Nation n = ownerPlayer != null ? d.ofPlayer(ownerPlayer) : null;
        if (n == null) n = d.ownerAt(ChunkPos.asLong(pos));
        // A refusal is cached for REFUS_TICKS of the static counter, so repeated calls from the
        // same position do not recompute the nation lookup and count.
        if (n == null || full(l.getServer(), n.id)) { REFUS.put(key, ticks + REFUS_TICKS); return false; }
        r.radars.put(key, new Entry(n.id, BuiltInRegistries.BLOCK.getKey(l.getBlockState(pos).getBlock()).toString(),
                pos.getX() + " " + pos.getY() + " " + pos.getZ()));
        r.setDirty();
        return true;
    }

    /** Autorise (et enregistre) une entité mobile soumise au quota radar : déjà enregistrée pour la même
     *  nation (ou sans propriétaire) → OK ; sinon l'ancienne entrée est libérée et la nation propriétaire
     *  doit avoir une place libre. */
    public static boolean mobileAutorise(Entity v) {
        if (!(v.level() instanceof ServerLevel l) || max() <= 0) return true;
        // Entity keys use the UUID, which stays the same across reloads, unlike the numeric entity
        // id.
        String key = "e:" + v.getUUID();
        Registry r = Registry.get(l.getServer());
        UUID owner = VehicleAccess.owner(NationData.get(l.getServer()), v);
        Entry cur = r.radars.get(key);
        // If the owner cannot be resolved, the existing entry is kept as it is.
        if (cur != null && (owner == null || cur.nation().equals(owner))) return true;
        if (refuse(key)) return false; // déjà tenté et refusé récemment
        // The previous nation's entry is removed before the quota check. If the new owner is then
        // refused, the entity ends up unregistered.
        if (cur != null) { r.radars.remove(key); r.setDirty(); } // autre nation : libère d'abord
        if (owner == null || full(l.getServer(), owner)) { REFUS.put(key, ticks + REFUS_TICKS); return false; }
        r.radars.put(key, new Entry(owner, BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString(),
                v.blockPosition().getX() + " " + v.blockPosition().getY() + " " + v.blockPosition().getZ()));
        r.setDirty();
        return true;
    }

    static int max() { return Config.get(Config.RADAR_MAX); }
    /**
     * The registry is full once the count reaches the maximum. With a maximum of 3, a nation with
     * 3 entries is full. Each call scans the whole registry.
     */
    static boolean full(MinecraftServer s, UUID nation) { int m = max(); return m > 0 && of(s, nation).size() >= m; }
    private static String nom(String id) { return switch (id) { case "superbwarfare:fumo_25" -> "FuMO25"; case "ultimaratio:mamba_radar" -> "ARABEL"; case "ultimaratio:gf300" -> "GF300"; case "ultimaratio:samp_t_ng" -> "SAMP/T NG"; default -> id; }; }
    private static Component plein(MinecraftServer s, UUID nation) {
        Nation n = NationData.get(s).byId(nation);
        return Msg.error(Tr.f("%s a déjà %s radars (maximum). Démontez ou détruisez-en un d'abord (/nation radars).",
                n == null ? "?" : n.officialName(), max()));
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Only player placements are counted; blocks placed by other entities are never registered
        // here.
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel l) || !(e.getEntity() instanceof ServerPlayer sp)) return;
        String id = BuiltInRegistries.BLOCK.getKey(e.getPlacedBlock().getBlock()).toString();
        if (!blocRadar(id)) return;
        Nation n = NationData.get(l.getServer()).ofPlayer(sp.getUUID());
        if (n == null) {
            if (sp.isCreative()) return; // créatif : ni quota ni blocage
            e.setCanceled(true);
            sp.sendSystemMessage(Msg.error("Il faut une nation pour installer un radar."));
            return;
        }
        // Creative players skip the quota but are still registered, so a nation's count can exceed
        // the maximum.
        if (!sp.isCreative() && full(l.getServer(), n.id)) { e.setCanceled(true); sp.sendSystemMessage(plein(l.getServer(), n.id)); return; }
        Registry r = Registry.get(l.getServer());
        BlockPos p = e.getPos();
        r.radars.put(blocKey(l, p), new Entry(n.id, id, p.getX() + " " + p.getY() + " " + p.getZ()));
        r.setDirty();
    }

    private static void onBreak(BlockEvent.BreakEvent e) {
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel l)) return;
        Registry r = Registry.get(l.getServer());
        if (r.radars.remove(blocKey(l, e.getPos())) != null) r.setDirty();
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract e) { if (check(e.getEntity(), e.getTarget())) e.setCanceled(true); }
    private static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific e) { if (check(e.getEntity(), e.getTarget())) e.setCanceled(true); }

    /** Clic droit sur une entité radar : l'enregistre pour la nation propriétaire (ou, à défaut, celle du
     *  joueur) en appliquant le quota. Renvoie true si l'interaction doit être bloquée. */
    private static boolean check(Player player, Entity v) {
        // Returning false lets the interaction proceed unchanged.
        if (!(player instanceof ServerPlayer sp) || player.level().isClientSide()) return false;
        // Creative players neither trigger registration nor are blocked.
        if (sp.isCreative()) return false; // créatif : ni quota ni blocage
        if (!mobileRadar(BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString())) return false;
        MinecraftServer s = sp.getServer();
        NationData d = NationData.get(s);
        UUID nation = VehicleAccess.owner(d, v);
        if (nation == null) {
            Nation mine = d.ofPlayer(sp.getUUID());
            if (mine == null) { sp.sendSystemMessage(Msg.error("Il faut une nation pour utiliser un radar.")); return true; }
            nation = mine.id; // à défaut : la nation du joueur
        }
        Registry r = Registry.get(s);
        String key = "e:" + v.getUUID();
        Entry cur = r.radars.get(key);
        String where = v.blockPosition().getX() + " " + v.blockPosition().getY() + " " + v.blockPosition().getZ();
        if (cur != null && cur.nation().equals(nation)) { // déjà enregistré pour cette nation
            // An entry for the same nation only has its stored position refreshed.
            if (!cur.where().equals(where)) r.radars.put(key, new Entry(nation, BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString(), where)); // position suit la mobilité
            return false;
        }
        // An entry held by another nation is freed first. If the player's nation is full, the
        // entity stays unregistered and the click is blocked.
        if (cur != null) { r.radars.remove(key); r.setDirty(); }
        if (full(s, nation)) { sp.sendSystemMessage(plein(s, nation)); return true; }
        r.radars.put(key, new Entry(nation, BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()).toString(), where));
        r.setDirty();
        return false;
    }

    private static void onLeave(EntityLeaveLevelEvent e) {
        if (e.getLevel().isClientSide() || !(e.getLevel() instanceof ServerLevel l)) return;
        var why = e.getEntity().getRemovalReason();
        // Only removals that destroy the entity, such as being killed or discarded, free its slot.
        if (why == null || !why.shouldDestroy()) return; // déchargement ou changement de dimension : le radar reste enregistré
        if (!mobileRadar(BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()).toString())) return;
        Registry r = Registry.get(l.getServer());
        if (r.radars.remove("e:" + e.getEntity().getUUID()) != null) r.setDirty();
    }

    /** Tableau de bord radars d'une nation (/nation radars), après élagage des radars périmés. */
    public static Component report(MinecraftServer s, Nation n) {
        valider(s);
        List<Map.Entry<String, Entry>> list = of(s, n.id);
        int m = max();
        MutableComponent c = Component.empty().append(Msg.info(Tr.f("Radars de %s : %s / %s",
                n.officialName(), list.size(), m > 0 ? m : "∞")));
        for (Map.Entry<String, Entry> en : list)
            c.append(Component.literal("\n  ")).append(Tr.c(Tr.f("%s (%s) : %s",
                    nom(en.getValue().type()), en.getKey().startsWith("b:") ? "fixe" : "mobile", en.getValue().where())));
        return c;
    }

    /** Retire tous les radars enregistrés d'une nation ; le monde n'est pas touché. Renvoie le nombre retiré. */
    public static int clear(MinecraftServer s, Nation n) {
        Registry r = Registry.get(s);
        int before = r.radars.size();
        // Only registry entries are removed; placed blocks and entities remain in the world.
        r.radars.values().removeIf(e -> e.nation().equals(n.id));
        r.setDirty();
        return before - r.radars.size();
    }

    /** Entité réellement en vol : ni au sol, ni dans l'eau, véhicule porteur lui aussi en vol (récursif),
     *  et au moins 4 blocs au-dessus du terrain. */
    public static boolean enVol(Entity e) {
        if (e.onGround() || e.isInWater()) return false;
        // The check recurses up the vehicle chain, so every carrier up to the root must also be
        // airborne.
        if (e.isPassenger() && e.getVehicle() != null && !enVol(e.getVehicle())) return false;
        // The heightmap gives the first free Y above the top motion-blocking block. For example,
        // with ground at 70, Y = 74 counts as in flight and Y = 73.9 does not.
        int sol = e.level().getHeight(Heightmap.Types.MOTION_BLOCKING, e.getBlockX(), e.getBlockZ());
        return e.getY() - sol >= 4;
    }

    /** Vrai uniquement pour du matériel volant : un joueur compte par le véhicule qu'il pilote, jamais
     *  sa personne ; les autres entités vivantes ne comptent pas. */
    public static boolean aerien(Entity e) {
        if (e instanceof Player p) {
            Entity v = p.getRootVehicle();
            // A player on foot is their own root vehicle, and a living mount does not count, so
            // both give false.
            return v != p && !(v instanceof LivingEntity) && enVol(v);
        }
        if (e instanceof LivingEntity) return false;
        return enVol(e);
    }

    /** Tireurs récents (véhicule racine du tireur) avec le tick serveur jusqu'auquel ils restent signalés. */
    private static final Map<Entity, Long> TIREURS = new WeakHashMap<>();

    static void onArtillerie(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !Config.get(Config.RADAR_ARTILLERY)) return;
        if (!(e.getEntity() instanceof Projectile p)) return;
        Entity tireur = p.getOwner();
        if (tireur == null) return;
        tireur = tireur.getRootVehicle();
        // Shooters that are removed, or in a different level from the projectile, are not marked.
        if (tireur.isRemoved() || tireur.level() != p.level()) return;
        boolean artillerie = Config.strings(Config.RADAR_ARTILLERY_PROJECTILES)
                .contains(BuiltInRegistries.ENTITY_TYPE.getKey(p.getType()).toString());
        // A projectile counts if its type is listed as artillery, or if ship shots are enabled and
        // the shooter is naval.
        if (!artillerie && !(Config.get(Config.RADAR_SHIP_SHOTS) && navire(tireur))) return;
        // Reaching the bound wipes every shooter mark at once, including ones still in their
        // window.
        if (TIREURS.size() > 512) TIREURS.clear(); // borne dure
        long now = p.level().getServer().getTickCount();
        Long avant = TIREURS.get(tireur);
        // This local shadows the static tick counter. Expiry here is measured in server tick
        // counts, not in the counter used for refusals.
        int ticks = Config.get(Config.RADAR_ARTILLERY_SECONDS) * 20;
        TIREURS.put(tireur, now + ticks);
        // avant is the previous shot's time plus the window, so avant - ticks is when that shot
        // happened, assuming the configured window has not changed. A packet goes out only when
        // that earlier shot is at least 20 ticks old. For example, with a window of 200 and a shot
        // at 1000 (avant = 1200), a new shot at 1015 sends nothing and one at 1020 sends. The map
        // is refreshed on every shot, so shots less than 20 ticks apart keep postponing the
        // packet.
        if (avant == null || avant - ticks + 20 <= now) { // au plus un envoi par seconde et par tireur
            if (p.level() instanceof ServerLevel sl)
                PacketDistributor.sendToPlayersInDimension(sl,
                        new ShooterPayload(tireur.getId(), ticks));
        }
    }

    /** Cette entité (ou son véhicule racine) a-t-elle tiré récemment ? */
    public static boolean tireurRecent(Entity e) {
        // getServer is null on the client, where no marks exist.
        if (TIREURS.isEmpty() || e == null || e.getServer() == null) return false;
        long now = e.getServer().getTickCount();
        // Marks are keyed by root vehicle, so both the entity itself and its root are looked up.
        Long a = TIREURS.get(e), b = TIREURS.get(e.getRootVehicle());
        return (a != null && a >= now) || (b != null && b >= now);
    }

    /** Matériel naval : entité du namespace paxnaval, ou entité non vivante dans l'eau ou juste au-dessus. */
    public static boolean navire(Entity e) {
        if (e instanceof LivingEntity) return false;
        if ("paxnaval".equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace())) return true;
        // Without this water-below test, a hull resting on the surface would not be treated as
        // naval when it is not reported as in water.
        return e.isInWater() || (e.level().getFluidState(e.blockPosition().below()).is(FluidTags.WATER) && !e.onGround());
    }

    /** Tireurs récents encore présents dans ce niveau, à moins de {@code rayon} blocs de {@code centre}. */
    public static List<Entity> tireurs(ServerLevel l, Vec3 centre, double rayon) {
        List<Entity> out = new ArrayList<>();
        if (TIREURS.isEmpty() || !Config.get(Config.RADAR_ARTILLERY)) return out;
        long now = l.getServer().getTickCount();
        // Reading the list also purges expired marks from the shared map.
        TIREURS.values().removeIf(t -> t < now); // purge des entrées expirées
        for (Entity t : TIREURS.keySet()) {
            if (t.isRemoved() || t.level() != l) continue;
            // Comparing squared distances avoids a square root; the radius is squared to match.
            if (t.position().distanceToSqr(centre) <= rayon * rayon) out.add(t);
        }
        return out;
    }

    /** Énergie radar ajustée par le pourcentage configuré (au moins 1 si réduite). */
    public static int energie(int normale) {
        int pct = Config.get(Config.RADAR_ENERGY_PCT);
        // Below 100 % the value is scaled down but never reaches 0. For example, 50 at 1 % gives
        // 0, raised to 1, and 25 at 40 % gives 10. Percentages of 100 or more return the value
        // unchanged.
        return pct >= 100 ? normale : Math.max(1, normale * pct / 100);
    }
}
