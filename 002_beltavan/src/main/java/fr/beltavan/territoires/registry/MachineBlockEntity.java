package fr.beltavan.territoires.registry;

import fr.beltavan.territoires.commerce.CommerceService;
import fr.beltavan.territoires.nation.Machine;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Vue d'une machine : les données vivent dans {@link NationData}. Le serveur envoie un instantané
 * dans le tag de mise à jour ; le client ne lit que cet état et extrapole la progression. */
public class MachineBlockEntity extends BlockEntity {

    /** État lu par la vue client. */
    public boolean owned;       // machine enregistrée chez une nation
    public int chipTier;        // 0 = pas de puce
    public long chipRemaining;  // ms, dernier instantané serveur
    public long chipMax;        // ms à neuf (0 = pas de puce)
    public boolean burnt;
    public boolean working;     // puce valide + cible en recherche : la puce tourne
    public int jobTier;         // palier en cours de gravure (0 = rien)
    public long jobLeft;        // ms restantes au dernier instantané
    public long jobTotal;       // ms totales
    public int used;            // groupe du dépôt
    public int total;
    public long receivedAt;     // horodatage client : la progression s'extrapole localement

    public MachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.MACHINE_BE.get(), pos, state);
    }

    /** Durée de puce restante à l'instant donné (ne décroît que si la puce tourne). */
    public long chipLeftNow(long now) {
        // The chip drains only while working, and the result is clamped at 0. For example, 60000
        // ms remaining and 15000 ms since receipt gives 45000.
        return Math.max(0, chipRemaining - (working ? now - receivedAt : 0));
    }

    /** Gravure restante à l'instant donné. */
    public long jobLeftNow(long now) {
        // The job counts down whether or not it is working.
        return Math.max(0, jobLeft - (now - receivedAt));
    }

    private CompoundTag snapshot() {
        CompoundTag t = new CompoundTag();
        // Off the server this returns an empty tag, which loadAdditional ignores because "owned"
        // is missing.
        if (!(level instanceof ServerLevel sl)) return t;
        NationData d = NationData.get(sl.getServer());
        Machine m = d.machineAt(worldPosition.asLong());
        Nation n = d.machineOwner(worldPosition.asLong());
        t.putBoolean("owned", m != null);
        // An unregistered machine sends only owned=false. Missing keys then read as 0 or false on
        // the client.
        if (m == null) return t;
        long now = System.currentTimeMillis();
        switch (m.type) {
            case CALCULATEUR -> {
                t.putInt("chipTier", m.chipTier);
                // puce_vie allonge la durée de vie de la puce (en %)
                double life = 1.0 + (n == null ? 0 : n.mod("puce_vie")) / 100.0;
                // With puce_vie at 25, life is 1.25, so 40000 ms remaining is shown as 50000.
                t.putLong("chipRemaining", Math.round(m.chipRemaining * life));
                // Each damage point of the chip counts as one minute. A max damage of 30 gives
                // 1800000 ms before the life multiplier.
                t.putLong("chipMax", m.chipTier > 0
                        ? Math.round(new ItemStack(ModRegistry.chip(m.chipTier))
                                .getMaxDamage() * 60_000L * life) : 0);
                t.putBoolean("burnt", m.burnt);
                // Working requires an owner nation, a working chip, and the target among its
                // research slots.
                t.putBoolean("working", n != null && m.hasWorkingChip() && n.researchSlots.contains(m.target));
            }
            case GRAVEUR -> {
                t.putInt("jobTier", m.jobTier);
                // This uses server wall-clock time. The client extrapolates from its own receipt
                // time.
                t.putLong("jobLeft", m.jobTier > 0 ? Math.max(0, m.jobEnd - now) : 0);
                // At least 1, so the client can divide by jobTotal for progress.
                t.putLong("jobTotal", Math.max(1, m.jobEnd - m.jobStart));
            }
            default -> {
                if (m.inventory != null && n != null) {
                    int[] fill = CommerceService.groupFill(
                            CommerceService.group(n, m));
                    t.putInt("used", fill[0]);
                    t.putInt("total", fill[1]);
                }
            }
        }
        return t;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return snapshot();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void loadAdditional(CompoundTag t, HolderLookup.Provider registries) {
        super.loadAdditional(t, registries);
        if (!t.contains("owned")) return;
        owned = t.getBoolean("owned");
        chipTier = t.getInt("chipTier");
        chipRemaining = t.getLong("chipRemaining");
        chipMax = t.getLong("chipMax");
        burnt = t.getBoolean("burnt");
        working = t.getBoolean("working");
        jobTier = t.getInt("jobTier");
        jobLeft = t.getLong("jobLeft");
        jobTotal = t.getLong("jobTotal");
        used = t.getInt("used");
        total = t.getInt("total");
        // This uses the client clock, so extrapolation does not depend on server and client clocks
        // agreeing.
        receivedAt = System.currentTimeMillis();
    }

    /** Pousse un instantané aux clients. Pour un dépôt, met aussi à jour l'état FILL du bloc
     *  selon le remplissage de son inventaire. */
    public static void sync(ServerLevel level, BlockPos pos) {
        // Does nothing for unloaded positions, so a sync never loads a chunk.
        if (!level.isLoaded(pos)) return;
        if (!(level.getBlockEntity(pos) instanceof MachineBlockEntity)) return;
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof DepotBlock) {
            Machine m = NationData.get(
                    level.getServer()).machineAt(pos.asLong());
            if (m != null && m.inventory != null) {
                int used = 0;
                for (int i = 0; i < m.inventory.getContainerSize(); i++) {
                    if (!m.inventory.getItem(i).isEmpty()) used++;
                }
                int lv = DepotBlock.level(used, m.inventory.getContainerSize());
                // The block state is only rewritten when the fill level actually changes.
                if (s.getValue(DepotBlock.FILL) != lv) {
                    s = s.setValue(DepotBlock.FILL, lv);
                    level.setBlock(pos, s, Block.UPDATE_CLIENTS);
                }
            }
        }
        // This always runs, so the snapshot is refreshed even when the block state is unchanged.
        level.sendBlockUpdated(pos, s, s, Block.UPDATE_CLIENTS);
    }

    // syncs différées : markDirty marque une position, flush les diffuse une seule fois chacune.
    private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();
    public static void markDirty(long pos) { PENDING.add(pos); }
    public static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // Iterates over a copy and removes each entry before syncing. A position marked again
        // during the sync stays queued for the next flush.
        for (Long p : PENDING.toArray(new Long[0])) {
            PENDING.remove(p);
            sync(server, p);
            // conteneur relié à une autre machine : resynchronise aussi celle-ci
            NationData d = NationData.get(server);
            Nation n = d.machineOwner(p);
            Machine m = n == null ? null : n.machines.get(p);
            if (m != null && m.type == Machine.Type.CONTENEUR) {
                Machine w = CommerceService.linkedTo(n, m);
                if (w != null) sync(server, w.pos);
            }
        }
    }

    public static void sync(MinecraftServer server, long pos) {
        // Positions are always resolved in the overworld.
        sync(server.overworld(), BlockPos.of(pos));
    }
}
