// Stand-in for Minecraft (not served): one statistic: a type and its value (the block mined...).
package net.minecraft.stats;

public record Stat<T>(StatType<T> getType, T getValue) {
}
