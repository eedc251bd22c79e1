// Stand-in for Minecraft (not served): the potion and effects a potion item carries.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }

    public boolean is(Holder<Potion> p) { return potion.isPresent() && potion.get().equals(p); }

    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> l = new ArrayList<>();
        potion.ifPresent(p -> l.addAll(p.value().getEffects()));
        l.addAll(customEffects);
        return l;
    }

}
