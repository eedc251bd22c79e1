/*
 * Holds the state of one launched convoy: its owner nation, home position, ordered stop list,
 * wagons each bound to one destination with their cargo stacks and order ids, and timing, progress
 * and loss fields. count() sums cargo over all wagons, and currentStop() turns stopIdx into a
 * position, giving home once the stops run out. save and load mirror each other key by key, so a
 * field added here must be written and read under the same name.
 */
package fr.beltavan.territoires.fret;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/**
 * Un convoi lancé — état pur et sérialisation ; ce que le monde en fait vit
 * ailleurs.
 *
 * Un wagon = une destination, avec sa cargaison et ses commandes.
 */
public class FreightRun {

    public enum Phase { CHARGEMENT, ROUTE, QUAI, RETOUR, DECHARGE_RETOUR }

    /**
     * Ties each stack to the order id it belongs to; both references are final, so changing either
     * means building a new Cargo.
     */
    public static class Cargo {
        public final UUID order;
        public final ItemStack stack;

        public Cargo(UUID order, ItemStack stack) {
            this.order = order;
            this.stack = stack;
        }
    }

    public static class Wagon {
        public final int index;
        public final UUID dest;
        public final long destPos;
        public final List<Cargo> cargo = new ArrayList<>();
        /** Commandes que porte ce wagon — il peut y en avoir plusieurs. */
        public final Set<UUID> orders = new LinkedHashSet<>();
        /** Ce wagon est un vrai stockage dans le monde. */
        public boolean physical;

        public Wagon(int index, UUID dest, long destPos) {
            this.index = index;
            this.dest = dest;
            this.destPos = destPos;
        }

        /**
         * Sums stack sizes, not entries: stacks of 32 and 10 count 42.
         */
        public int count() {
            int c = 0;
            for (Cargo k : cargo) c += k.stack.getCount();
            return c;
        }
    }

    public final UUID id;
    /**
     * FreightAccess checks player membership against this nation id in NATION mode.
     */
    public final UUID nation;
    public final long home;
    public final boolean ship;
    /** Créé automatiquement. */
    public final boolean auto;
    public final List<Wagon> wagons = new ArrayList<>();
    public final List<Long> stops = new ArrayList<>();

    /**
     * A new run starts in ROUTE, not CHARGEMENT, so a run that is still loading needs its phase
     * set explicitly.
     */
    public Phase phase = Phase.ROUTE;
    /** Index de l'arrêt en cours ; idx ≥ stops.size() = retour au dépôt. */
    public int stopIdx;
    public long legStart;
    public long legEnd;
    public long dwellStart;
    public int stopTotal;
    public int stopMoved;
    /** 0 = en service ; sinon le convoi est perdu. */
    public long lostAt;
    /** Où le convoi a été perdu. */
    public long lostPos;
    /** Raison de la perte. */
    public String lostReason = "";

    public FreightRun(UUID id, UUID nation, long home, boolean ship, boolean auto) {
        this.id = id;
        this.nation = nation;
        this.home = home;
        this.ship = ship;
        this.auto = auto;
    }

    /** Le prochain point à visiter. */
    public long currentStop() {
        // With three stops, stopIdx 0 to 2 returns those stops and any index of 3 or more returns
        // home.
        return stopIdx < stops.size() ? stops.get(stopIdx) : home;
    }

