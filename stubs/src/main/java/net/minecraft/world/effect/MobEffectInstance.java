// Stand-in for Minecraft (not served): an effect on an entity: its kind, duration (ticks) and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** One tick; false when the effect is over. */
    public boolean tick() {
        // Only counts the duration down; Minecraft's tick instead takes the living entity and
        // applies the effect's per-tick action too.
        if (isInfiniteDuration()) return true;
        return --duration > 0;
    }

    @Override public String toString() { return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
