// Stand-in for Minecraft (not served): the camera, at the eyes of the entity it follows, looking where it looks.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {

    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);

    /** Places the camera at the entity's eyes (nothing when null). */
    public void setup(Entity e) {
        entity = e;
        if (e == null) return;
        position = e.getEyePosition();
        xRot = e.getXRot();
        yRot = e.getYRot();
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0);
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
        new Vector3f(0, 1, 0).rotate(rotation, up);
        new Vector3f(-1, 0, 0).rotate(rotation, left);
    }

    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
    public Vector3f getLeftVector() { return left; }
    /**
     * Always NONE in this stub; Minecraft reports water, lava or powder snow when the camera is
     * inside them.
     */
    public FogType getFluidInCamera() { return FogType.NONE; }
}
