/*
 * Runs the server side of garage terminals. A terminal is tied to its placer's nation, finds the
 * garage pad blocks around it and the vehicle entities near those pads, stores a chosen vehicle as
 * an NBT record in NationData's garage list, and later respawns it on a free pad or offers it for
 * sale to another nation. Screen actions enter through handle, which checks distance and rights,
 * runs store, take or sell, then rebuilds the whole view with send. Records point to their
 * terminal through the key string. The static caches PAD_CACHE and IV_KIND persist between calls.
 */
package fr.beltavan.territoires.garage;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.event.VehicleAccess;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.Rank;
import fr.beltavan.territoires.network.GarageViewPayload;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Has only static members; the private constructor prevents instances.
 */
public final class GarageService {

    private GarageService() {
    }

    /** Clé d'une borne dans ses données : "dimension|posLong". */
    public static String key(Level level, BlockPos pos) {
        // The dimension id plus the packed block position, so two terminals share a key only when
        // they are the same block in the same dimension. The key links StoredVehicle records,
        // PAD_CACHE entries and removed() to one terminal.
        return level.dimension().location() + "|" + pos.asLong();
    }

    /** Lie la borne à la nation du poseur et lui explique la suite. */
    static void placed(ServerLevel level, ServerPlayer sp, GarageTerminalBlockEntity be) {
        // A placer without a nation leaves the terminal's nation null; allowed() then admits only
        // operators.
        Nation n = NationData.get(level.getServer()).ofPlayer(sp.getUUID());
        be.nation = n == null ? null : n.id;
        be.setChanged();
        sp.sendSystemMessage(Msg.info(Tr.f(
                "Borne de garage %s. Posez des Plateformes de garage à %s blocs au plus, puis clic droit sur la borne.",
                n == null ? "posée (sans nation : réservée aux opérateurs)" : Tr.f("de %s", n.officialName()),
                Config.get(Config.GARAGE_RADIUS))));
    }

    /** La borne est cassée : les véhicules rangés dessus perdent leur borne d'origine. */
    static void removed(ServerLevel level, BlockPos pos) {
        // Clears the terminal key of every record stored here to "" rather than deleting it.
        // visible() then shows these orphaned records at any terminal of the owning nation.
        NationData d = NationData.get(level.getServer());
        String k = key(level, pos);
        boolean changed = false;
        for (int i = 0; i < d.garage.size(); i++) {
            if (d.garage.get(i).garage().equals(k)) {
                // Records are replaced with withGarage copies in place, so the list keeps its
                // order and size.
                d.garage.set(i, d.garage.get(i).withGarage(""));
                changed = true;
            }
        }
        // Marks the data dirty only if at least one record was orphaned.
        if (changed) d.setDirty();
    }

    // --- ouverture de l'écran -------------------------------------------------------------

    private static GarageTerminalBlockEntity terminal(ServerPlayer sp, long pos) {
        BlockPos bp = BlockPos.of(pos);
        // Compares squared distance: 8 blocks along one axis gives 64 and passes, 9 blocks gives
        // 81 and is refused.
        if (sp.blockPosition().distSqr(bp) > 64) return null; // 8 blocs
        if (!(sp.level().getBlockEntity(bp) instanceof GarageTerminalBlockEntity be)) return null;
        // Refreshes the terminal's nation before the caller checks rights against it.
        follow(NationData.get(sp.getServer()), be);
        return be;
    }

    /** Met à jour en silence la nation de la borne si elle se résout vers une autre. */
    static void follow(NationData d, GarageTerminalBlockEntity be) {
        // Writes only when resolve yields a non-null id that differs, so an unchanged nation
        // causes no block-entity save.
        java.util.UUID r = d.resolve(be.nation);
        if (r != null && !r.equals(be.nation)) {
            be.nation = r;
            be.setChanged();
        }
    }

    /** Usage : la nation de la borne (opérateurs : toujours). */
    private static boolean allowed(ServerPlayer sp, GarageTerminalBlockEntity be) {
        // Permission level 2 (operators) bypasses every nation check, including on terminals with
        // no nation.
        if (sp.hasPermissions(2)) return true;
        if (be.nation == null) return false;
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        return n != null && n.id.equals(be.nation);
    }

