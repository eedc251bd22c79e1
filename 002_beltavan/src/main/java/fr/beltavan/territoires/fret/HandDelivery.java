/*
 * Handles hand delivery of pending freight orders: a player of a seller nation right-clicks a
 * receiving machine of a client nation. The server builds a Pool from what the player carries, the
 * cargo of owned vehicles parked near that machine, and those vehicles themselves, and check
 * judges each order against it as a whole. send shows these verdicts in a DeliveryViewPayload, and
 * handle passes the chosen order to deliver, which rebuilds the pool and re-runs check before it
 * removes items, fills the warehouse group, hands over vehicles and settles a completed order.
 * LAST_NATION (fed by onMount) and ALERTED (used by onTick) are static maps shared across all
 * players.
 */
package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.commerce.ItemKeys;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.commerce.VehicleSale;
import fr.beltavan.territoires.event.ContainerLock;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.event.TerritoryTracker;
import fr.beltavan.territoires.event.VehicleAccess;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.DeliveryViewPayload;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Livraison en mains propres : le vendeur apporte à l'Entrepôt du client ce
 * qu'il a sur lui, ou dans ses véhicules garés à côté, et peut aussi remettre
 * les véhicules eux-mêmes. Toute la commande est livrée d'un coup.
 *
 * Le serveur revérifie tout au clic de "livrer", y compris les objets :
 * l'aperçu n'est jamais cru sur parole.
 */
public final class HandDelivery {

    private HandDelivery() {}

    /**
     * Goods key reported by goodsId for any vehicle that repacks into a container, so one order
     * for this key can be met by such vehicles. send also compares against it to choose a display
     * name.
     */
    public static final String SBW_CONTAINER = "superbwarfare:container";

    // ============================ événements ============================

    // Dernière nation dont un membre est monté dans chaque véhicule.
    private static final Map<UUID, UUID> LAST_NATION = new HashMap<>();

    /**
     * onUseBlock runs at HIGHEST priority so it can cancel the right-click before lower-priority
     * listeners handle the machine.
     */
    public static void register(IEventBus bus) {
        bus.addListener(EventPriority.HIGHEST, HandDelivery::onUseBlock);
        bus.addListener(HandDelivery::onMount);
        bus.addListener(HandDelivery::onTick);
    }

    // ============================ sources ============================

    /** Un emplacement d'où l'on peut prélever des objets. */
    interface Slot {
        /**
         * Returns the slot's current stack without changing anything; Pool.count, planned and
         * deliver read through it.
         */
        ItemStack peek();
        /**
         * Removes up to n items and returns what was actually removed, which may be fewer or
         * empty; callers count only the returned stack.
         */
        ItemStack take(int n);
    }

    /** Emplacement de l'inventaire du joueur. */
    record PlayerSlot(Inventory inv, int i) implements Slot {
        public ItemStack peek() { return inv.getItem(i); }
        /**
         * removeItem splits n off the slot, and setChanged flags the inventory as modified.
         */
        public ItemStack take(int n) {
            var out = inv.removeItem(i, n);
            inv.setChanged();
            return out;
        }
    }

    /** Emplacement d'un IItemHandler (conteneur d'un véhicule Superb Warfare). */
    record HandlerSlot(IItemHandler h, int i) implements Slot {
        /**
         * A failing foreign handler reads as an empty slot, so one broken slot is skipped instead
         * of aborting the whole count or delivery.
         */
        public ItemStack peek() {
            try { return h.getStackInSlot(i); } catch (RuntimeException ex) { return ItemStack.EMPTY; }
        }
        /**
         * simulate=false, so this call really extracts the items.
         */
        public ItemStack take(int n) {
            try { return h.extractItem(i, n, false); } catch (RuntimeException ex) { return ItemStack.EMPTY; }
        }
    }

    /** Coffre d'un véhicule MTS — voir {@link IvAccess}. */
    record IvSlot(Object inv, int i) implements Slot {
        public ItemStack peek() { return IvAccess.stack(inv, i); }
        /**
         * Builds a copy of the slot's stack capped at n, for example 4 out of 10, and returns it
         * only if removeFromSlot reports success. Otherwise it returns empty and deliver skips the
         * slot.
         */
        public ItemStack take(int n) {
            var st = peek().copyWithCount(Math.min(n, peek().getCount()));
            return IvAccess.remove(inv, i, st.getCount()) ? st : ItemStack.EMPTY;
        }
    }

