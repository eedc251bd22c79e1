// Stand-in for Minecraft (not served): draws block entities with their renderers (nothing is drawn).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher { }
