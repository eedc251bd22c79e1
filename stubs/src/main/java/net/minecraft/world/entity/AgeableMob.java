// Stand-in for Minecraft (not served): a mob that is born a baby and grows up.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int getAge() { return age; }
    public void setAge(int a) { age = a; }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    @Override public boolean isBaby() { return age < 0; }

    @Override protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag t) { t.putInt("Age", age); }
    @Override protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag t) { age = t.getInt("Age"); }
}
