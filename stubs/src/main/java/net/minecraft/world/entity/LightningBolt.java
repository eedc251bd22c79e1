// Stand-in for Minecraft (not served): a lightning strike.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    /**
     * Stored only; Minecraft's visual-only bolt lights no fire and hurts nothing.
     */
    public void setVisualOnly(boolean b) { visualOnly = b; }
}