    /** Raison de refuser le véhicule (autre nation, territoire étranger), ou null. */
    static String foreign(ServerLevel level, GarageTerminalBlockEntity be, Entity e) {
        NationData d = NationData.get(level.getServer());
        UUID owner = VehicleAccess.owner(d, e);
        // An owned vehicle is refused only if its owner differs from the terminal, that nation
        // still exists and the vehicle is not abandoned. Abandoned vehicles of other nations pass,
        // and store() then transfers them.
        if (owner != null && !owner.equals(be.nation) && d.byId(owner) != null && !VehicleAccess.abandoned(e)) {
            Nation o = d.byId(owner);
            return Tr.f("véhicule %s", Tr.f("de %s", o.officialName()));
        }
        // The territory check applies only in the overworld. A chunk claimed by a nation other
        // than the terminal's blocks storage even for vehicles with no owner.
        if (level.dimension() == Level.OVERWORLD) {
            Nation here = d.ownerAt(new ChunkPos(e.blockPosition()));
            if (here != null && !here.id.equals(be.nation)) {
                return Tr.f("en territoire de %s", here.officialName());
            }
        }
        return null;
    }

    // --- plateformes ----------------------------------------------------------------------

    private record PadCache(long at, List<BlockPos> pads) {}

    /** Plateformes par borne, gardées 40 ticks (vidé au-delà de 512 bornes). */
    private static final Map<String, PadCache> PAD_CACHE = new HashMap<>();

    /**
     * Returns pads cached per terminal key for 40 game ticks. Example: scanned at tick 100, a call
     * at tick 139 reuses the list and one at tick 140 rescans. A cached time later than now counts
     * as stale.
     */
    static List<BlockPos> pads(Level level, BlockPos terminal) {
        String k = key(level, terminal);
        long now = level.getGameTime();
        PadCache c = PAD_CACHE.get(k);
        if (c != null && now - c.at() >= 0L && now - c.at() < 40L) return c.pads();
        // Beyond 512 entries the whole cache is dropped before inserting, which caps its size
        // without tracking age per entry.
        if (PAD_CACHE.size() > 512) PAD_CACHE.clear();
        List<BlockPos> out = scanPads(level, terminal);
        PAD_CACHE.put(k, new PadCache(now, out));
        return out;
    }

    /**
     * Empties the cache for every terminal, so the next pads() call anywhere rescans.
     */
    public static void padsChanged() {
        PAD_CACHE.clear();
    }

