// Stand-in for Minecraft (not served): a registry of game objects by id.
package net.minecraft.core;

public interface Registry<T> {
}