    /**
     * FreightAccess treats a zero total as an empty hold and then lets anyone open it.
     */
    public int count() {
        int c = 0;
        for (Wagon w : wagons) c += w.count();
        return c;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag t = new CompoundTag();
        t.putUUID("id", id);
        t.putUUID("nation", nation);
        t.putLong("home", home);
        t.putBoolean("ship", ship);
        t.putBoolean("auto", auto);
        t.putString("phase", phase.name());
        t.putInt("stopIdx", stopIdx);
        t.putLong("legStart", legStart);
        t.putLong("legEnd", legEnd);
        t.putLong("dwellStart", dwellStart);
        t.putInt("stopTotal", stopTotal);
        t.putInt("stopMoved", stopMoved);
        t.putLong("lostAt", lostAt);
        t.putLong("lostPos", lostPos);
        t.putString("lostReason", lostReason);
        ListTag st = new ListTag();
        for (long s : stops) st.add(LongTag.valueOf(s));
        t.put("stops", st);
        ListTag wl = new ListTag();
        for (Wagon w : wagons) {
            CompoundTag wt = new CompoundTag();
            wt.putInt("index", w.index);
            wt.putUUID("dest", w.dest);
            wt.putLong("destPos", w.destPos);
            ListTag cl = new ListTag();
            for (Cargo c : w.cargo) {
                // Empty stacks are skipped, so a reloaded wagon may hold fewer Cargo entries while
                // count() stays the same.
                if (c.stack.isEmpty()) continue;
                CompoundTag ct = new CompoundTag();
                ct.putUUID("order", c.order);
                ct.put("stack", c.stack.save(provider));
                cl.add(ct);
            }
            wt.put("cargo", cl);
            ListTag ol = new ListTag();
            for (UUID o : w.orders) ol.add(NbtUtils.createUUID(o));
            wt.put("orders", ol);
            wt.putBoolean("physical", w.physical);
            wl.add(wt);
        }
        t.put("wagons", wl);
        return t;
    }

    public static FreightRun load(CompoundTag t, HolderLookup.Provider provider) {
        FreightRun r = new FreightRun(t.getUUID("id"), t.getUUID("nation"), t.getLong("home"),
                t.getBoolean("ship"), t.getBoolean("auto"));
        try {
            // A phase name unknown to the enum reloads as RETOUR, not the ROUTE default a new run
            // gets.
            r.phase = Phase.valueOf(t.getString("phase"));
        } catch (IllegalArgumentException e) {
            r.phase = Phase.RETOUR;
        }
        r.stopIdx = t.getInt("stopIdx");
        r.legStart = t.getLong("legStart");
        r.legEnd = t.getLong("legEnd");
        r.dwellStart = t.getLong("dwellStart");
        r.stopTotal = t.getInt("stopTotal");
        r.stopMoved = t.getInt("stopMoved");
        r.lostAt = t.getLong("lostAt");
        r.lostPos = t.getLong("lostPos");
        r.lostReason = t.getString("lostReason");
        // Type 4 selects long tags, so the cast below only sees LongTag; a missing key yields an
        // empty list.
        ListTag st = t.getList("stops", 4);
        for (int i = 0; i < st.size(); i++) r.stops.add(((LongTag) st.get(i)).getAsLong());
        ListTag wl = t.getList("wagons", 10);
        for (int i = 0; i < wl.size(); i++) {
            CompoundTag wt = wl.getCompound(i);
            // A wagon keeps its saved index as read; its place in wagons comes from list order,
            // not from that index.
            Wagon w = new Wagon(wt.getInt("index"), wt.getUUID("dest"), wt.getLong("destPos"));
            ListTag cl = wt.getList("cargo", 10);
            for (int j = 0; j < cl.size(); j++) {
                CompoundTag ct = cl.getCompound(j);
                // A stack that fails to parse drops its whole Cargo entry, order id included.
                ItemStack.parse(provider, ct.getCompound("stack"))
                        .ifPresent(s -> w.cargo.add(new Cargo(ct.getUUID("order"), s)));
            }
            // Type 11 matches the int-array tags NbtUtils.createUUID writes; the LinkedHashSet
            // keeps saved order and drops duplicates.
            ListTag ol = wt.getList("orders", 11);
            for (int j = 0; j < ol.size(); j++) w.orders.add(NbtUtils.loadUUID(ol.get(j)));
            w.physical = wt.getBoolean("physical");
            r.wagons.add(w);
        }
        return r;
    }
}