    /** Fond de caisse : tout ce que le vendeur peut livrer. */
    static final class Pool {
        /**
         * Carried slots come before vehicle slots, and planned and deliver join the lists in that
         * order, so the seller's own inventory is drained first.
         */
        final List<Slot> carried = new ArrayList<>();     // sur le vendeur
        final List<Slot> inVehicles = new ArrayList<>();  // dans les véhicules près de l'Entrepôt
        final List<Entity> vehicles = new ArrayList<>();  // les véhicules eux-mêmes

        /**
         * Counts loose items only. Handed-over vehicles are counted separately through
         * vehiclesFor.
         */
        int count(String item, String country) {
            return count(carried, item, country) + count(inVehicles, item, country);
        }

        /**
         * Sums stacks that match the item key and are exportable for the country. Two matching
         * stacks of 16 and 5 plus a non-exportable one of 8 give 21.
         */
        static int count(List<Slot> slots, String item, String country) {
            int c = 0;
            for (Slot s : slots) {
                ItemStack st = s.peek();
                if (!st.isEmpty() && ItemKeys.matches(st, item)
                        && CommerceService.exportable(st, country))
                    c += st.getCount();
            }
            return c;
        }

        /** Véhicules à remettre au client pour cette commande. */
        List<Entity> vehiclesFor(String item) {
            // Vehicles in the pool were already filtered for ownership and for no one aboard; this
            // only picks those that fit the order's item.
            List<Entity> out = new ArrayList<>();
            // Vehicle-sale orders match on the sale tag stored on the entity, not on its goods
            // key.
            if (VehicleSale.is(item)) {
                String sale = VehicleSale.sale(item);
                for (Entity e : vehicles)
                    if (sale.equals(VehicleSale.tagOf(e))) out.add(e);
                return out;
            }
            // Other orders match when goodsId equals the item key, for example any
            // container-repacking vehicle for SBW_CONTAINER.
            for (Entity e : vehicles)
                if (item.equals(goodsId(e))) out.add(e);
            return out;
        }
    }

    /**
     * Le véhicule appartient-il à ce vendeur ? Le propriétaire enregistré
     * d'abord, sinon la dernière nation montée à bord.
     */
    static boolean belongs(NationData d, Nation seller, Entity e) {
        // A registered owner always decides, even if another nation rode the vehicle last.
        // LAST_NATION is consulted only for ownerless vehicles, so an ownerless vehicle nobody has
        // mounted since the map was last cleared never belongs.
        UUID own = VehicleAccess.owner(d, e);
        if (own != null) return own.equals(seller.id);
        return seller.id.equals(LAST_NATION.get(e.getUUID()));
    }

    /** Marchandise que ce véhicule permet de livrer, ou null. */
    static String goodsId(Entity e) {
        // The container-repack test comes first, so such vehicles always yield SBW_CONTAINER
        // whatever their entity type.
        if (ContainerLock.repacksIntoContainer(e)) return SBW_CONTAINER;
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
        // For builder entities that are vehicles, the key comes from saved NBT: packID "a",
        // systemName "car" and subName "_red" give "mts:a.car_red".
        if (type.equals("mts:builder_existing") && GarageService.isVehicle(e)) {
            // Serialises the whole entity on each call just to read three strings.
            CompoundTag t = e.saveWithoutId(new CompoundTag());
            return "mts:" + t.getString("packID") + "." + t.getString("systemName")
                    + t.getString("subName");
        }
        // Null means the vehicle cannot stand in for an item order; pool still keeps it if it
        // carries a sale tag.
        return null;
    }

