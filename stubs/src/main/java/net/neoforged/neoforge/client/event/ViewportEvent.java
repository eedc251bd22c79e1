// Stand-in for NeoForge (not served): events about the camera's view (fog).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * NeoForge's ViewportEvent also carries the game renderer, with getRenderer; this stub keeps only
 * the camera and the partial tick.
 */
public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }
    public double getPartialTick() { return partialTick; }

    /** The fog's distances; they apply only if the event is cancelled. */
    public static class RenderFog extends ViewportEvent implements ICancellableEvent {
        /**
         * NeoForge's RenderFog also holds a fog shape, with a getter and a setter; this stub keeps
         * only the mode and the two plane distances.
         */
        private final FogRenderer.FogMode mode;
        private float farPlaneDistance, nearPlaneDistance;

        public RenderFog(FogRenderer.FogMode mode, Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance) {
            super(camera, partialTick);
            this.mode = mode;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogRenderer.FogMode getMode() { return mode; }
        public float getFarPlaneDistance() { return farPlaneDistance; }
        public float getNearPlaneDistance() { return nearPlaneDistance; }
        public void setFarPlaneDistance(float d) { farPlaneDistance = d; }
        public void setNearPlaneDistance(float d) { nearPlaneDistance = d; }
    }

    /** The fog's colour. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float r) { red = r; }
        public void setGreen(float g) { green = g; }
        public void setBlue(float b) { blue = b; }
    }
}
