/*
 * Draws each known construction site as that vehicle's model, cut at a height that rises with
 * build progress, after entities render. Each frame it reconciles a per-site cache of render-only
 * entities with ClientSites. It then skips sites that are too far away or outside the frustum.
 * Each remaining entity is rendered through ClipBuffers, which wraps every requested buffer in a
 * ClipConsumer holding one cut height. All geometry is flushed once at the end of the frame.
 */
package fr.beltavan.paxsbw.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.paxsbw.PaxSbw;
import fr.beltavan.paxsbw.network.ClientSites;
import fr.beltavan.paxsbw.network.SitesPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The in-world construction ghost: the vehicle's model clipped to the assembled
 * fraction, from the ground up. Each entity renders through a Y-clipping
 * {@link MultiBufferSource}, and sites are distance-culled and frustum-culled.
 */
@EventBusSubscriber(modid = "paxsbw", value = Dist.CLIENT)
public final class SiteVehicleRenderer {

    // Progress fraction at which the model is fully revealed.
    private static final double PARTS_END = 0.97;
    /**
     * Maximum camera distance, in blocks, at which a site is drawn.
     */
    private static final double MAX_DIST = 112.0;
    /**
     * One entity per site id, reused across frames. It is emptied on a level change or logout, and
     * trimmed when the site list version changes.
     */
    private static final Map<UUID, Entity> CACHE = new HashMap<>();
    /**
     * The level whose entities the cache holds. A different current level clears everything.
     */
    private static ClientLevel cacheLevel;
    /**
     * The site list version last reconciled; the trim below runs only when ClientSites reports a
     * different one.
     */
    private static int cacheVersion = -1;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only the after-entities stage is handled, so the ghost is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        if (cacheLevel != level) {
            // Cached instances belong to a level: drop them, and the known sites, on a world change.
            CACHE.clear();
            ClientSites.clear();
            cacheLevel = level;
        }
        if (cacheVersion != ClientSites.version()) {
            // Drop cached entities of sites that no longer exist.
            cacheVersion = ClientSites.version();
            Set<UUID> alive = new HashSet<>();
            for (SitesPayload.Site s : ClientSites.all()) {
                alive.add(s.id());
            }
            CACHE.keySet().retainAll(alive);
        }
        if (ClientSites.all().isEmpty()) {
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        PoseStack eventPose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        for (SitesPayload.Site s : ClientSites.all()) {
            // Comparing squared distances avoids a square root: 112 squared is 12544.
            if (cam.distanceToSqr(s.x(), s.y(), s.z()) > MAX_DIST * MAX_DIST) {
                continue;
            }
            // Horizontal test radius is height + 12, never below 4; a site of height 3 gets 15.
            // The box spans from the site's base to one block above its height.
            double r = Math.max(4.0f, s.height() + 12.0f);
            if (!event.getFrustum().isVisible(new AABB(s.x() - r, s.y(), s.z() - r,
                    s.x() + r, s.y() + s.height() + 1, s.z() + r))) {
                continue;
            }
            Entity e = vehicle(level, s);
            if (e == null) {
                continue;
            }
            // Dividing by 0.97 reaches full reveal before progress ends. Progress 0.485 reveals
            // half; 0.97 or more reveals all.
            double reveal = Math.min(1.0, ClientSites.progressNow(s) / PARTS_END);
            // The cut is expressed relative to camera Y, like the offsets passed to render. For
            // example, base 64, height 4, reveal 0.5 and camera Y 70 give 64 + 2 - 70 = -4.
            float cutY = (float) (s.y() + s.height() * reveal - cam.y);
            // A new wrapper per site, because each site has its own cut height.
            ClipBuffers clip = new ClipBuffers(buffers, cutY);
            // Light is sampled one block above the site's base.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(s.x(), s.y() + 1, s.z()));
            // The dispatcher gets its own stack, seeded with the event's top matrices, rather than
            // the event's stack.
            PoseStack pose = new PoseStack();
            // Start from the event's camera-relative matrices.
            pose.last().pose().set(eventPose.last().pose());
            pose.last().normal().set(eventPose.last().normal());
            try {
                mc.getEntityRenderDispatcher().render(e, s.x() - cam.x, s.y() - cam.y, s.z() - cam.z,
                        s.yaw(), partial, pose, clip, light);
            } catch (Exception ex) {
                // A render failure is logged at debug level and only this site is skipped.
                PaxSbw.LOGGER.debug("[PaxSbw] Rendu du chantier impossible pour {}", s.entity(), ex);
            } finally {
                // Runs even after an exception, committing the last consumer's pending vertex and
                // resetting its counter.
                clip.finish();
            }
        }
        // Submits everything buffered for all sites in one batch.
        buffers.endBatch();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears sites and entities so the next connection starts empty.
        ClientSites.clear();
        CACHE.clear();
    }

    /** Returns the cached render-only entity for the site, created on first use and placed at the site. */
    private static Entity vehicle(ClientLevel level, SitesPayload.Site s) {
        // Entities are created lazily, on the first frame a site passes culling.
        Entity e = CACHE.get(s.id());
        if (e == null) {
            EntityType<?> type = EntityType.byString(s.entity()).orElse(null);
            // An unknown entity id yields null, and the caller skips the site.
            if (type == null) {
                return null;
            }
            e = type.create(level);
            if (e == null) {
                return null;
            }
            CACHE.put(s.id(), e);
        }
        // Old and new positions match so interpolation keeps the model on the site.
        e.setPos(s.x(), s.y(), s.z());
        e.xo = s.x();
        e.yo = s.y();
        e.zo = s.z();
        e.setYRot(s.yaw());
        e.yRotO = s.yaw();
        e.setYHeadRot(s.yaw());
        return e;
    }

    /** Hands each buffer type a {@link ClipConsumer}, finishing the previous part first. */
    private static final class ClipBuffers implements MultiBufferSource {
        private final MultiBufferSource delegate;
        private final float cutY;
        private ClipConsumer last;

        ClipBuffers(MultiBufferSource delegate, float cutY) {
            this.delegate = delegate;
            this.cutY = cutY;
        }

        /**
         * Requesting a new buffer finishes the previous consumer, so a partly filled quad from one
         * part never mixes with the next part's vertices.
         */
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (last != null) {
                last.finish();
            }
            last = new ClipConsumer(delegate.getBuffer(type), cutY);
            return last;
        }

        /**
         * Called once per site after rendering, closing the last consumer handed out.
         */
        void finish() {
            if (last != null) {
                last.finish();
            }
            last = null;
        }
    }

    private SiteVehicleRenderer() {
    }
}
