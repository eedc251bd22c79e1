// Stand-in for Minecraft (not served): the baked entity models (none are loaded).
package net.minecraft.client.model.geom;

public class EntityModelSet { }
