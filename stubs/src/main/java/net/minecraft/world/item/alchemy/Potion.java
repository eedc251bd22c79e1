// Stand-in for Minecraft (not served): a kind of potion and its effects.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.effect.MobEffectInstance;

import java.util.List;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public String getName() { return name; }
    public List<MobEffectInstance> getEffects() { return effects; }
}
