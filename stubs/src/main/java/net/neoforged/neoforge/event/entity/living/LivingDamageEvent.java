// Stand-in for NeoForge (not served): posted around the damage dealt to a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    /** After the damage was applied. */
    public static class Post extends LivingDamageEvent {
        /**
         * No getter here; NeoForge exposes it as getNewDamage().
         */
        private final float newDamage;

        public Post(LivingEntity entity, DamageSource source, float newDamage) {
            super(entity, source);
            this.newDamage = newDamage;
        }

    }
}
