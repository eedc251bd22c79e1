// Stand-in for Minecraft (not served): a thrown egg.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownEgg extends ThrowableProjectile {
    public ThrownEgg(EntityType<? extends ThrownEgg> type, Level level) { super(type, level); }
}
