// Stand-in for Minecraft (not served): a minecart with TNT.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends AbstractMinecart {
    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) { super(type, level); }
}
