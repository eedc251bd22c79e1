// Stand-in for Minecraft (not served): a part of an entity model, with its place and rotation.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
}
