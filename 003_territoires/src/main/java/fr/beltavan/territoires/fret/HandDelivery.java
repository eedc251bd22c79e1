/*
 * Lets a seller nation hand a pending freight order over directly at a client's Warehouse or
 * Depot, instead of sending it by train. A right-click on such a machine opens a delivery screen
 * built by send. Actions from that screen come back through handle, which calls deliver. Every
 * path first gathers a Pool of slots from the player's inventory and from the seller's nearby
 * vehicles. It then runs check on each order before anything moves. deliver then takes the items,
 * inserts them into the client's machines, reassigns handed-over vehicles and settles the order
 * once it is complete. A tick listener reminds sellers who stand near such machines. onMount fills
 * LAST_NATION, which belongs consults for vehicles that have no upkeep record.
 */
package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.commerce.Money;
import fr.beltavan.territoires.event.ContainerLock;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.event.TerritoryTracker;
import fr.beltavan.territoires.garage.GarageService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.network.DeliveryViewPayload;
import fr.beltavan.territoires.util.Msg;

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
 * Remise EN MAINS PROPRES d'une commande de fret : le vendeur livre à l'Entrepôt
 * du client ce qu'il porte sur lui ou dans ses véhicules proches, au lieu de
 * passer par le train.
 */
public final class HandDelivery {
    private HandDelivery() {
    }

    /** Le conteneur de Superb Warfare. */
    public static final String SBW_CONTAINER = "superbwarfare:container";

    // =====================================================================
    //  MÉMOIRE - qui a conduit quoi, pour distinguer le vôtre du prêté
    // =====================================================================
    /** Entité -> id de la nation qui l'a conduite en dernier. */
    private static final Map<UUID, UUID> LAST_NATION = new HashMap<>();
    /** Dernier rappel par joueur : porte -> date. Cinq minutes de silence. */
    private static final Map<UUID, long[]> ALERTED = new HashMap<>();
    /**
     * Counts every server tick. onTick only does its scan when this reaches a multiple of 40,
     * which is about every two seconds at the usual 20 ticks per second.
     */
    private static int ticks;

    // =====================================================================
    //  BRANCHEMENT
    // =====================================================================
    public static void register(IEventBus bus) {
        // Priorité haute : on passe avant l'ouverture de l'Entrepôt.
        bus.addListener(EventPriority.HIGHEST, HandDelivery::onUseBlock);
        // onMount records who rides each vehicle, and onTick drives the reminders; both run at
        // default priority.
        bus.addListener(HandDelivery::onMount);
        bus.addListener(HandDelivery::onTick);
    }

    // =====================================================================
    //  LES SOURCES - chez vous et dans vos soutes
    // =====================================================================
    interface Slot {
        /**
         * Returns the current stack without removing anything. Callers only read it, and they copy
         * it before changing any count.
         */
        ItemStack peek();
        /** Retire jusqu'à {@code n}, rend ce qui a vraiment bougé. */
        ItemStack take(int n);
    }

    /**
     * Slot i of the player's own Inventory. removeItem splits off up to n from that slot, and
     * setChanged marks the inventory as modified.
     */
    record PlayerSlot(Inventory inv, int i) implements Slot {
        public ItemStack peek() {
            return inv.getItem(i);
        }

        public ItemStack take(int n) {
            ItemStack out = inv.removeItem(i, n);
            inv.setChanged();
            return out;
        }
    }

    /**
     * Any RuntimeException from the handler becomes an empty stack. A failing vehicle inventory
     * then counts as holding nothing instead of aborting the whole scan or delivery. extractItem
     * with simulate set to false really removes the items.
     */
    record HandlerSlot(IItemHandler h, int i) implements Slot {
        public ItemStack peek() {
            try {
                return h.getStackInSlot(i);
            } catch (RuntimeException ex) {
                return ItemStack.EMPTY;
            }
        }

        public ItemStack take(int n) {
            try {
                return h.extractItem(i, n, false);
            } catch (RuntimeException ex) {
                return ItemStack.EMPTY;
            }
        }
    }

    /**
     * The slot of an inventory object reached only through IvAccess. take copies min(n, current
     * count) and returns that copy only if IvAccess.remove reports success. For example, with 10
     * in the slot and n = 4, it copies 4 and removes 4, then returns the 4-stack. If removal fails
     * it returns empty.
     */
    record IvSlot(Object inv, int i) implements Slot {
        public ItemStack peek() {
            return IvAccess.stack(inv, i);
        }

        public ItemStack take(int n) {
            ItemStack st = peek().copyWithCount(Math.min(n, peek().getCount()));
            return IvAccess.remove(inv, i, st.getCount()) ? st : ItemStack.EMPTY;
        }
    }

    /** Tout ce qu'on peut prendre : sur soi et dans les vôtres à proximité. */
    static final class Pool {
        /**
         * Main inventory slots first, then the off-hand. Both deliver and planned walk carried
         * before inVehicles, so the player's own items are always used first.
         */
        final List<Slot> carried = new ArrayList<>();
        /**
         * Cargo slots of the qualifying vehicles, from either reflective accessor.
         */
        final List<Slot> inVehicles = new ArrayList<>();
        final List<Entity> vehicles = new ArrayList<>(); // véhicules à remettre eux-mêmes

        /** Ce qu'une commande peut tirer, vraiment exportable. */
        int count(String item, String country) {
            // Counts only stacks that match the item id and are exportable for the seller's
            // country. Vehicles offered as goods are counted separately, through vehiclesFor.
            return count(carried, item, country) + count(inVehicles, item, country);
        }

        static int count(List<Slot> slots, String item, String country) {
            int c = 0;
            for (Slot s : slots) {
                ItemStack st = s.peek();
                if (!st.isEmpty() && CommerceService.itemId(st).equals(item)
                        && CommerceService.exportable(st, country))
                    c += st.getCount();
            }
            return c;
        }

        /** Les véhicules qui font l'affaire pour ce poste. */
        List<Entity> vehiclesFor(String item) {
            // Matches on goodsId. A vehicle whose goodsId is null never matches, because
            // item.equals(null) is false.
            List<Entity> out = new ArrayList<>();
            for (Entity e : vehicles)
                if (item.equals(goodsId(e))) out.add(e);
            return out;
        }
    }

    /** Le vôtre : suivi à votre nom pour l'entretien, ou sinon conduit par vous le
     *  plus récemment. */
    static boolean belongs(NationData d, Nation seller, Entity e) {
        // An upkeep record always decides when one exists. A vehicle tracked under another nation
        // is not yours, even if you rode it last. Only untracked vehicles fall back on
        // LAST_NATION.
        FleetUpkeep.Tracked t = d.vehicles.get(e.getUUID());
        if (t != null) return t.nation().equals(seller.id);
        return seller.id.equals(LAST_NATION.get(e.getUUID()));
    }

    /** L'identifiant de marchandise d'un véhicule, ou {@code null} s'il ne se vend pas tel quel. */
    static String goodsId(Entity e) {
        // Ce qui se remballe en conteneur Superb Warfare se vend comme conteneur.
        if (ContainerLock.repacksIntoContainer(e)) return SBW_CONTAINER;
        // Registry key of the entity type, as text.
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString();
        // Immersive Vehicles : l'identifiant se reconstitue à partir du pack et du modèle.
        if (type.equals("mts:builder_existing") && GarageService.isVehicle(e)) {
            // Reads pack, system and sub names from the saved NBT and joins them as "mts:" +
            // packID + "." + systemName + subName. For example, packID "p", systemName "car" and
            // subName "_red" give "mts:p.car_red". A missing tag reads as an empty string.
            CompoundTag t = e.saveWithoutId(new CompoundTag());
            return "mts:" + t.getString("packID") + "." + t.getString("systemName") + t.getString("subName");
        }
        // Any other vehicle type is not sold as goods in its own right.
        return null;
    }

    /** Rassemble l'inventaire du joueur et ceux de ses véhicules autour de l'Entrepôt. */
    static Pool pool(ServerPlayer sp, NationData d, Nation seller, BlockPos warehouse) {
        Pool p = new Pool();
        Inventory inv = sp.getInventory();
        for (int i = 0; i < inv.items.size(); i++) p.carried.add(new PlayerSlot(inv, i));
        // Index 40 is the off-hand in the vanilla Inventory. The loop above covers only the 36
        // main slots, so armour slots are never offered.
        p.carried.add(new PlayerSlot(inv, 40)); // main secondaire

        // AABB(warehouse).inflate(r) is a cube reaching r blocks past the warehouse block on every
        // side, not a sphere.
        int r = Config.get(Config.HAND_DELIVERY_RADIUS);
        for (Entity e : sp.serverLevel().getEntities((Entity) null,
                new AABB(warehouse).inflate(r), GarageService::isVehicle)) {
            // Only the seller's own vehicles take part, as decided by belongs.
            if (!belongs(d, seller, e)) continue;
            String goods = goodsId(e);
            IItemHandler h = SbwAccess.inventory(e);
            if (h != null)
                for (int i = 0; i < h.getSlots(); i++) {
                    // Probes each slot before adding it. The first slot that throws ends the scan
                    // of this handler, so only the slots before it are used.
                    try {
                        h.getStackInSlot(i);
                    } catch (RuntimeException ex) {
                        break;
                    }
                    p.inVehicles.add(new HandlerSlot(h, i));
                }
            // For other entity types inventories returns an empty list, so nothing is added.
            for (Object c : IvAccess.inventories(e))
                for (int i = 0; i < IvAccess.size(c); i++) p.inVehicles.add(new IvSlot(c, i));
            // Un véhicule-marchandise sans personne à bord peut être remis lui-même.
            if (goods != null && !GarageService.ridden(sp.serverLevel(), e)) p.vehicles.add(e);
        }
        return p;
    }

    /** Une porte qui reçoit : un Entrepôt ou un Dépôt du client. */
    static boolean receiving(Machine m) {
        // Null-safe, because machine lookups by position may find nothing.
        return m != null && (m.type.isWarehouse() || m.type == Machine.Type.DEPOT);
    }

    /** Les commandes en attente de ce client chez vous. */
    static List<FreightOrder> ordersFor(NationData d, Nation seller, Nation client) {
        // Keeps only the pending orders whose destination is this client.
        List<FreightOrder> l = new ArrayList<>();
        for (FreightOrder o : FreightService.pending(d, seller))
            if (o.to.equals(client.id)) l.add(o);
        return l;
    }

    // =====================================================================
    //  LE CALCUL - verdict commande par commande
    // =====================================================================
    /** Ce qui se calcule AVANT de toucher à quoi que ce soit : {@code error} posé,
     *  on ne prend rien. */
    record Check(FreightOrder order, int need, int items, int vehicles, String error) {
        /**
         * A Check is acceptable exactly when no error text was set.
         */
        boolean ok() {
            return error == null;
        }
    }

    /** Refusé -> rien, et pourquoi. */
    static Check check(NationData d, Nation seller, Nation client, Machine wh,
                       FreightOrder o, Pool pool, long now) {
        // What is still owed. With a total of 10 and 3 already delivered, need is 7.
        int need = o.total() - o.delivered; // le reste dû
        // An order with a non-empty preset is always refused here.
        if (!o.preset.isEmpty())
            return new Check(o, need, 0, 0, "plans de licence : par le train uniquement");
        Item it = CommerceService.item(o.item);
        if (it == null) return new Check(o, need, 0, 0, "objet inconnu");

        // Items are used first and vehicles cover the rest. With need 7, 5 items and 4 vehicles:
        // useItems = 5 and useVeh = min(2, 4) = 2, which is accepted. With 3 items and 1 vehicle,
        // the message reads "il en manque 3".
        int items = pool.count(o.item, seller.countryId);
        int veh = pool.vehiclesFor(o.item).size();
        int useItems = Math.min(need, items);
        int useVeh = Math.min(need - useItems, veh);
        if (useItems + useVeh < need)
            return new Check(o, need, items, veh, "il en manque " + (need - useItems - useVeh));

        ItemStack probe = new ItemStack(it);
        // Weapon quota, skipped for quotaFree orders. max = floor((stock + items + veh + done) ×
        // pct / 100). With stock 20, items 5, veh 0, done 5 and pct 25, max = floor(30 × 0.25) =
        // 7. That leaves 7 − 5 = 2 allowed, so a need of 3 is refused with "2 au maximum". items
        // and veh here are the full pool counts, not the amounts that would be used.
        if (CommerceService.isWeapon(probe) && !o.quotaFree) {
            int done = CommerceService.exportedLastWeek(seller, o.item, now);
            int max = (int) Math.floor((CommerceService.count(seller, o.item, true) + items + veh + done)
                    * CommerceService.quotaPct(seller) / 100.0);
            if (max - done < need)
                return new Check(o, need, items, veh, "quota d'export d'armes dépassé (" + Math.max(0, max - done) + " au maximum cette semaine)");
        }
        // Seuls les objets demandent de la place : on simule le remplissage réel
        // des machines du client.
        if (useItems > 0 && !fits(CommerceService.group(client, wh),
                planned(pool, o.item, seller.countryId, useItems, CommerceService.isWeapon(probe))))
            return new Check(o, need, items, veh, "cet Entrepôt est trop plein");
        // On success the Check carries the amounts to move (useItems, useVeh). Failed Checks carry
        // the full pool counts instead, which send never reads back.
        return new Check(o, need, useItems, useVeh, null);
    }

    /** Les stacks qu'on tirerait pour {@code qty}, les armes marquées de leur
     *  origine comme à la livraison. */
    static List<ItemStack> planned(Pool pool, String item, String country, int qty, boolean weapon) {
        // Walks the slots in the same order as deliver and copies each stack, so nothing moves.
        // Weapons get the origin mark that deliver will add, so fits compares the same components
        // that will really be inserted.
        List<ItemStack> out = new ArrayList<>();
        int left = qty;
        List<Slot> all = new ArrayList<>(pool.carried);
        all.addAll(pool.inVehicles);
        for (Slot s : all) {
            if (left <= 0) break;
            ItemStack st = s.peek();
            if (st.isEmpty() || !CommerceService.itemId(st).equals(item)
                    || !CommerceService.exportable(st, country)) continue;
            ItemStack c = st.copyWithCount(Math.min(left, st.getCount()));
            if (weapon && CommerceService.origin(c).isEmpty()) CommerceService.markOrigin(c, country);
            out.add(c);
            left -= c.getCount();
        }
        return out;
    }

    /** Tout doit tenir. Simulation pure, on remplit une copie des machines. */
    static boolean fits(List<Machine> group, List<ItemStack> stacks) {
        // Copies every slot of every machine in the group, in group order. The real inventories
        // are never touched.
        List<ItemStack> sim = new ArrayList<>();
        for (Machine m : group)
            for (ItemStack s : m.inventory.getItems()) sim.add(s.copy());
        // Stacks are placed one after another into the same simulation, so later stacks see the
        // space used by earlier ones.
        for (ItemStack in : stacks) {
            int rest = in.getCount();
            // First pass: tops up existing stacks that have the same item and components and are
            // not yet full.
            for (ItemStack s : sim) {
                if (rest <= 0) break;
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, in)
                        && s.getCount() < s.getMaxStackSize()) {
                    int t = Math.min(rest, s.getMaxStackSize() - s.getCount());
                    s.grow(t);
                    rest -= t;
                }
            }
            // Second pass: fills empty slots, each with up to the incoming stack's maximum size.
            // For 70 items with a maximum of 64, one existing stack of 60 and two empty slots: 60
            // becomes 64 (66 left), the first empty slot gets 64 (2 left), and the second gets 2.
            for (int i = 0; i < sim.size() && rest > 0; i++)
                if (sim.get(i).isEmpty()) {
                    int t = Math.min(rest, in.getMaxStackSize());
                    sim.set(i, in.copyWithCount(t));
                    rest -= t;
                }
            // Any remainder means the whole set does not fit.
            if (rest > 0) return false;
        }
        return true;
    }

    // =====================================================================
    //  LA PORTE - l'écran de livraison remplace l'écran de stockage
    // =====================================================================
    /** Clic droit sur l'Entrepôt d'un client qui vous a passé commande : ouvre
     *  l'écran de livraison. Sinon, rien n'est annulé. */
    private static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // Server only, and only while the feature is enabled.
        if (e.getLevel().isClientSide() || !Config.get(Config.HAND_DELIVERY)) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Le commerce n'a lieu que dans le monde principal.
        if (e.getLevel().dimension() != Level.OVERWORLD) return;
        NationData d = NationData.get(sp.getServer());
        // The packed position is the key used by machineOwner and by the machines maps.
        long pos = e.getPos().asLong();
        Nation client = d.machineOwner(pos);
        Nation seller = d.ofPlayer(sp.getUUID());
        // Your own nation's machines, machines that do not receive, and positions no nation owns
        // all keep the normal interaction.
        if (client == null || seller == null || client == seller || !receiving(client.machines.get(pos))) return;
        if (ordersFor(d, seller, client).isEmpty()) return; // rien à livrer : interaction normale
        // Cancelling prevents the Warehouse's own screen from opening. SUCCESS makes the click
        // count as handled.
        e.setCanceled(true); // sinon l'Entrepôt s'ouvrirait
        e.setCancellationResult(InteractionResult.SUCCESS);
        // open = true asks for the screen to be opened. Refreshes sent from handle pass false.
        send(sp, pos, true, "", false);
    }

    /**
     * arg has the form "pos|orderId", where pos is a packed long. The split limit of -1 keeps
     * trailing empty fields. A position that cannot be parsed is ignored silently.
     */
    public static void handle(ServerPlayer sp, String action, String arg) {
        String[] a = arg.split("\\|", -1);
        long pos;
        try {
            pos = Long.parseLong(a[0]);
        } catch (NumberFormatException ex) {
            return;
        }
        // The player must be within 12 blocks of the position (squared distance 144).
        if (sp.blockPosition().distSqr(BlockPos.of(pos)) > 12 * 12) {
            sp.sendSystemMessage(Msg.error("Approchez-vous de l'Entrepôt du client."));
            return;
        }
        String r = "";
        // Only "deliv_do" with an order id delivers. Any other action simply refreshes the view
        // with an empty message.
        if (action.equals("deliv_do") && a.length > 1) r = deliver(sp, pos, a[1]);
        // A leading "!" marks an error. It is stripped before display and turned into the err
        // flag.
        boolean err = r.startsWith("!");
        send(sp, pos, false, err ? r.substring(1) : r, err);
    }

    /** Livre la commande entière si tout est bon. Un message commençant par
     *  {@code !} est une erreur. */
    static String deliver(ServerPlayer sp, long pos, String orderId) {
        // Everything is checked again here, because ownership, the machine or the order may have
        // changed since the screen was built.
        NationData d = NationData.get(sp.getServer());
        Nation client = d.machineOwner(pos);
        Nation seller = d.ofPlayer(sp.getUUID());
        if (client == null || seller == null || client == seller) return "!Cet Entrepôt n'est pas celui d'un client.";
        Machine wh = client.machines.get(pos);
        if (!receiving(wh)) return "!Cet Entrepôt n'existe plus.";
        FreightOrder o = null;
        // Matches the order UUID sent back from a view row. If ids repeated, the last match would
        // be used.
        for (FreightOrder x : ordersFor(d, seller, client)) if (x.id.toString().equals(orderId)) o = x;
        if (o == null) return "!Cette commande n'est plus à livrer."; // déjà soldée, ou annulée depuis

        long now = System.currentTimeMillis();
        // The pool and the check are rebuilt right before anything moves, so items that left the
        // inventory in the meantime are noticed.
        Pool pool = pool(sp, d, seller, BlockPos.of(pos));
        Check c = check(d, seller, client, wh, o, pool, now);
        if (!c.ok()) return "!« " + o.label + " » : " + c.error() + ".";

        // CommerceService.item is non-null here, because check already refused unknown items.
        ItemStack probe = new ItemStack(CommerceService.item(o.item));
        boolean weapon = CommerceService.isWeapon(probe);

        // 1) On prend, sur soi puis dans les véhicules.
        List<ItemStack> taken = new ArrayList<>();
        // Starts from c.items(), which on success equals useItems and is never more than need.
        int left = c.items();
        List<Slot> all = new ArrayList<>(pool.carried);
        all.addAll(pool.inVehicles);
        for (Slot s : all) {
            if (left <= 0) break;
            ItemStack st = s.peek();
            if (st.isEmpty() || !CommerceService.itemId(st).equals(o.item)
                    || !CommerceService.exportable(st, seller.countryId)) continue;
            // take may move less than asked, or nothing. left only goes down by what really moved,
            // and empty results are skipped.
            ItemStack got = s.take(Math.min(left, st.getCount()));
            if (got.isEmpty()) continue;
            // Les armes livrées portent l'origine du vendeur.
            if (weapon && CommerceService.origin(got).isEmpty()) CommerceService.markOrigin(got, seller.countryId);
            taken.add(got);
            left -= got.getCount();
        }

        // 2) On range chez le client ; ce qui ne tient pas revient au joueur et
        //    n'est pas compté.
        int moved = 0;
        for (ItemStack st : taken) moved += st.getCount();
        // insertGroup returns whatever did not fit. It is subtracted from moved and given back to
        // the player, or dropped at their feet if the inventory is full.
        List<ItemStack> back = CommerceService.insertGroup(CommerceService.group(client, wh), taken);
        for (ItemStack b : back) {
            moved -= b.getCount();
            if (!sp.getInventory().add(b)) sp.drop(b, false);
        }
        // moved > 0 guarantees that taken is non-empty. Its first stack serves as the sample item
        // for the research record.
        if (moved > 0 && weapon) ResearchGates.recordPurchase(client, taken.get(0));

        // 3) Les véhicules : remis sur place, ils changent de propriétaire.
        int handed = 0;
        // Hands over at most c.vehicles() vehicles. Only records change here: an upkeep entry
        // moves to the client with the same entity and price. LAST_NATION is set to the client, so
        // belongs stops treating the vehicle as the seller's.
        for (Entity v : pool.vehiclesFor(o.item)) {
            if (handed >= c.vehicles()) break;
            // Le suivi d'entretien passe au client, au même prix.
            FleetUpkeep.Tracked t = d.vehicles.get(v.getUUID());
            if (t != null) d.vehicles.put(v.getUUID(), new FleetUpkeep.Tracked(client.id, t.entity(), t.price()));
            LAST_NATION.put(v.getUUID(), client.id);
            ResearchGates.recordPurchaseKey(client, "entity:" + BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()));
            handed++;
        }

        // 4) Ça a bougé ? On compte. Rien ? On n'enregistre RIEN et on le dit.
        int total = moved + handed;
        // If nothing moved, the order, the quota and the notifications are all left untouched.
        if (total <= 0) return "!Rien n'a pu être livré.";

        if (weapon && !o.quotaFree)
            // Livré = compté dans le quota d'export d'armes.
            seller.armsExports.add(now + "|" + o.item + "|" + total);
        // Counts what really arrived. Returned leftovers are not included, so the order is settled
        // only once delivered reaches total.
        o.delivered += total;
        List<FreightService.Note> notes = new ArrayList<>();
        // Commande complète : on la solde.
        if (o.delivered >= o.total()) FreightService.settle(d, o, false, 0, null, now, notes);

        // Marks the saved data as changed, so the order, the quota entry and the ownership changes
        // persist.
        d.setDirty();
        // Each note goes to the nation named in it. A nation that is no longer found is skipped.
        for (FreightService.Note n : notes) {
            Nation target = d.byId(n.nation());
            if (target != null)
                NationTicker.notify(sp.getServer(), target,
                        n.good() ? Msg.ok(n.text() + " (en mains propres)") : Msg.error(n.text()));
        }
        sp.serverLevel().playSound(null, BlockPos.of(pos), SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 1.0F, 0.9F);
        // For example, total 5 with handed 2 gives "…: 5 objets dont 2 véhicules remis sur place."
        // The plural "s" appears only for counts above one.
        return "« " + o.label + " » livré à " + client.officialName() + " : " + total + " objet"
                + (total > 1 ? "s" : "") + (handed > 0 ? " dont " + handed + " véhicule" + (handed > 1 ? "s" : "") + " remis sur place" : "") + ".";
    }

    // =====================================================================
    //  VUE - ce qu'on remet, ce qu'on a, et à quoi on s'engage
    // =====================================================================
    static void send(ServerPlayer sp, long pos, boolean open, String msg, boolean err) {
        // The screen needs the client to have registered this payload channel. Without it the
        // player only gets a chat message.
        if (!sp.connection.hasChannel(DeliveryViewPayload.TYPE)) {
            // Pas de canal -> pas de paquet.
            sp.sendSystemMessage(Msg.error("Mettez Pax Territoires à jour pour livrer en mains propres."));
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation client = d.machineOwner(pos);
        Nation seller = d.ofPlayer(sp.getUUID());
        // If either nation is missing, nothing is sent at all.
        if (client == null || seller == null) return;
        Machine wh = client.machines.get(pos);
        long now = System.currentTimeMillis();
        Pool pool = pool(sp, d, seller, BlockPos.of(pos));
        List<DeliveryViewPayload.Row> rows = new ArrayList<>();
        // One row per pending order for this client, each judged by the same check used by
        // deliver.
        for (FreightOrder o : ordersFor(d, seller, client)) {
            Check c = check(d, seller, client, wh, o, pool, now);
            int carried = Pool.count(pool.carried, o.item, seller.countryId);
            int inVeh = Pool.count(pool.inVehicles, o.item, seller.countryId);
            int veh = pool.vehiclesFor(o.item).size();
            // Counts everything on hand, regardless of need. With 3 carried, 2 in vehicles and 1
            // vehicle the text reads "vous avez 6 : 3 sur vous · 2 dans les véhicules · 1 véhicule
            // à remettre".
            String have = "vous avez " + (carried + inVeh + veh) + " : " + carried + " sur vous · "
                    + inVeh + " dans les véhicules" + (veh > 0 ? " · " + veh + " véhicule" + (veh > 1 ? "s" : "") + " à remettre" : "");
            // Nom lisible du produit commandé.
            String what = o.item.equals(SBW_CONTAINER) ? "véhicule Superb Warfare (en conteneur ou sur roues)"
                    : CommerceService.item(o.item) == null ? o.item
                    : new ItemStack(CommerceService.item(o.item)).getHoverName().getString();
            // Shows the remaining quantity and, when positive, the formatted price.
            String detail = c.need() + " × " + what
                    + (o.price > 0 ? " · " + Money.fmt(o.price) : "");
            // The row id is the order UUID text that deliver matches. On a refusal, the error is
            // put in front of the stock summary.
            rows.add(new DeliveryViewPayload.Row(o.id.toString(), o.label, detail,
                    c.ok() ? have : c.error() + " · " + have, c.ok()));
        }

        String title = "Livraison à " + client.officialName();
        String note = "Toute la commande d'un coup. Paiement, douane et PP comme par le train."
                + " Véhicules à moins de " + Config.get(Config.HAND_DELIVERY_RADIUS) + " blocs de l'Entrepôt (les vôtres, personne à bord).";
        // The note repeats the configured radius that pool uses for vehicles.
        PacketDistributor.sendToPlayer(sp, new DeliveryViewPayload(pos, open, title, msg, err, note, rows));
    }

    // =====================================================================
    //  LE SUIVI DU PRÊT
    // =====================================================================
    private static void onMount(EntityMountEvent e) {
        // Acts only when a server player mounts, and only on a vehicle as defined by
        // GarageService.
        if (!e.isMounting() || e.getLevel().isClientSide()) return;
        if (!(e.getEntityMounting() instanceof ServerPlayer sp)) return;
        Entity v = e.getEntityBeingMounted();
        if (!GarageService.isVehicle(v)) return;
        Nation n = NationData.get(sp.getServer()).ofPlayer(sp.getUUID());
        if (n != null) LAST_NATION.put(v.getUUID(), n.id);
        // When the map grows past 20000 entries it is emptied completely, and rebuilding starts
        // from new mounts.
        if (LAST_NATION.size() > 20000) LAST_NATION.clear(); // borne : on repart de zéro
    }

    /** Date du dernier rappel pour cette porte (paires porte, date), ou -1. */
    private static long alertedAt(long[] last, long pos) {
        // last is a flat array of pairs: [pos0, time0, pos1, time1, …]. The i + 1 < length test
        // stops before an unpaired trailing value.
        if (last != null)
            for (int i = 0; i + 1 < last.length; i += 2)
                if (last[i] == pos) return last[i + 1];
        return -1L;
    }

    /** Retient le rappel de cette porte, en oubliant ceux de plus de cinq minutes. */
    private static long[] remember(long[] last, long pos, long now) {
        // Keeps pairs for other positions that are under five minutes old (300000 ms), drops any
        // old pair for pos, and appends (pos, now). For example, [A, now − 400000, B, now − 10000]
        // with pos C becomes [B, now − 10000, C, now].
        List<Long> keep = new ArrayList<>();
        if (last != null)
            for (int i = 0; i + 1 < last.length; i += 2)
                if (last[i] != pos && now - last[i + 1] < 300_000L) {
                    keep.add(last[i]);
                    keep.add(last[i + 1]);
                }
        long[] out = new long[keep.size() + 2];
        for (int i = 0; i < keep.size(); i++) out[i] = keep.get(i);
        out[keep.size()] = pos;
        out[keep.size() + 1] = now;
        return out;
    }

    // =====================================================================
    //  LE RAPPEL - livraison possible à proximité
    // =====================================================================
    private static void onTick(ServerTickEvent.Post e) {
        // Skips 39 ticks out of every 40, and skips everything while the feature is off.
        if (++ticks % 40 != 0 || !Config.get(Config.HAND_DELIVERY)) return;
        var server = e.getServer();
        NationData d = NationData.get(server);
        long now = System.currentTimeMillis();
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.level().dimension() != Level.OVERWORLD) continue; // commerce = monde principal
            Nation seller = d.ofPlayer(sp.getUUID());
            if (seller == null) continue;
            // Commandes en attente, regroupées par client.
            Map<UUID, List<FreightOrder>> byClient = new LinkedHashMap<>();
            for (FreightOrder o : FreightService.pending(d, seller))
                byClient.computeIfAbsent(o.to, k -> new ArrayList<>()).add(o);
            if (byClient.isEmpty()) continue;
            int r = Config.get(Config.HAND_DELIVERY_RADIUS);
            for (var en : byClient.entrySet()) {
                Nation client = d.byId(en.getKey());
                if (client == null) continue;
                for (Machine m : client.machines.values()) {
                    // The radius is squared as a double, matching distSqr.
                    if (!receiving(m) || sp.blockPosition().distSqr(BlockPos.of(m.pos)) > (double) r * r) continue;
                    long[] last = ALERTED.get(sp.getUUID());
                    long at = alertedAt(last, m.pos);
                    // Each machine is reminded at most once every five minutes per player.
                    if (at >= 0 && now - at < 300_000L) continue; // 5 min
                    // The pool is rebuilt for each machine, because the vehicle search is centred
                    // on that machine.
                    Pool pool = pool(sp, d, seller, BlockPos.of(m.pos));
                    List<String> ready = new ArrayList<>();
                    for (FreightOrder o : en.getValue())
                        if (check(d, seller, client, m, o, pool, now).ok()) ready.add("« " + o.label + " »");
                    if (ready.isEmpty()) continue;
                    // The reminder is recorded before any message is sent.
                    ALERTED.put(sp.getUUID(), remember(last, m.pos, now));
                    sp.sendSystemMessage(Msg.ok("Entrepôt de " + client.officialName()
                            + " : livraison possible de " + String.join(", ", ready)
                            + ". Clic droit sur l'Entrepôt pour livrer."));
                    TerritoryTracker.actionBar(sp, "Livraison possible : clic droit sur l'Entrepôt de "
                            + client.officialName(), 0x7BC67B);
                    sp.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
                    // At most one reminder per client per scan. The loop then moves on to the next
                    // client.
                    break;
                }
            }
        }
    }

    // =====================================================================
    //  LES LIAISONS - Superb Warfare et Immersive Vehicles, par réflexion
    // =====================================================================
    /** SEULE classe qui touche à Superb Warfare. Sans lui : {@code null}. */
    static final class SbwAccess {
        /**
         * Both methods stay null if the class cannot be found.
         */
        private static Method inventory, hasContainer;
        private static boolean looked;

        static IItemHandler inventory(Entity e) {
            if (!looked) {
                // Set before the lookup, so a failed lookup is never retried.
                looked = true;
                try {
                    Class<?> c = Class.forName("com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity");
                    inventory = c.getMethod("getInventory");
                    hasContainer = c.getMethod("hasContainer");
                } catch (ReflectiveOperationException ignored) {
                }
            }
            // Returns null when the lookup failed or the entity is not an instance of the class
            // that declares the method.
            if (inventory == null || !inventory.getDeclaringClass().isInstance(e)) return null;
            try {
                // A vehicle that has no container gives null. Reflection errors also give null.
                if (!(boolean) hasContainer.invoke(e)) return null;
                return inventory.invoke(e) instanceof IItemHandler h ? h : null;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return null;
            }
        }
    }

    /** Immersive Vehicles : réflexion d'un bout à l'autre. */
    static final class IvAccess {
        static List<Object> inventories(Entity e) {
            List<Object> out = new ArrayList<>();
            // Only that entity type is inspected. Every other entity gets an empty list.
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals("mts:builder_existing")) return out;
            try {
                // Reads the "entity" field, searching up the class hierarchy. The parts list is
                // then read as a public field.
                Object vehicle = field(e, "entity");
                if (vehicle == null) return out;
                Object parts = vehicle.getClass().getField("allParts").get(vehicle);
                if (!(parts instanceof List<?> list)) return out;
                for (Object part : list) {
                    // Keeps only parts whose simple class name is PartInteractable and whose
                    // public inventory field is non-null. Any failure returns the inventories
                    // collected so far.
                    if (!part.getClass().getSimpleName().equals("PartInteractable")) continue;
                    Object inv = part.getClass().getField("inventory").get(part);
                    if (inv != null) out.add(inv);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
            return out;
        }

        /**
         * 0 on any failure, so pool adds no slots for that inventory.
         */
        static int size(Object inv) {
            try {
                return (int) inv.getClass().getMethod("getSize").invoke(inv);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return 0;
            }
        }

        static ItemStack stack(Object inv, int i) {
            try {
                // getStack returns a wrapper, and the ItemStack is read from the wrapper's "stack"
                // field.
                Object w = inv.getClass().getMethod("getStack", int.class).invoke(inv, i);
                Object st = w == null ? null : field(w, "stack");
                return st instanceof ItemStack s ? s : ItemStack.EMPTY;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return ItemStack.EMPTY;
            }
        }

        static boolean remove(Object inv, int i, int n) {
            try {
                // Reports success as a boolean. Any failure counts as false, so IvSlot.take then
                // returns empty.
                return (boolean) inv.getClass().getMethod("removeFromSlot", int.class, int.class)
                        .invoke(inv, i, n);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return false;
            }
        }

        /**
         * Searches the class and then each superclass for a declared field of that name, and makes
         * it accessible. Returns null if none is found. IllegalAccessException reaches the
         * callers, which catch ReflectiveOperationException.
         */
        static Object field(Object o, String name) throws IllegalAccessException {
            Class<?> c = o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            return null;
        }
    }
}