    /** Ce que le vendeur peut livrer à cet Entrepôt. */
    static Pool pool(ServerPlayer sp, NationData d, Nation seller, BlockPos warehouse) {
        // Rebuilt on each view, delivery and alert check, so it reflects the world at that moment.
        Pool p = new Pool();
        Inventory inv = sp.getInventory();
        // Covers the main inventory list only; the off-hand slot, index 40, is appended next.
        for (int i = 0; i < inv.items.size(); i++) p.carried.add(new PlayerSlot(inv, i));
        // emplacement 40 : main secondaire
        p.carried.add(new PlayerSlot(inv, 40));
        // The search box is the warehouse block inflated by r on every axis, a cube of side 2r+1
        // (33 for r=16), not a sphere.
        int r = Config.get(Config.HAND_DELIVERY_RADIUS);
        for (Entity e : sp.serverLevel().getEntities((Entity) null,
                new AABB(warehouse).inflate(r), GarageService::isVehicle)) {
            // Vehicles that do not belong to the seller add neither cargo nor themselves.
            if (!belongs(d, seller, e)) continue;
            String goods = goodsId(e);
            // Null unless the entity is an instance of the reflected vehicle class and reports a
            // container.
            IItemHandler h = SbwAccess.inventory(e);
            if (h != null) for (int i = 0; i < h.getSlots(); i++) {
                // On s'arrête au premier emplacement illisible.
                try { h.getStackInSlot(i); } catch (RuntimeException ex) { break; }
                p.inVehicles.add(new HandlerSlot(h, i));
            }
            // Cargo is added before the deliverability and rider tests below, so an owned vehicle
            // nearby lends its cargo even when it cannot be handed over itself.
            for (Object c : IvAccess.inventories(e))
                for (int i = 0; i < IvAccess.size(c); i++) p.inVehicles.add(new IvSlot(c, i));
            // Seuls les véhicules livrables et sans personne à bord sont remis.
            if (goods == null && VehicleSale.tagOf(e) == null) continue;
            // A vehicle with someone aboard keeps its cargo in the pool but is never handed over.
            if (GarageService.ridden(sp.serverLevel(), e)) continue;
            p.vehicles.add(e);
        }
        return p;
    }

    /** Machine où un client reçoit sa marchandise. */
    static boolean receiving(Machine m) {
        // Warehouse types and depots receive goods; a null machine, such as a removed one, never
        // does.
        return m != null && (m.type.isWarehouse() || m.type == Machine.Type.DEPOT);
    }

    /** Commandes en attente de ce vendeur pour ce client. */
    static List<FreightOrder> ordersFor(NationData d, Nation seller, Nation client) {
        // Keeps the seller's pending orders whose destination is this client.
        List<FreightOrder> l = new ArrayList<>();
        for (FreightOrder o : FreightService.pending(d, seller))
            if (o.to.equals(client.id)) l.add(o);
        return l;
    }

    /** Le verdict d'une commande, calculé côté serveur. */
    record Check(FreightOrder order, int need, int items, int vehicles, String error) {
        /**
         * A null error means the order can be delivered in full now.
         */
        boolean ok() { return error == null; }
    }

    /**
     * Judges one order against the whole pool. Other orders do not reserve items, so each row in
     * send is computed independently.
     */
    static Check check(NationData d, Nation seller, Nation client, Machine wh,
                       FreightOrder o, Pool pool, long now) {
        // need is the remaining amount: total 10 with 3 delivered gives 7.
        int need = o.total() - o.delivered;
        // Orders with a non-empty preset are always refused here, whatever the pool holds.
        if (!o.preset.isEmpty())
            return new Check(o, need, 0, 0, "plans de licence : par le train uniquement");
        // Sale orders are met only by vehicles, and only in full: need 2 with one tagged vehicle
        // present gives an error with vehicles=1.
        if (VehicleSale.is(o.item)) {
            int v = pool.vehiclesFor(o.item).size();
            return v >= need ? new Check(o, need, 0, need, null)
                    : new Check(o, need, 0, v, Tr.f("sortez « %s » du garage et garez-le ici, personne à bord", VehicleSale.name(o.item)));
        }
        // An unknown item key cannot be counted or stacked, so the order is refused.
        Item it = CommerceService.item(o.item);
        if (it == null) return new Check(o, need, 0, 0, "objet inconnu");
        int items = pool.count(o.item, seller.countryId);
        int veh = pool.vehiclesFor(o.item).size();
        // Items are used first and vehicles fill the rest: need 5, items 3, vehicles 4 gives
        // useItems 3 and useVeh 2. With items 1 and vehicles 2 the error reports 2 missing.
        int useItems = Math.min(need, items);
        int useVeh = Math.min(need - useItems, veh);
        if (useItems + useVeh < need)
            return new Check(o, need, items, veh, Tr.f("il en manque %s", need - useItems - useVeh));
        // Les objets doivent tenir dans l'Entrepôt ; les véhicules restent sur place.
        if (useItems > 0) {
            // The probe stack serves only to ask whether the item is a weapon, which decides
            // origin marking.
            var probe = ItemKeys.stack(o.item);
            boolean weapon = CommerceService.isWeapon(probe);
            // Tests room on the planned stacks, origin-marked as deliver will mark them, because
            // the mark changes components and so how they stack with existing contents.
            if (!fits(CommerceService.group(client, wh), planned(pool, o.item, seller.countryId, useItems, weapon)))
                return new Check(o, need, items, veh, "cet Entrepôt est trop plein");
        }
        // On success, items and vehicles hold the amounts deliver will actually use, not the
        // totals available.
        return new Check(o, need, useItems, useVeh, null);
    }

