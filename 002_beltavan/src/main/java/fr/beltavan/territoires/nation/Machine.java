/*
 * Holds one machine placed at a chunk: its chip, the user's target, the fabrication job in
 * progress, the output tier and, for some types, an item inventory. save and load convert it to
 * and from NBT with the same keys, and load rebuilds the inventory through the constructor before
 * filling it.
 */
package fr.beltavan.territoires.nation;

/** Une machine installée à un chunk. */
public class Machine {
    public enum Type {
        CALCULATEUR, GRAVEUR, ENTREPOT, PORT, CONTENEUR, BANQUE, DEPOT;
        /**
         * Only ENTREPOT and PORT are warehouses; isStorage adds CONTENEUR and DEPOT to them.
         */
        public boolean isWarehouse() { return this == ENTREPOT || this == PORT; }
        /** Machines qui stockent : entrepôt, port, conteneur, dépôt. */
        public boolean isStorage() { return isWarehouse() || this == CONTENEUR || this == DEPOT; }
    }

    public final Type type;
    /** ChunkPos.asLong du chunk. */
    public final long pos;

    // puce
    public int chipTier;        // 0 = aucune
    public long chipRemaining;  // réserve restante de la puce
    public boolean burnt;

    // usage : catalogue cible de l'utilisateur
    public String target = "";

    // fabrication en cours
    public int jobTier;
    public long jobStart, jobEnd;

    public int outputTier; // paliers produits
    /** Inventaire des machines de stockage et de la banque ; {@code null} pour le calculateur et le graveur. */
    public final WarehouseContainer inventory;

    public Machine(Type type, long pos) {
        this.type = type;
        this.pos = pos;
        // Storage types and BANQUE get a container tied to this chunk; CALCULATEUR and GRAVEUR
        // keep null, so callers must check before use.
        this.inventory = (type.isStorage() || type == Type.BANQUE) ? new WarehouseContainer(pos) : null;
    }

    public boolean hasWorkingChip() {
        // All three conditions must hold: a tier-2 chip with chipRemaining at 0, or one marked
        // burnt, does not count as working.
        return chipTier > 0 && !burnt && chipRemaining > 0;
    }

    net.minecraft.nbt.CompoundTag save(net.minecraft.core.HolderLookup.Provider provider) {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        t.putString("type", type.name());
        t.putLong("pos", pos);
        t.putInt("chipTier", chipTier);
        t.putLong("chipRemaining", chipRemaining);
        t.putBoolean("burnt", burnt);
        t.putString("target", target);
        t.putInt("jobTier", jobTier);
        t.putLong("jobStart", jobStart);
        t.putLong("jobEnd", jobEnd);
        t.putInt("outputTier", outputTier);
        // Items are written only when the type has an inventory, matching load, which reads them
        // only in that same case.
        if (inventory != null)
            net.minecraft.world.ContainerHelper.saveAllItems(t, inventory.getItems(), provider);
        return t;
    }

    static Machine load(net.minecraft.nbt.CompoundTag t, net.minecraft.core.HolderLookup.Provider provider) {
        // Building through the constructor first recreates the inventory from the type before
        // items are read; valueOf throws if the stored type name matches no constant.
        Machine m = new Machine(Type.valueOf(t.getString("type")), t.getLong("pos"));
        m.chipTier = t.getInt("chipTier");
        m.chipRemaining = t.getLong("chipRemaining");
        m.burnt = t.getBoolean("burnt");
        m.target = t.getString("target");
        m.jobTier = t.getInt("jobTier");
        m.jobStart = t.getLong("jobStart");
        m.jobEnd = t.getLong("jobEnd");
        m.outputTier = t.getInt("outputTier");
        if (m.inventory != null)
            net.minecraft.world.ContainerHelper.loadAllItems(t, m.inventory.getItems(), provider);
        return m;
    }
}
