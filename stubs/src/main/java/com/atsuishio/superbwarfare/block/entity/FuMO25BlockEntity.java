// Stand-in for Superb Warfare (not served): the FuMO 25 fixed radar: on its energy it scans, sends what it saw to its
// owner's client, and shows what is in range.
package com.atsuishio.superbwarfare.block.entity;

import java.util.List;
import java.util.UUID;
import com.atsuishio.superbwarfare.network.RadarSync;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.atsuishio.superbwarfare.tools.SeekTool;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class FuMO25BlockEntity extends BlockEntity {
    public static final Companion Companion = new Companion();
    public static final int ENERGY_PER_TICK = 32;
    public static final double RADIUS = 192, GLOW_RANGE = 96;

    public final IEnergyStorage energy = new EnergyStorage(500_000);
    private UUID ownerUUID;
    private List<Entity> glowing = List.of();

    public FuMO25BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }
    public List<Entity> getGlowing() { return glowing; }

    /** Marks the entities in range as shown (glowing). */
    public void setGlowEffect() {
        if (level != null) glowing = SeekTool.getEntitiesWithinRange(getBlockPos(), level, GLOW_RANGE);
    }

    public static final class Companion {
        private Companion() {}

        /** Each tick: pays its energy; once a second, scans and shows. */
        public void serverTick(Level level, BlockPos pos, BlockState state, FuMO25BlockEntity be) {
            IEnergyStorage energy = be.energy;
            if (energy.extractEnergy(ENERGY_PER_TICK, false) == 0) return; // no energy left: off
            if (level instanceof ServerLevel sl && level.getGameTime() % 20 == 0) {
                scanEntities(sl, pos, be);
                be.setGlowEffect();
            }
        }

        private void scanEntities(ServerLevel level, BlockPos pos, FuMO25BlockEntity be) {
            Entity owner = be.ownerUUID == null ? null : level.getPlayerByUUID(be.ownerUUID);
            RadarScanner.ScanResult scan = new RadarScanner().scan(level, new RadarScanner.RadarConfig(owner, pos.getCenter(), RADIUS,
                    RadarScanner.SearchType.ALL, 360, 0, 0));
            RadarSync.send(level, scan, owner);
        }
    }
}