    /** Les lots qui seraient livrés, marqués d'origine comme à la livraison. */
    static List<ItemStack> planned(Pool pool, String item, String country, int qty, boolean weapon) {
        // Same slot order and filters as deliver's removal loop, but it only copies, so the
        // simulation matches what would really be taken.
        List<ItemStack> out = new ArrayList<>();
        int left = qty;
        List<Slot> all = new ArrayList<>(pool.carried);
        all.addAll(pool.inVehicles);
        for (Slot s : all) {
            if (left <= 0) break;
            ItemStack st = s.peek();
            if (st.isEmpty() || !ItemKeys.matches(st, item)
                    || !CommerceService.exportable(st, country)) continue;
            ItemStack c = st.copyWithCount(Math.min(left, st.getCount()));
            // Marks only the copy; stacks that already carry an origin keep it.
            if (weapon && CommerceService.origin(c).isEmpty()) CommerceService.markOrigin(c, country);
            out.add(c);
            left -= c.getCount();
        }
        return out;
    }

    /** Simule l'insertion des lots dans un groupe de machines, sans rien modifier. */
    static boolean fits(List<Machine> group, List<ItemStack> stacks) {
        // Works on copies of every stack of every machine in the group, so the real inventories
        // stay untouched.
        List<ItemStack> sim = new ArrayList<>();
        for (Machine m : group)
            for (ItemStack s : m.inventory.getItems()) sim.add(s.copy());
        for (ItemStack in : stacks) {
            int rest = in.getCount();
            // First pass tops up partial stacks with the same item and components: a stack at
            // 60/64 with rest 10 takes 4, leaving 6.
            for (ItemStack s : sim) {
                if (rest <= 0) break;
                if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, in)
                        || s.getCount() >= s.getMaxStackSize()) continue;
                int t = Math.min(rest, s.getMaxStackSize() - s.getCount());
                s.grow(t);
                rest -= t;
            }
            // Second pass fills empty slots in order, each up to the incoming max stack size: rest
            // 70 with max 64 places 64, then 6.
            for (int i = 0; i < sim.size() && rest > 0; i++) {
                if (sim.get(i).isEmpty()) {
                    int t = Math.min(rest, in.getMaxStackSize());
                    sim.set(i, in.copyWithCount(t));
                    rest -= t;
                }
            }
            // Any leftover fails the whole test. Earlier stacks stay placed in sim, so later ones
            // see the reduced room.
            if (rest > 0) return false;
        }
        return true;
    }

    // ============================ ouverture ============================

    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Server side only, and only while the feature is enabled.
        if (e.getLevel().isClientSide() || !Config.get(Config.HAND_DELIVERY)) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Only overworld machines take part.
        if (e.getLevel().dimension() != Level.OVERWORLD) return;
        NationData d = NationData.get(sp.getServer());
        // The packed long position is the key used for machine lookups and for the client payload.
        long pos = e.getPos().asLong();
        Nation client = d.machineOwner(pos);
        Nation seller = d.ofPlayer(sp.getUUID());
        // Clicks on unowned machines, by players without a nation, or on one's own nation's
        // machines are left uncancelled and proceed normally.
        if (client == null || seller == null || client == seller) return;
        // The clicked machine must be a warehouse or depot of the client.
        if (!receiving(client.machines.get(pos))) return;
        // Without pending orders for this client the normal interaction goes ahead.
        if (ordersFor(d, seller, client).isEmpty()) return;
        // Cancelling with SUCCESS stops the block's own use action and reports the click as
        // handled.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        // open=true asks the client to open the view; no message yet.
        send(sp, pos, true, "", false);
    }

    // ============================ validation ============================

    public static void handle(ServerPlayer sp, String action, String arg) {
        // The argument is "pos|orderId"; the limit -1 keeps empty trailing fields, and an
        // unparsable position is ignored silently.
        String[] a = arg.split("\\|", -1);
        long pos;
        try { pos = Long.parseLong(a[0]); } catch (NumberFormatException ex) { return; }
        // The player must be within 12 blocks of the block (squared 144), a fixed limit separate
        // from the configured vehicle radius.
        if (sp.blockPosition().distSqr(BlockPos.of(pos)) > 12.0 * 12.0) {
            sp.sendSystemMessage(Msg.error("Approchez-vous de l'Entrepôt du client."));
            return;
        }
        String r = "";
        // Only "deliv_do" with an order id delivers; any other action just refreshes the view.
        if (action.equals("deliv_do") && a.length > 1) r = deliver(sp, pos, a[1]);
        // deliver prefixes errors with "!", which is stripped here and turned into the err flag.
        boolean err = r.startsWith("!");
        send(sp, pos, false, err ? r.substring(1) : r, err);
    }

    /**
     * Entry point that calls deliver directly, without the distance check or the view refresh.
     */
    public static String deliverForTest(ServerPlayer sp, long pos, String orderId) {
        return deliver(sp, pos, orderId);
    }

    /** @return le message de réussite, ou l'erreur préfixée par "!". */
    static String deliver(ServerPlayer sp, long pos, String orderId) {
        // Client, seller and machine are resolved again because they may have changed since the
        // view was sent.
        NationData d = NationData.get(sp.getServer());
        Nation client = d.machineOwner(pos);
        Nation seller = d.ofPlayer(sp.getUUID());
        if (client == null || seller == null || client == seller)
            return "!Cet Entrepôt n'est pas celui d'un client.";
        var wh = client.machines.get(pos);
        if (!receiving(wh)) return "!Cet Entrepôt n'existe plus.";
        // On ne livre que la commande choisie.
        FreightOrder o = null;
        // Accepts only an id still among the current pending orders for this client.
        for (FreightOrder x : ordersFor(d, seller, client)) if (x.id.toString().equals(orderId)) o = x;
        if (o == null) return "!Cette commande n'est plus à livrer.";

        // Passed to check and to settle for the settlement time.
        long now = System.currentTimeMillis();
        // The pool is rebuilt so that items moved after the view was shown are taken into account.
        Pool pool = pool(sp, d, seller, BlockPos.of(pos));
        // Revérification complète côté serveur.
        Check c = check(d, seller, client, wh, o, pool, now);
        // Errors name the order label so the player sees which order failed.
        if (!c.ok()) return "!« " + o.label + " » : " + c.error() + ".";

        // Objets : sur le vendeur d'abord, puis dans les véhicules.
        var oit = CommerceService.item(o.item);
        // The probe is empty for unknown items; sale orders then have c.items() of 0 and take
        // nothing here.
        ItemStack probe = oit == null ? ItemStack.EMPTY : new ItemStack(oit);
        boolean weapon = !probe.isEmpty() && CommerceService.isWeapon(probe);
        List<ItemStack> taken = new ArrayList<>();
        // Removes only the share check gave to items; vehicles cover the rest.
        int left = c.items();
        List<Slot> all = new ArrayList<>(pool.carried);
        all.addAll(pool.inVehicles);
        for (Slot s : all) {
            if (left <= 0) break;
            ItemStack st = s.peek();
            if (st.isEmpty() || !ItemKeys.matches(st, o.item)
                    || !CommerceService.exportable(st, seller.countryId)) continue;
            // The slot may yield less than it showed or nothing at all; left drops only by what
            // was really taken.
            ItemStack got = s.take(Math.min(left, st.getCount()));
            if (got.isEmpty()) continue;
            // Marks the real stacks the same way planned marked its copies.
            if (weapon && CommerceService.origin(got).isEmpty())
                CommerceService.markOrigin(got, seller.countryId);
            taken.add(got);
            left -= got.getCount();
        }
        // Ce qui ne rentre pas revient au vendeur.
        int moved = 0;
        // moved starts at everything taken and loses whatever comes back.
        for (ItemStack st : taken) moved += st.getCount();
        // insertGroup returns what did not fit; it goes back into the seller's inventory, or is
        // dropped at the seller's feet when that is full.
        List<ItemStack> back = CommerceService.insertGroup(CommerceService.group(client, wh), taken);
        for (ItemStack b : back) {
            moved -= b.getCount();
            if (!sp.getInventory().add(b)) sp.drop(b, false);
        }
        // A research purchase is recorded once per delivery, from the first taken stack, and only
        // for weapons when something stayed in the warehouse.
        if (moved > 0 && weapon) ResearchGates.recordPurchase(client, taken.get(0));

        // Véhicules : ils passent au client, sur place.
        int handed = 0;
        // Hands over at most c.vehicles() vehicles, taken in the same order vehiclesFor returned
        // during check.
        for (Entity v : pool.vehiclesFor(o.item)) {
            if (handed >= c.vehicles()) break;
            // An existing upkeep record is moved to the client, keeping its entity and price.
            var t = d.vehicles.get(v.getUUID());
            if (t != null)
                d.vehicles.put(v.getUUID(), new FleetUpkeep.Tracked(client.id, t.entity(), t.price()));
            // Points the fallback owner at the client as well as the registered owner.
            LAST_NATION.put(v.getUUID(), client.id);
            VehicleAccess.setOwner(v, client.id);
            v.getPersistentData().remove("paxSale");         // livré, il n'est plus à vendre
            // The research key is "entity:" followed by the entity type id.
            ResearchGates.recordPurchaseKey(client, "entity:" + BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()));
            handed++;
        }

        // Items and vehicles add up into one delivered count.
        int total = moved + handed;
        if (total <= 0) return "!Rien n'a pu être livré.";
        // Returned items can leave a shortfall: need 10 with 2 sent back adds 8, and the order is
        // not settled.
        o.delivered += total;
        List<FreightService.Note> notes = new ArrayList<>();
        // Only a completed order is settled; settle fills notes for the nations concerned.
        if (o.delivered >= o.total())            // Commande complète : on la règle.
            FreightService.settle(d, o, false, 0, null, now, notes);
        // Marks the saved data as changed so the order and vehicle changes are stored.
        d.setDirty();
        // Each note goes to its own nation; good ones get a hand-delivery suffix.
        for (FreightService.Note n : notes) {
            Nation target = d.byId(n.nation());
            if (target != null)
                NationTicker.notify(sp.getServer(), target,
                        n.good() ? Msg.ok(Tr.f("%s (en mains propres)", n.text())) : Msg.error(n.text()));
        }
        sp.serverLevel().playSound(null, BlockPos.of(pos),
                SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 1f, 0.9f);
        // Pluralises "objet" and adds the vehicle part only when at least one was handed over.
        return Tr.f("« %s » livré à %s : %s objet%s%s.",
                o.label, client.officialName(), total, total > 1 ? "s" : "",
                handed > 0 ? Tr.f(" dont %s véhicule%s remis sur place", handed, handed > 1 ? "s" : "") : "");
    }

    // ============================ client ============================

    static void send(ServerPlayer sp, long pos, boolean open, String msg, boolean err) {
        // A client without the delivery payload channel gets a chat message instead of the view.
        if (!sp.connection.hasChannel(DeliveryViewPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("Mettez Pax Territoires à jour pour livrer en mains propres."));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation client = d.machineOwner(pos);
        Nation seller = d.ofPlayer(sp.getUUID());
        // Ends quietly when either nation is gone.
        if (client == null || seller == null) return;
        var wh = client.machines.get(pos);
        long now = System.currentTimeMillis();
        Pool pool = pool(sp, d, seller, BlockPos.of(pos));
        List<DeliveryViewPayload.Row> rows = new ArrayList<>();
        // Every row is checked against the same freshly built pool.
        for (FreightOrder o : ordersFor(d, seller, client)) {
            Check c = check(d, seller, client, wh, o, pool, now);
            // The carried and in-vehicle counts are shown whether or not the check passes.
            int carried = Pool.count(pool.carried, o.item, seller.countryId);
            int inVeh = Pool.count(pool.inVehicles, o.item, seller.countryId);
            int veh = pool.vehiclesFor(o.item).size();
            String have = Tr.f("vous avez %s : %s sur vous · %s dans les véhicules%s",
                    carried + inVeh + veh, carried, inVeh,
                    veh > 0 ? Tr.f(" · %s véhicule%s à remettre", veh, veh > 1 ? "s" : "") : "");
            // Sale orders show the sale name, the container key gets a fixed label, and other
            // items their item name.
            String what = VehicleSale.is(o.item) ? VehicleSale.name(o.item)
                    : o.item.equals(SBW_CONTAINER) ? Tr.f("véhicule Superb Warfare (en conteneur ou sur roues)")
                    : ItemKeys.name(o.item);
            // The detail shows the remaining amount, plus the price when positive.
            String detail = c.need() + " × " + what
                    + (o.price > 0 ? " · " + Money.fmt(o.price) : "");
            // A failed row puts its error before the availability text.
            rows.add(new DeliveryViewPayload.Row(o.id.toString(), o.label, detail,
                    c.ok() ? have : c.error() + " · " + have, c.ok()));
        }
        String subtitle = Tr.f("Toute la commande d'un coup. Paiement, douane et PP comme par le train. " +
                "Véhicules à moins de %s blocs de l'Entrepôt (les vôtres, personne à bord).",
                Config.get(Config.HAND_DELIVERY_RADIUS));
        // open distinguishes opening the view from refreshing one already shown.
        PacketDistributor.sendToPlayer(sp, new DeliveryViewPayload(pos, open,
                Tr.f("Livraison à %s", client.officialName()), msg, err, subtitle, rows));
    }

    // ============================ autonomie ============================

    /** Retient la nation du joueur qui monte dans un véhicule. */
    private static void onMount(EntityMountEvent e) {
        // Server side only, and only on mounting, not on dismounting.
        if (!e.isMounting() || e.getLevel().isClientSide()) return;
        if (!(e.getEntityMounting() instanceof ServerPlayer sp)) return;
        Entity v = e.getEntityBeingMounted();
        // Only entities the garage counts as vehicles are recorded.
        if (!GarageService.isVehicle(v)) return;
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        // Riders without a nation leave the previous entry in place.
        if (n != null) LAST_NATION.put(v.getUUID(), n.id);
        // Above 20000 entries the whole map is emptied, so ownerless vehicles lose their fallback
        // nation until someone mounts them again.
        if (LAST_NATION.size() > 20000) LAST_NATION.clear();
    }

    /**
     * Server tick counter that paces onTick.
     */
    private static int ticks;

    /** Entrepôts signalés à chaque joueur, et quand. */
    private static final Map<UUID, Map<Long, Long>> ALERTED = new HashMap<>();

    private static void onTick(ServerTickEvent.Post e) {
        // Runs every 40 server ticks, two seconds at 20 ticks per second.
        if (++ticks % 40 != 0 || !Config.get(Config.HAND_DELIVERY)) return;
        MinecraftServer server = e.getServer();
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.level().dimension() != Level.OVERWORLD) continue;
            Nation seller = d.ofPlayer(sp.getUUID());
            if (seller == null) continue;
            // Commandes en attente du vendeur, par client.
            Map<UUID, List<FreightOrder>> byClient = new LinkedHashMap<>();
            // LinkedHashMap keeps clients in the order their pending orders appear.
            for (FreightOrder o : FreightService.pending(d, seller))
                byClient.computeIfAbsent(o.to, k -> new ArrayList<>()).add(o);
            if (byClient.isEmpty()) continue;
            // Read once per player, and used for both the alert distance and the pool.
            int r = Config.get(Config.HAND_DELIVERY_RADIUS);
            for (var en : byClient.entrySet()) {
                Nation client = d.byId(en.getKey());
                if (client == null) continue;
                for (Machine m : client.machines.values()) {
                    if (!receiving(m)) continue;
                    // Spherical test from the player to the machine, r² in blocks; for r=16 the
                    // limit is 256. The pool's search is a cube instead.
                    if (sp.blockPosition().distSqr(BlockPos.of(m.pos)) > (long) r * r)
                        continue;
                    // Per-player map from machine position to the last alert time in milliseconds.
                    Map<Long, Long> last = ALERTED.computeIfAbsent(sp.getUUID(), k -> new HashMap<>());
                    // 300000 ms is five minutes per player and machine.
                    if (now - last.getOrDefault(m.pos, 0L) < 300_000) continue; // déjà prévenu, cinq minutes
                    // The pool is centred on this machine, as a click on it would build it.
                    Pool pool = pool(sp, d, seller, BlockPos.of(m.pos));
                    List<String> ready = new ArrayList<>();
                    for (FreightOrder o : en.getValue())
                        if (check(d, seller, client, m, o, pool, now).ok()) ready.add("« " + o.label + " »");
                    // No timestamp is stored when nothing is ready, so the machine is checked
                    // again on the next cycle.
                    if (ready.isEmpty()) continue;
                    last.put(m.pos, now);
                    sp.sendSystemMessage(Msg.ok(Tr.f("Entrepôt de %s : livraison possible de %s. Clic droit sur l'Entrepôt pour livrer.",
                            client.officialName(), String.join(", ", ready))));
                    TerritoryTracker.actionBar(sp, Tr.f("Livraison possible : clic droit sur l'Entrepôt de %s", client.officialName()), 0x7BC67B);
                    sp.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.8f, 1.2f);
                    break;                            // une seule alerte par client
                }
            }
        }
    }

    // ============================ accès ============================

    /** L'inventaire d'un véhicule Superb Warfare, lu par réflexion. */
    static final class SbwAccess {
        private static Method inventory, hasContainer;
        private static boolean looked;

        /**
         * The class lookup happens only once; if it fails, both methods stay null and every later
         * call returns null.
         */
        static IItemHandler inventory(Entity e) {
            if (!looked) {
                looked = true;
                try {
                    Class<?> c = Class.forName("com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity");
                    inventory = c.getMethod("getInventory");
                    hasContainer = c.getMethod("hasContainer");
                } catch (ReflectiveOperationException ignored) {}
            }
            // Non-instances of the declaring class are rejected before any invoke.
            if (inventory == null || !inventory.getDeclaringClass().isInstance(e)) return null;
            try {
                // A vehicle without a container yields null even though getInventory exists.
                if (!(Boolean) hasContainer.invoke(e)) return null;
                // The handler is used only when the result really implements IItemHandler.
                return inventory.invoke(e) instanceof IItemHandler h ? h : null;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return null;
            }
        }
    }

    /** Les coffres d'un véhicule MTS, lus par réflexion. */
    static final class IvAccess {
        /** Les coffres portés par ce véhicule, vide si ce n'en est pas un. */
        static List<Object> inventories(Entity e) {
            // Any entity of another type, or any reflection failure, yields an empty list, so no
            // cargo is added.
            List<Object> out = new ArrayList<>();
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString()
                    .equals("mts:builder_existing")) return out;
            try {
                // The wrapped vehicle object sits in the field "entity", searched along the class
                // chain.
                Object vehicle = field(e, "entity");
                if (vehicle == null) return out;
                // allParts must be a public field holding a List.
                Object parts = vehicle.getClass().getField("allParts").get(vehicle);
                if (!(parts instanceof List<?> list)) return out;
                for (Object part : list) {
                    // Les coffres sont des PartInteractable.
                    if (!part.getClass().getSimpleName().equals("PartInteractable")) continue;
                    // The inventory is read from a public field; null inventories are skipped.
                    Object inv = part.getClass().getField("inventory").get(part);
                    if (inv != null) out.add(inv);
                }
            } catch (ReflectiveOperationException | RuntimeException ex) {
            }
            return out;
        }

        /**
         * Returns 0 on failure, so pool adds no slots for that inventory.
         */
        static int size(Object inv) {
            try {
                return (Integer) inv.getClass().getMethod("getSize").invoke(inv);
            } catch (ReflectiveOperationException | RuntimeException ex) { return 0; }
        }

        /** La pile de l'emplacement i. */
        static ItemStack stack(Object inv, int i) {
            // getStack returns a wrapper whose "stack" field holds the ItemStack; anything else
            // reads as empty.
            try {
                Object w = inv.getClass().getMethod("getStack", int.class).invoke(inv, i);
                Object st = w == null ? null : field(w, "stack");
                return st instanceof ItemStack s ? s : ItemStack.EMPTY;
            } catch (ReflectiveOperationException | RuntimeException ex) { return ItemStack.EMPTY; }
        }

        /**
         * The slot is changed only when removeFromSlot returns true; any failure returns false.
         */
        static boolean remove(Object inv, int i, int n) {
            try {
                return (Boolean) inv.getClass().getMethod("removeFromSlot", int.class, int.class).invoke(inv, i, n);
            } catch (ReflectiveOperationException | RuntimeException ex) { return false; }
        }

        /** Lit un champ déclaré dans la classe de l'objet ou l'une de ses parentes. */
        static Object field(Object o, String name) throws IllegalAccessException {
            // Walks from the object's class up through its superclasses; null means no such field
            // or a null value.
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    // setAccessible lets private fields be read.
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException ignored) {}
            }
            return null;
        }
    }
}
