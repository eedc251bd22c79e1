// Stand-in for Minecraft (not served): the camera's view volume (nothing is culled: all is in view).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f pose, Matrix4f projection) { }

    public boolean isVisible(AABB box) { return true; }
}
