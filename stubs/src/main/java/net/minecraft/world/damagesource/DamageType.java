// Stand-in for Minecraft (not served): a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) { }
