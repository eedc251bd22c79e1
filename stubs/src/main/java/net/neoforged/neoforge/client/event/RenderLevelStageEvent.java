// Stand-in for NeoForge (not served): posted at each stage of drawing the level.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    /**
     * Stage is a fixed enum of seven stages in this stub, whereas NeoForge's Stage is a class with
     * more stages, such as the translucent and cutout block passes.
     */
    public enum Stage { AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES, AFTER_BLOCK_ENTITIES, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL }

    private final Stage stage;
    private final PoseStack poseStack;
    private final DeltaTracker partialTick;
    private final Camera camera;
    private final Frustum frustum;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, Camera camera, Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public Camera getCamera() { return camera; }
    public Frustum getFrustum() { return frustum; }
}
