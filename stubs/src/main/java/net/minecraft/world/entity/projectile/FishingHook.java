// Stand-in for Minecraft (not served): the bobber of a fishing rod.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
}
