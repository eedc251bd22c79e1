// Stand-in for Ultima Ratio (not served): the GF-300 fixed radar, which scans around it on its energy and sends what it
// saw to its owner's client.
package com.nokosse.ultimaratio.block.entity;

import java.util.UUID;
import com.atsuishio.superbwarfare.network.RadarSync;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;

public class Gf300BlockEntity extends BlockEntity {
    public static final int ENERGY_PER_TICK = 64;
    public static final double RADIUS = 256;

    public final EnergyStorage energy = new EnergyStorage(1_000_000);
    private UUID ownerUUID;

    public Gf300BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }

    /** Each tick: pays its energy; once a second, scans. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, Gf300BlockEntity be) {
        EnergyStorage energy = be.energy;
        if (energy.extractEnergy(ENERGY_PER_TICK, false) == 0) return; // no energy left: off
        if (level instanceof ServerLevel sl && level.getGameTime() % 20 == 0) scanEntities(sl, pos, be);
    }

    private static void scanEntities(ServerLevel level, BlockPos pos, Gf300BlockEntity be) {
        Entity owner = be.ownerUUID == null ? null : level.getPlayerByUUID(be.ownerUUID);
        RadarScanner.ScanResult scan = new RadarScanner().scan(level, new RadarScanner.RadarConfig(owner, pos.getCenter(), RADIUS,
                RadarScanner.SearchType.ALL, 360, 0, 0));
        RadarSync.send(level, scan, owner);
    }
}
