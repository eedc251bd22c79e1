// Stand-in for Minecraft (not served): an animal that breeds.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean isInLove() { return inLove > 0; }
    public void setInLoveTime(int t) { inLove = t; }
    public void resetLove() { inLove = 0; }
}
