/*
 * Holds a door's open flag and the game time its last toggle started. From these, progress derives
 * a 0..1 opening degree on the server, and clientProgress derives a millisecond-based one for
 * rendering. toggle sets both fields and then calls sync, which marks them for saving and sends
 * clients the packet built from getUpdateTag.
 */
package fr.beltavan.territoires.door;

import fr.beltavan.territoires.registry.ModRegistry;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * DoorBlockEntity — état d'ouverture + horodatage pour l'animation.
 */
public class DoorBlockEntity extends BlockEntity {

    public boolean open;
    /**
     * The far-past default makes moving false and leaves progress at 0 or 1 for a new or loaded
     * door, since every type's ticks are far smaller.
     */
    public long start = -100_000;

    public DoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.DOOR_BE.get(), pos, state);
    }

    public DoorType type() {
        // Falls back to GARAGE timing when the state no longer holds a DoorBlock.
        return getBlockState().getBlock() instanceof DoorBlock b ? b.type : DoorType.GARAGE;
    }

    /** Degré d'ouverture 0..1 au temps t (en ticks), lissé. */
    public float progress(float t) {
        // For example, GARAGE (60 ticks) 15 ticks after start has a raw value of 0.25, smoothed to
        // about 0.156; a closing door returns 1 minus that.
        float k = Math.max(0f, Math.min(1f, (t - start) / type().ticks));
        k = k * k * (3f - 2f * k); // smoothstep
        return open ? k : 1f - k;
    }

    // Horloge CLIENT en millisecondes : chaque basculement (état OU start)
    // réaligne le départ sur la progression DÉJÀ écoulée en game time, pour
    // une animation fluide sans la rejouer.
    private long seenStart = Long.MIN_VALUE;
    private long clientStartMs;
    private boolean seenOpen;

    public float clientProgress() {
        long nowMs = net.minecraft.Util.getMillis();
        if (start != seenStart || open != seenOpen) {
            long gt = level == null ? start : level.getGameTime();
            long dejaTicks = Math.max(0, gt - start);
            // Example: on GARAGE with 20 ticks already elapsed, clientStartMs is set 1000 ms back,
            // so the curve resumes at one third. If the animation is already over, it goes back
            // one more second so k clamps to 1. With no level, the elapsed time counts as zero.
            clientStartMs = dejaTicks < type().ticks
                    ? nowMs - dejaTicks * 50L            // suit l'animation en cours
                    : nowMs - type().ticks * 50L - 1000L; // animation déjà terminée
            seenStart = start;
            seenOpen = open;
        }
        // 50 ms per tick matches the game's 20 ticks per second.
        float k = Math.max(0f, Math.min(1f, (nowMs - clientStartMs) / (type().ticks * 50f)));
        k = k * k * (3f - 2f * k);
        return open ? k : 1f - k;
    }

    /**
     * True for the first ticks after start, for example 60 ticks for GARAGE.
     */
    public boolean moving(long now) { return now - start < type().ticks; }

    void sync() {
        // setChanged marks the data for saving, and sendBlockUpdated makes the server send
        // getUpdatePacket to clients tracking the block.
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.saveAdditional(tag, reg);
        tag.putBoolean("open", open);
        tag.putLong("start", start);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
        super.loadAdditional(tag, reg);
        open = tag.getBoolean("open");
        // A missing start loads as the same far-past default, so the door is not animated on load.
        start = tag.contains("start") ? tag.getLong("start") : -100_000;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider reg) {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        saveAdditional(t, reg);
        return t;
    }

    @Override
    public Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
