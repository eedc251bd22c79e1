package fr.beltavan.territoires.fret;

import fr.beltavan.territoires.Config;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

/**
 * Le véhicule d'un convoi de fret — ce qui sait d'où et par où la cargaison
 * part, sans que le reste du fret, lui, ne change.
 */
public interface FreightCarrier {

    /** Wagons à quai — un wagon par entrée, sa capacité voulue. */
    List<Integer> wagonsAtQuay(ServerLevel level, BlockPos warehouse);

    /** Une artère relie {@code warehouse} à {@code stop}, par ce moyen. */
    boolean linked(ServerLevel level, BlockPos warehouse, BlockPos stop);

    /** Longueur du trajet entre {@code warehouse} et {@code stop}. */
    double distance(ServerLevel level, BlockPos warehouse, BlockPos stop);

    /** Le véhicule se déplace lui-même jusqu'aux quais. */
    boolean canDrive();

    /** Le véhicule signale lui-même ses arrivées. */
    boolean reportsArrivals();

    String name();

    /** Stockage d'un wagon, s'il en a un à ouvrir. */
    default Container hold(ServerLevel level, FreightRun run, int wagonIndex) {
        // Null means this wagon has no storage to open.
        return null;
    }

    /** Ses wagons sont de vrais stockages qu'on peut ouvrir en pleine route. */
    default boolean physical() {
        return false;
    }

    /** Un nombre de wagons et une capacité déclarés à la main, toujours reliés, à vol d'oiseau. */
    static FreightCarrier virtual(String name, int wagons, int slots) {
        return new FreightCarrier() {
            @Override public List<Integer> wagonsAtQuay(ServerLevel level, BlockPos w) {
                // The result is an immutable list with one entry per wagon. For example, 3 wagons
                // of 27 slots gives [27, 27, 27]. A negative wagon count throws.
                return Collections.nCopies(wagons, slots);
            }
            @Override public boolean linked(ServerLevel level, BlockPos a, BlockPos b) { return true; }
            @Override public double distance(ServerLevel level, BlockPos a, BlockPos b) {
                // This is horizontal only and Y is ignored: (0, y, 0) to (3, y', 4) gives 5.
                return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
            }
            @Override public boolean canDrive() { return false; }
            @Override public boolean reportsArrivals() { return false; }
            @Override public String name() { return name; }
        };
    }

    /**
     * Passing null makes the next `train()` call rebuild the virtual default from the current
     * config.
     */
    static void setTrain(FreightCarrier next) { HOLDER[0] = next; }
    static void setShip(FreightCarrier next) { HOLDER[1] = next; }

    /** Index 0 = train, 1 = cargo côtier. Tableau : les setters mutent l'état, pas le champ. */
    FreightCarrier[] HOLDER = new FreightCarrier[] {null, null};

    /** Le train, virtuel par défaut. */
    static FreightCarrier train() {
        // Config is read only when the slot is empty. Later config changes are not seen until the
        // slot is reset to null.
        if (HOLDER[0] == null)
            HOLDER[0] = virtual("Train de fret", Config.get(Config.WAGONS), Config.get(Config.WAGON_SLOTS));
        return HOLDER[0];
    }
    /** Le cargo côtier, virtuel par défaut. */
    static FreightCarrier ship() {
        // Wagon count comes from HOLDS, but capacity comes from WAGON_SLOTS, the same key the
        // train uses.
        if (HOLDER[1] == null)
            HOLDER[1] = virtual("Cargo côtier", Config.get(Config.HOLDS), Config.get(Config.WAGON_SLOTS));
        return HOLDER[1];
    }
}
