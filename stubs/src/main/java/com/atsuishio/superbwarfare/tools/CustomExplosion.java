// Stand-in for Superb Warfare (not served): SBW's explosion: its blast hurts as the game's, without NeoForge's detonate
// event; its blocks go to processBlockList, which destroys those it is given.
package com.atsuishio.superbwarfare.tools;

import java.util.Collection;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class CustomExplosion extends Explosion {
    private final Level world;

    public CustomExplosion(Level level, Entity source, double x, double y, double z, float radius) {
        super(level, source, x, y, z, radius, false, Explosion.BlockInteraction.DESTROY);
        this.world = level;
    }

    @Override
    public void explode() { hurt(blast()); }

    @Override
    public void finalizeExplosion(boolean particles) { processBlockList(getToBlow()); }

    public void processBlockList(Collection<? extends BlockPos> blocks) {
        for (BlockPos p : blocks) world.removeBlock(p, false);
    }
}
