// Stand-in for Minecraft (not served): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