    /** Plateformes dans le rayon de la borne (4 blocs en hauteur), de la plus proche à la plus loin. */
    private static List<BlockPos> scanPads(Level level, BlockPos terminal) {
        // Scans a box of (2r+1)² columns by 9 layers. With r = 8 that is 17 × 17 × 9 = 2601 block
        // reads, hence the cache in pads().
        int r = Config.get(Config.GARAGE_RADIUS);
        List<BlockPos> out = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dy = -4; dy <= 4; dy++) {
                    m.set(terminal.getX() + dx, terminal.getY() + dy, terminal.getZ() + dz);
                    if (level.getBlockState(m).getBlock() instanceof GaragePadBlock) out.add(m.immutable());
                }
            }
        }
        // Sorting by squared distance to the terminal makes take() fill the nearest free pad
        // first.
        out.sort(Comparator.comparingDouble(p -> p.distSqr(terminal)));
        // The returned list is immutable, so the copy shared through PAD_CACHE cannot be changed
        // by callers.
        return List.copyOf(out);
    }

    // --- détection des véhicules ----------------------------------------------------------

    /** Cache par entité : engin Immersive Vehicles physique (rangeable) ou non. */
    private static final java.util.Map<net.minecraft.world.entity.Entity, Boolean> IV_KIND =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** Classe de base des véhicules superbwarfare, cherchée une seule fois par réflexion. */
    private static final String SBW_VEHICLE = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity";
    /**
     * Stays null when the class is absent. sbwLooked keeps the lookup from being repeated on every
     * call.
     */
    private static Class<?> sbwVehicle;
    private static boolean sbwLooked;

    static String typeId(Entity e) {
        // Registry id as "namespace:path", used for the mts prefix test and for the exclusion
        // patterns.
        return BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
    }

    /** Véhicule superbwarfare, ou engin Immersive Vehicles physique. */
    public static boolean isVehicle(Entity e) {
        // The class is loaded lazily on the first call. A missing class is swallowed, leaving only
        // the mts test.
        if (!sbwLooked) {
            sbwLooked = true;
            try {
                sbwVehicle = Class.forName(SBW_VEHICLE);
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (sbwVehicle != null && sbwVehicle.isInstance(e)) return true;
        // All mts entities share this one type, so the "entityid" string inside the full NBT
        // decides. Serializing is costly, so the result is cached per entity in a weak map whose
        // entries go once the entity is collected.
        if (!typeId(e).equals("mts:builder_existing")) return false;
        // Un seul EntityType pour le mod : l'entityid du NBT départage les archétypes
        // (une fois par entité).
        return IV_KIND.computeIfAbsent(e,
                x -> "EntityVehicleF_Physics".equals(x.saveWithoutId(new CompoundTag()).getString("entityid")));
    }

    /** Type exclu du garage par la config (motif « mod:* » accepté). */
    static boolean excluded(String type) {
        // A pattern ending in ":*" becomes a prefix that keeps the colon. Example: "abc:*" gives
        // prefix "abc:", which matches "abc:boat" but not "abcd:boat". Any other pattern must
        // equal the type exactly.
        for (String x : Config.strings(Config.GARAGE_EXCLUDE)) {
            if (x.endsWith(":*") ? type.startsWith(x.substring(0, x.length() - 1)) : type.equals(x)) {
                return true;
            }
        }
        return false;
    }

    /** Véhicule juste sur la plateforme (ou posé dessus), le plus proche s'il y en a plusieurs. */
    static Entity vehicleOn(Level level, BlockPos pad) {
        // The pad's horizontal centre and its top face are the reference point.
        double cx = pad.getX() + 0.5;
        double cz = pad.getZ() + 0.5;
        double y = pad.getY();
        Entity best = null;
        // The limit is a squared horizontal distance of 9, i.e. within 3 blocks of the pad centre.
        // Because the comparison is <=, a later vehicle at an equal distance replaces the earlier
        // one.
        double bestD = 9.0; // 3 blocs
        // The query box is 8 blocks wide. Players are filtered out before the finer checks run.
        for (Entity e : level.getEntities((Entity) null,
                new AABB(cx - 4, y - 1.0, cz - 4, cx + 4, y + 5.0, cz + 4),
                x -> !(x instanceof Player))) {
            double dx = e.getX() - cx;
            double dz = e.getZ() - cz;
            double dy = e.getY() - y;
            // Accepts vehicles from 1 block below to 4 blocks above the pad. take() and send() use
            // a null result to mean the pad is free.
            if (dy < -1.0 || dy > 4.0) continue;
            double d = dx * dx + dz * dz;
            if (d <= bestD && isVehicle(e)) {
                best = e;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Véhicules à moins de {@code garage.pad_range} blocs d'une plateforme, avec leur plus
     * petite distance aux plateformes, du plus proche au plus loin.
     */
    static List<java.util.Map.Entry<Entity, Double>> vehiclesNear(Level level, List<BlockPos> pads) {
        int r = Config.get(Config.GARAGE_PAD_RANGE);
        // Même véhicule, plusieurs plateformes : la plus proche fait foi, sans doublon.
        java.util.Map<java.util.UUID, java.util.Map.Entry<Entity, Double>> best = new java.util.LinkedHashMap<>();
        for (BlockPos pad : pads) {
            double cx = pad.getX() + 0.5;
            double cz = pad.getZ() + 0.5;
            double y = pad.getY();
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(cx - r, y - 3.0, cz - r, cx + r, y + 8.0, cz + r),
                    x -> !(x instanceof Player))) {
                double dx = e.getX() - cx;
                double dz = e.getZ() - cz;
                double dy = e.getY() - y;
                // The height window is wider than in vehicleOn: from 3 blocks below to 8 above the
                // pad.
                if (dy < -3.0 || dy > 8.0) continue;
                double d = Math.sqrt(dx * dx + dz * dz); // la config se lit en blocs
                if (d > r || !isVehicle(e)) continue;
                // Keyed by entity UUID, so a vehicle near several pads appears once with its
                // smallest distance. Example: 3 blocks from pad A and 5 from pad B gives one entry
                // of 3.
                var old = best.get(e.getUUID());
                if (old == null || d < old.getValue()) best.put(e.getUUID(), java.util.Map.entry(e, d));
            }
        }
        List<java.util.Map.Entry<Entity, Double>> out = new ArrayList<>(best.values());
        // Sorts in ascending distance, so the view lists the nearest vehicles first.
        out.sort(java.util.Map.Entry.comparingByValue());
        return out;
    }

    static String name(Entity e, CompoundTag data) {
        // For mts entities this builds an item id from packID, systemName and subName in the NBT.
        // The item's display name is used when that item is registered, otherwise the raw
        // systemName. tryParse returns null on characters a resource location forbids, which also
        // falls back to systemName.
        if (typeId(e).startsWith("mts:")) {
            // Item construit équivalent : c'est son nom que reconnaît un joueur.
            String item = "mts:" + data.getString("packID") + "." + data.getString("systemName") + data.getString("subName");
            ResourceLocation rl = ResourceLocation.tryParse(item);
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                return BuiltInRegistries.ITEM.get(rl).getDescription().getString();
            }
            return data.getString("systemName");
        }
        return e.getDisplayName().getString();
    }

    /** Quelqu'un est dedans, ou un joueur monté se trouve tout près. */
    public static boolean ridden(Level level, Entity e) {
        // True if the vehicle carries any passenger, or if any player within 3 blocks of its
        // bounding box is riding something. The ridden entity need not be this vehicle.
        if (!e.getPassengers().isEmpty()) return true;
        for (Player p : level.getEntitiesOfClass(Player.class, e.getBoundingBox().inflate(3.0))) {
            if (p.isPassenger()) return true;
        }
        return false;
    }

    // --- paquets --------------------------------------------------------------------------

    /** Clic droit sur la borne : ouvre l'écran. */
    public static void open(ServerPlayer sp, BlockPos pos) {
        // Opening sends no message. send() checks the user's rights only when open is true.
        send(sp, pos.asLong(), true, "", false);
    }

    /** Actions de l'écran ; chacune renvoie la vue à jour. */
    public static void handle(ServerPlayer sp, String action, String arg) {
        // The argument is "pos|field|…". The limit of -1 keeps trailing empty fields, so an empty
        // price still yields a fourth element. a[0] always exists.
        String[] a = arg.split("\\|", -1);
        long pos;
        try {
            pos = Long.parseLong(a[0]);
        } catch (NumberFormatException e) {
            // A malformed position is dropped silently, with no reply to the client.
            return;
        }
        GarageTerminalBlockEntity be = terminal(sp, pos);
        if (be == null) {
            sp.sendSystemMessage(Msg.error("Approchez-vous de la borne de garage."));
            return;
        }
        if (!allowed(sp, be)) {
            // A refused user receives a view with open false, carrying this error, instead of a
            // chat message.
            send(sp, pos, false, "Ce garage appartient à une autre nation.", true);
            return;
        }
        // Each action returns a message, and a leading "!" marks an error. Example: "!Véhicule
        // introuvable." is sent as "Véhicule introuvable." with err true. An unknown action
        // returns "" and only refreshes the view.
        String r = switch (action) {
            case "garage_store" -> a.length > 1 ? store(sp, be, a[1]) : "!Véhicule introuvable.";
            case "garage_take" -> a.length > 1 ? take(sp, be, a[1]) : "!Véhicule introuvable.";
            case "garage_sell" ->
                    a.length > 3 ? sell(sp, be, a[1], a[2], a[3]) : "!Choisissez une nation et un prix.";
            default -> "";
        };
        boolean err = r.startsWith("!");
        send(sp, pos, false, err ? r.substring(1) : r, err);
    }

    /** Membre de la nation de la borne, ministre ou plus : peut vendre ses véhicules. */
    static boolean canSell(ServerPlayer sp, GarageTerminalBlockEntity be) {
        // Unlike allowed(), this has no operator bypass: the player must belong to the terminal's
        // nation with at least the MINISTRE rank.
        if (be.nation == null) return false;
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        return n != null && n.id.equals(be.nation) && n.atLeast(sp.getUUID(), Rank.MINISTRE);
    }

    /**
     * Propose à une nation un véhicule rangé (prix nul : don) et prévient l'acheteur.
     * Un message commençant par « ! » est une erreur.
     */
    private static String sell(ServerPlayer sp, GarageTerminalBlockEntity be, String storedId, String nationId, String priceText) {
        if (!canSell(sp, be)) return "!Seuls le chef et les ministres vendent les véhicules de la nation.";
        NationData d = NationData.get(sp.getServer());
        StoredVehicle sv = null;
        // Matches by record id and only among records visible from this terminal, so another
        // terminal's vehicles cannot be offered from here.
        for (StoredVehicle v : d.garage) {
            if (v.id().toString().equals(storedId) && visible(sp.serverLevel(), be, v)) sv = v;
        }
        if (sv == null) return "!Ce véhicule n'est plus au garage.";
        Nation to, from;
        long price;
        try {
            to = d.byId(java.util.UUID.fromString(nationId));
            // A blank price becomes 0, which the messages call a gift. Both UUID.fromString and
            // Long.parseLong fail with IllegalArgumentException subclasses, which are caught
            // together below.
            price = Long.parseLong(priceText.isBlank() ? "0" : priceText.trim());
        } catch (IllegalArgumentException e) {
            return "!Choisissez une nation et un prix.";
        }
        from = d.byId(be.nation);
        // Any further validation of the seller, buyer, record and price is left to propose. A
        // non-null result is returned as an error.
        String err = fr.beltavan.territoires.commerce.VehicleSale.propose(d, from, to, sv, price);
        if (err != null) return "!" + err;
        String what = price > 0 ? Money.fmt(price) : Tr.f("don");
        // Only the buyer nation is notified here. The seller gets the returned text in the view.
        fr.beltavan.territoires.event.NationTicker.notify(sp.getServer(), to, Msg
                .info(Tr.f("%s vous propose le véhicule « %s » (%s). Réponse dans l'onglet Commerce (touche N).",
                        from.officialName(), sv.name(), what)));
        return Tr.f("Proposition envoyée à %s : « %s » (%s). Une fois acceptée, sortez le véhicule et garez-le près d'un Entrepôt de %s, puis « Livrer ».",
                to.officialName(), sv.name(), what, to.officialName());
    }

    /** Range le véhicule choisi : l'entité disparaît, ses données restent au garage. */
    private static String store(ServerPlayer sp, GarageTerminalBlockEntity be, String entityId) {
        ServerLevel level = sp.serverLevel();
        java.util.UUID u;
        try {
            u = java.util.UUID.fromString(entityId);
        } catch (IllegalArgumentException e) {
            return "!Véhicule introuvable.";
        }
        Entity e = null;
        // Only vehicles that vehiclesNear finds for this terminal's pads can be stored, so a
        // client cannot name an arbitrary entity UUID.
        for (var en : vehiclesNear(level, pads(level, be.getBlockPos()))) {
            if (en.getKey().getUUID().equals(u)) e = en.getKey();
        }
        if (e == null || !e.isAlive()) return "!" + Tr.f("Ce véhicule n'est plus à moins de %s blocs d'une plateforme.", Config.get(Config.GARAGE_PAD_RANGE));
        String type = typeId(e);
        // The checks run in order: excluded type, then riders, then foreign ownership or
        // territory, which operators skip. Each one returns its first failure.
        if (excluded(type)) return "!Les navires ne se rangent pas au garage.";
        if (ridden(level, e)) return "!Faites d'abord descendre tout le monde du véhicule.";
        // Sauf opérateur : ni véhicule d'une autre nation, ni véhicule en territoire étranger.
        String why = sp.hasPermissions(2) ? null : foreign(level, be, e);
        if (why != null) return "!" + Tr.f("Impossible de ranger ce véhicule : %s.", why);
        // Un autre joueur proche a un menu ouvert : on attend qu'il le ferme.
        for (Player p : level.getEntitiesOfClass(Player.class, e.getBoundingBox().inflate(8.0))) {
            // containerMenu differs from inventoryMenu while a player has some other menu open.
            // Storing waits for other players within 8 blocks to close theirs.
            if (p != sp && p.containerMenu != p.inventoryMenu) {
                return "!Un joueur a un inventaire ouvert près du véhicule : réessayez quand il l'a fermé.";
            }
        }
        NationData d = NationData.get(sp.getServer());
        // Véhicule d'une autre nation : le ranger ici le donne à la nation de la borne,
        // et l'ancienne est prévenue.
        java.util.UUID before = fr.beltavan.territoires.event.VehicleAccess.owner(d, e);
        // Reached for abandoned vehicles of another nation, and for operators with any
        // foreign-owned vehicle. The new owner is set on the entity before it is serialised at
        // 388, so the stored data includes any change this makes.
        if (be.nation != null && before != null && !before.equals(be.nation)) {
            fr.beltavan.territoires.event.VehicleAccess.setOwner(e, be.nation);
            fr.beltavan.territoires.commerce.FleetUpkeep.Tracked tr = d.vehicles.get(e.getUUID());
            // The upkeep entry keeps its price and entity but is charged to the terminal's nation.
            // It is then moved into the record below.
            if (tr != null) d.vehicles.put(e.getUUID(), new fr.beltavan.territoires.commerce.FleetUpkeep.Tracked(be.nation, tr.entity(), tr.price()));
            Nation old = d.byId(before), mine = d.byId(be.nation);
            if (old != null && mine != null) {
                fr.beltavan.territoires.event.NationTicker.notify(sp.getServer(), old, Msg
                        .error(Tr.f("Un de vos véhicules abandonnés a été pris par %s (%s).",
                                mine.officialName(), sp.getGameProfile().getName())));
            }
        }
        CompoundTag data = e.saveWithoutId(new CompoundTag());
        // The registry type is written as "id" because saveWithoutId omits it, and spawn() needs
        // it for loadEntityRecursive to rebuild the entity.
        data.putString("id", type);
        // L'entretien recensé suit le véhicule au garage.
        fr.beltavan.territoires.commerce.FleetUpkeep.Tracked t = d.vehicles.remove(e.getUUID());
        String name = name(e, data);
        // The record gets a fresh random id separate from the entity UUID. The terminal key, owner
        // nation, player name and epoch milliseconds are recorded for the view.
        d.garage.add(new StoredVehicle(UUID.randomUUID(), key(level, be.getBlockPos()), be.nation,
                type, name, data, sp.getGameProfile().getName(), System.currentTimeMillis(),
                t == null ? null : t.nation(), t == null ? 0 : t.price()));
        d.setDirty();
        level.playSound(null, e.blockPosition(), SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 1.0f, 0.6f);
        // The entity is discarded only after its data has been saved into the record.
        e.discard();
        return Tr.f("%s rangé au garage.", name);
    }

    /** Sort un véhicule rangé sur la première plateforme libre de cette borne. */
    private static String take(ServerPlayer sp, GarageTerminalBlockEntity be, String storedId) {
        ServerLevel level = sp.serverLevel();
        NationData d = NationData.get(sp.getServer());
        StoredVehicle sv = null;
        for (StoredVehicle v : d.garage) {
            if (v.id().toString().equals(storedId) && visible(level, be, v)) sv = v;
        }
        if (sv == null) return "!Ce véhicule n'est plus au garage.";
        BlockPos free = null;
        // Pads come sorted by distance to the terminal, so the first pad with no vehicleOn result
        // is the nearest free one.
        for (BlockPos pad : pads(level, be.getBlockPos())) {
            if (vehicleOn(level, pad) == null) {
                free = pad;
                break;
            }
        }
        if (free == null) return "!Aucune plateforme libre : rangez ou déplacez d'abord le véhicule qui l'occupe.";
        // If spawning fails, the record is left in the garage and nothing is lost.
        Entity e = spawn(level, free, sv);
        if (e == null) return "!Ce véhicule ne peut pas ressortir (mod retiré du serveur ?).";
        fr.beltavan.territoires.event.VehicleAccess.stamp(e);
        // The record is removed only after a successful spawn and stamp. Upkeep tracking returns
        // below under the new entity's UUID, and only for a positive price with a known nation.
        d.garage.remove(sv);
        if (sv.price() > 0 && sv.upkeepNation() != null) {
            d.vehicles.put(e.getUUID(), new fr.beltavan.territoires.commerce.FleetUpkeep.Tracked(
                    sv.upkeepNation(), sv.entity(), sv.price()));
        }
        d.setDirty();
        level.playSound(null, free, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 1.0f, 0.6f);
        return Tr.f("%s sorti sur la plateforme.", sv.name());
    }

    /** Recrée le véhicule à partir de son NBT sur la plateforme ; null si son mod n'est plus là. */
    static Entity spawn(ServerLevel level, BlockPos pad, StoredVehicle sv) {
        // Works on a copy, so the record's NBT is not changed by the position edits below.
        CompoundTag tag = sv.data().copy();
        double x = pad.getX() + 0.5;
        // The vehicle is placed at the pad top plus 0.175, and mts vehicles another 0.5 higher.
        // Example: a pad at y = 64 gives 64.175, or 64.675 for mts.
        double y = pad.getY() + 0.125 + 0.05; // au-dessus de la dalle
        double z = pad.getZ() + 0.5;
        // The yaw follows the pad's FACING property when the block is still a pad, and is 0
        // otherwise.
        float yaw = level.getBlockState(pad).getBlock() instanceof GaragePadBlock ? level.getBlockState(pad).getValue(GaragePadBlock.FACING).toYRot() : 0f;
        boolean iv = sv.entity().startsWith("mts:"); // engin Immersive Vehicles
        ListTag p = new ListTag();
        p.add(net.minecraft.nbt.DoubleTag.valueOf(x));
        p.add(net.minecraft.nbt.DoubleTag.valueOf(iv ? y + 0.5 : y));
        p.add(net.minecraft.nbt.DoubleTag.valueOf(z));
        tag.put("Pos", p);
        // An empty Motion list drops the stored velocity, so the vehicle appears at rest.
        tag.put("Motion", new ListTag());
        if (iv) {
            // Immersive Vehicles garde aussi sa position dans « position* » : un demi-bloc plus haut.
            tag.putDouble("positionx", x);
            tag.putDouble("positiony", y + 0.5);
            tag.putDouble("positionz", z);
        } else {
            ListTag rot = new ListTag();
            rot.add(net.minecraft.nbt.FloatTag.valueOf(yaw));
            rot.add(net.minecraft.nbt.FloatTag.valueOf(0f));
            tag.put("Rotation", rot);
            tag.putFloat("ServerYaw", yaw);
        }
        // The loader callback moves the entity to the pad before it is added. mts vehicles keep
        // their saved rotation, and others take the pad's yaw with zero pitch.
        Entity e = EntityType.loadEntityRecursive(tag, level, ent -> {
            if (iv) {
                // Garde sa propre orientation.
                ent.moveTo(x, y + 0.5, z, ent.getYRot(), ent.getXRot());
            } else {
                ent.moveTo(x, y, z, yaw, 0f);
            }
            return ent;
        });
        if (e == null) return null;
        // UUID déjà présent dans le monde : on en tire un neuf pour que l'ajout réussisse.
        if (level.getEntity(e.getUUID()) != null) e.setUUID(UUID.randomUUID());
        // A false result from adding the entity turns into null, which the caller reports as a
        // failed exit.
        return level.tryAddFreshEntityWithPassengers(e) ? e : null;
    }

    /** Rangé à cette borne, ou sans borne (détruite) et appartenant à la même nation. */
    static boolean visible(Level level, GarageTerminalBlockEntity be, StoredVehicle v) {
        // Objects.equals lets an orphaned record with no owner appear at terminals that also have
        // no nation.
        if (v.garage().equals(key(level, be.getBlockPos()))) return true;
        return v.garage().isEmpty() && java.util.Objects.equals(v.owner(), be.nation);
    }

    /** Recalcule la vue de la borne et l'envoie au joueur. */
    static void send(ServerPlayer sp, long pos, boolean open, String msg, boolean err) {
        ServerLevel level = sp.serverLevel();
        BlockPos bp = BlockPos.of(pos);
        // The view is sent only while the block is still a garage terminal. Otherwise nothing is
        // sent.
        if (!(level.getBlockEntity(bp) instanceof GarageTerminalBlockEntity be)) return;
        // Clients that lack the view payload channel get a chat error instead of the screen.
        if (!sp.connection.hasChannel(GarageViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("Mettez Pax Territoires à jour pour utiliser le garage."));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        follow(d, be);
        Nation owner = be.nation == null ? null : d.byId(be.nation);
        String title = Tr.f("Garage%s", owner == null ? "" : " — " + owner.officialName());
        // Rights are checked here only when opening. handle() has already checked them for
        // actions.
        if (open && !allowed(sp, be)) {
            sp.sendSystemMessage(Msg.error(Tr.f("Ce garage appartient à %s.",
                    owner == null ? "une autre nation" : owner.officialName())));
            return;
        }
        List<BlockPos> pads = pads(level, bp);
        List<GarageViewPayload.Row> on = new ArrayList<>();
        int free = 0;
        // Counts free pads once. The count drives both the header and whether stored rows can be
        // taken out.
        for (BlockPos pad : pads) if (vehicleOn(level, pad) == null) free++;
        for (var en : vehiclesNear(level, pads)) {
            Entity v = en.getKey();
            CompoundTag data = v.saveWithoutId(new CompoundTag());
            String type = typeId(v);
            // The first reason found wins: excluded type, then foreign (skipped for operators),
            // then occupied. An empty reason makes the row storable.
            String fx = sp.hasPermissions(2) ? null : foreign(level, be, v);
            String why = excluded(type) ? "navire : pas de garage"
                    : fx != null ? fx
                    : ridden(level, v) ? "occupé" : "";
            long dist = Math.round(en.getValue());
            // The distance is rounded: 2.4 rounds to 2 and shows as on the pad, while 2.6 rounds
            // to 3 and shows as 3 blocks away.
            String where = dist <= 2 ? Tr.f("sur la plateforme") : Tr.f("à %s blocs d'une plateforme", dist);
            on.add(new GarageViewPayload.Row(v.getUUID().toString(),
                    name(v, data), why.isEmpty() ? where : why, why.isEmpty()));
        }
        int pct = Config.get(Config.GARAGE_UPKEEP_PCT);
        List<GarageViewPayload.Row> stored = new ArrayList<>();
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.FRANCE);
        for (StoredVehicle v : d.garage) {
            if (!visible(level, be, v)) continue;
            String info = v.storedBy() + " · " + f.format(new java.util.Date(v.storedAt()));
            if (v.price() > 0) {
                // Stored upkeep is perHour(price) scaled by the configured percentage. Example:
                // perHour 10 at 50 % shows 5 per hour.
                info += Tr.f(" · entretien %s/h",
                        Money.fmt(fr.beltavan.territoires.commerce.FleetUpkeep.perHour(v.price()) * pct / 100.0));
            }
            if (v.garage().isEmpty()) info += " · borne d'origine détruite";
            // A pending sale contract for this record replaces the whole info text. A freight
            // order not yet fully delivered, checked afterwards, overrides it again.
            for (fr.beltavan.territoires.commerce.Contract c : d.contracts()) {
                if (fr.beltavan.territoires.commerce.VehicleSale.is(c.giveItem)
                        && fr.beltavan.territoires.commerce.VehicleSale.sale(c.giveItem).equals(v.id().toString())) {
                    Nation buyer = d.byId(c.to);
                    info = Tr.f("proposé à %s", buyer == null ? "?" : buyer.officialName());
                }
            }
            for (fr.beltavan.territoires.fret.FreightOrder o : d.orders()) {
                if (fr.beltavan.territoires.commerce.VehicleSale.is(o.item)
                        && fr.beltavan.territoires.commerce.VehicleSale.sale(o.item).equals(v.id().toString())
                        && o.delivered < o.total()) {
                    Nation buyer = d.byId(o.to);
                    info = Tr.f("vendu à %s : à livrer", buyer == null ? "?" : buyer.officialName());
                }
            }
            // A stored row is actionable only while at least one pad is free.
            stored.add(new GarageViewPayload.Row(v.id().toString(),
                    v.name(), info, free > 0));
        }
        stored.sort(java.util.Comparator.comparing(GarageViewPayload.Row::name));
        String note = pads.isEmpty()
                ? Tr.f("Aucune Plateforme de garage à moins de %s blocs de la borne.", Config.get(Config.GARAGE_RADIUS))
                : Tr.f("Entretien des véhicules militaires rangés : %s %% du normal. Les navires ne se rangent pas.", pct);
        List<GarageViewPayload.Row> nations = new ArrayList<>();
        for (var o : d.all()) {
            // Lists every other nation. Its flag is true when no embargo links it to the
            // terminal's nation, and a terminal without a nation checks the nation against itself.
            if (!o.id.equals(be.nation)) {
                nations.add(new GarageViewPayload.Row(o.id.toString(), o.officialName(), "",
                        !d.anyEmbargo(o.id, be.nation == null ? o.id : be.nation)));
            }
        }
        nations.sort(java.util.Comparator.comparing(GarageViewPayload.Row::name));
        // One payload carries the full view: pad and free counts, nearby vehicles, stored records,
        // the sell right and the candidate buyers.
        PacketDistributor.sendToPlayer(sp, new GarageViewPayload(pos, open, title, msg, err,
                pads.size(), free, note, on, stored, canSell(sp, be), nations));
    }

    /** Entretien des véhicules rangés payé par la nation : {nombre de véhicules, total horaire}. */
    public static double[] upkeep(NationData d, Nation n) {
        // Counts stored records that have a positive price and name n as their upkeep nation, and
        // sums their hourly upkeep at the configured percentage. Example: perHour 10 and 20 at 50
        // % returns {2, 15}.
        int c = 0;
        double h = 0;
        double pct = Config.get(Config.GARAGE_UPKEEP_PCT) / 100.0;
        for (StoredVehicle v : d.garage) {
            if (v.price() > 0 && n.id.equals(v.upkeepNation())) {
                c++;
                h += fr.beltavan.territoires.commerce.FleetUpkeep.perHour(v.price()) * pct;
            }
        }
        return new double[]{c, h};
    }
}
