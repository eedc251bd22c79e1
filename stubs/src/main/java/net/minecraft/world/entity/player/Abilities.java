// Stand-in for Minecraft (not served): what a player may do (fly, build instantly...).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
