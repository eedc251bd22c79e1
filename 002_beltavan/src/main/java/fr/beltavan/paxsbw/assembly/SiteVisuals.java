/*
 * Keeps server-side display entities that draw a vehicle assembly site: a floor slab with yellow
 * edge strips, a crane rig, one growing block per vehicle part, and a text screen above the table.
 * spawn creates every entity and records it in a per-site Runtime. update first checks for nearby
 * players through manageVisibility, then gets or rebuilds the Runtime from tagged entities through
 * runtime. apply then sends interpolated crane and part transforms and refreshes the screen. The
 * static maps RUNTIME, LAST_WATCHED and HIDDEN are keyed by site id, and sweep and cleanup discard
 * tagged displays whose site is gone. Crane motion is computed from the site id and the interval
 * index, so recomputing it gives the same result.
 */
package fr.beltavan.paxsbw.assembly;

import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.mojang.math.Transformation;

import fr.beltavan.paxsbw.Lang;
import fr.beltavan.paxsbw.PaxSbw;
import fr.beltavan.paxsbw.PaxSbwConfig;
import fr.beltavan.paxsbw.mixin.BlockDisplayAccessor;
import fr.beltavan.paxsbw.mixin.DisplayAccessor;
import fr.beltavan.paxsbw.mixin.TextDisplayAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SiteVisuals {

    private static final String VERSION_BASE = "paxsbw_v7";

    /**
     * The suffix follows the light-visuals setting, so toggling it changes the version tag and
     * makes runtime() discard and respawn every display that still carries the old tag.
     */
    private static String version() {
        return VERSION_BASE + (PaxSbwConfig.LIGHT_VISUALS.get() ? "_l" : "_f");
    }
    /**
     * When the system property is set, playerWithin always reports a viewer, so manageVisibility
     * never hides a site.
     */
    private static final boolean ASSUME_VIEWERS =
            Boolean.getBoolean("paxsbw.debug.assumeViewers");
    private static final String ROLE_TEXT = "paxsbw_text";
    private static final String ROLE_CRANE = "paxsbw_cr_";

    public static final boolean LEGACY_PERSIST =
            Boolean.getBoolean("paxsbw.debug.persistVisuals");

    /**
     * Added by tag() to every display this class spawns, next to the site tag and the version tag.
     */
    public static final String VIS_TAG = "paxsbw_vis";

    /**
     * Accepts only Display entities, and matches either the shared marker tag or any tag with the
     * site-id prefix.
     */
    public static boolean isPaxVisual(Entity e) {
        if (!(e instanceof net.minecraft.world.entity.Display)) {
            return false;
        }
        for (String t : e.getTags()) {
            if (t.equals(VIS_TAG) || t.startsWith("paxsbw_site_")) return true;
        }
        return false;
    }

    /**
     * Drops only the cached Runtime. The entities stay in the world and LAST_WATCHED and HIDDEN
     * keep their entries.
     */
    public static void forget(BuildSite site) {
        RUNTIME.remove(site.id);
    }


    /**
     * Backed by a WeakHashMap, so displays that are no longer referenced elsewhere can be
     * collected without an explicit removal.
     */
    private static final Set<Display> TRACKED =
            Collections.newSetFromMap(new WeakHashMap<>());


    /**
     * Five fixed displays (the floor and four edge strips), one per rig piece, one per plan part
     * and one text display. This matches the order spawn adds them, so 12 rig pieces and 4 parts
     * give 22.
     */
    private static int expectedCount(Runtime rt) {
        return 5 + rt.rig.size() + rt.plan.parts().size() + 1;
    }

    private static final String ROLE_PART = "paxsbw_part_";
    /**
     * One crane step lasts this many ticks. It is also the interpolation duration and the
     * lookahead that apply adds to progress.
     */
    private static final int UPDATE_INTERVAL = 100;
    /**
     * Parts finish growing at 97% of progress. In the last 3%, currentPart returns -1 and the
     * screen shows the finishing label.
     */
    private static final double PARTS_END = 0.97;

    public static void track(Display d) {
        TRACKED.add(d);
    }

    /**
     * Only the first tag with the prefix is examined. A malformed UUID there gives null instead of
     * a search of later tags.
     */
    private static UUID siteIdOf(Display d) {
        for (String t : d.getTags()) {
            if (t.startsWith("paxsbw_site_")) {
                try {
                    return UUID.fromString(t.substring("paxsbw_site_".length()));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Discards tracked displays in this level whose site is unknown or hidden, or whose site has a
     * Runtime that does not hold that exact instance. The live set uses identity so it compares
     * entity instances, not equality.
     */
    public static int sweep(ServerLevel level) {
        if (TRACKED.isEmpty()) return 0;
        SiteData data = SiteData.get(level);
        Set<Display> live = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Runtime r : RUNTIME.values()) live.addAll(r.all);

        int n = 0;
        // Iterates over a copy because TRACKED is modified inside the loop.
        for (Display d : new ArrayList<>(TRACKED)) {
            // Removed displays are pruned from any level, before the level filter.
            if (d.isRemoved()) { TRACKED.remove(d); continue; }
            // Site lookup uses this level's SiteData, so displays in other levels are left for
            // their own sweep.
            if (d.level() != level) continue;
            UUID id = siteIdOf(d);
            BuildSite site = id == null ? null : data.byId(id);
            boolean orphan;
            if (site == null) {
                orphan = true;
            } else if (HIDDEN.contains(site.id)) {
                orphan = true;
            } else {
                Runtime rt = RUNTIME.get(site.id);
                // With no Runtime yet the display is kept, because runtime() may still adopt it by
                // its tags.
                orphan = rt != null && !live.contains(d);
            }
            if (orphan) {
                d.discard();
                TRACKED.remove(d);
                n++;
            }
        }
        if (n > 0) {
            PaxSbw.LOGGER.info("[PaxSbw] {} visuel(s) de chantier orphelin(s) retiré(s) en {}",
                    n, level.dimension().location());
        }
        return n;
    }

    /**
     * Scans a box with the given horizontal radius and 384 blocks up and down. Any Display with a
     * tag starting with "paxsbw" is discarded unless its site tag resolves to an existing site.
     * Displays with no parsable site tag are therefore always discarded.
     */
    public static int cleanup(ServerLevel level, Vec3 center, double radius) {
        SiteData data = SiteData.get(level);
        int n = 0;
        for (Display d : level.getEntitiesOfClass(Display.class,
                new AABB(center, center).inflate(radius, 384, radius),
                e -> e.getTags().stream().anyMatch(t -> t.startsWith("paxsbw")))) {
            UUID id = siteIdOf(d);
            if (id != null && data.byId(id) != null) continue;
            d.discard();
            n++;
        }
        return n;
    }

    /**
     * Checks every chunk column that overlaps searchArea. Flooring before the shift keeps negative
     * coordinates right: minX -0.5 floors to -1, and -1 >> 4 gives chunk -1, whereas a plain int
     * cast would give chunk 0.
     */
    private static boolean entitiesLoaded(ServerLevel level, BuildSite site) {
        AABB a = searchArea(site);
        for (int cx = (int) Math.floor(a.minX) >> 4; cx <= (int) Math.floor(a.maxX) >> 4; cx++)
            for (int cz = (int) Math.floor(a.minZ) >> 4; cz <= (int) Math.floor(a.maxZ) >> 4; cz++)
                if (!level.areEntitiesLoaded(ChunkPos.asLong(cx, cz))) return false;
        return true;
    }


    private static final BlockState FLOOR = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState MARKING = Blocks.YELLOW_CONCRETE.defaultBlockState();

    /**
     * One block per assembly stage. The switch covers every Stage constant, so it has no default.
     */
    private static BlockState material(VehicleSize.Stage stage) {
        return switch (stage) {
            case WHEELS -> Blocks.BLACK_CONCRETE.defaultBlockState();
            case CHASSIS -> Blocks.IRON_BLOCK.defaultBlockState();
            case ENGINE -> Blocks.BLAST_FURNACE.defaultBlockState();
            case TURRET -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case WEAPON -> Blocks.NETHERITE_BLOCK.defaultBlockState();
        };
    }


    /**
     * World-space box given by its minimum corner and its full size, built during the progress
     * window [start, end].
     */
    record WorldPart(VehicleSize.Stage stage,
                     double minX, double minY, double minZ,
                     double sx, double sy, double sz,
                     double start, double end) {
        /**
         * Maps global progress into this part's window. With start 0.2, end 0.4 and progress 0.3,
         * the result is 0.5. Testing end first means a zero-width window returns 1 without
         * dividing by zero.
         */
        double local(double progress) {
            if (progress >= end) return 1.0;
            if (progress <= start) return 0.0;
            return (progress - start) / (end - start);
        }
        Vec3 center() { return new Vec3(minX + sx / 2, minY + sy / 2, minZ + sz / 2); }

        /**
         * Picks the largest dimension, preferring Y on ties, then X. With sx=2, sy=1 and sz=2, Y
         * loses and X wins the tie against Z, giving 0.
         */
        int growAxis() {
            return sy >= sx && sy >= sz ? 1 : sx >= sz ? 0 : 2;
        }
    }

    /**
     * parts are in build order. stages lists each stage once, in enum declaration order because it
     * is copied from an EnumSet.
     */
    record Plan(List<WorldPart> parts, List<VehicleSize.Stage> stages) {}

    /**
     * Uses the entity type's shape from VehicleSize when the site has a resolvable entity id.
     * Otherwise it falls back to the stored width, length and height. Parts are centred on the
     * zone, rotated by facing, and given consecutive progress windows.
     */
    static Plan plan(ServerLevel level, BuildSite site) {
        VehicleSize.Shape shape = null;
        if (site.entityId != null) {
            EntityType<?> type = EntityType.byString(site.entityId.toString()).orElse(null);
            if (type != null) shape = VehicleSize.shape(level.getServer(), site.entityId, type);
        }
        if (shape == null) {
            shape = VehicleSize.fallback(new VehicleSize.Size(site.vehW, site.vehL, site.vehH));
        }

        // BoundingBox maxima are inclusive, hence the +1. With minX 10 and maxX 15 the blocks
        // cover 10 to 16, so the centre is 13.0.
        double cx = (site.zone.minX() + site.zone.maxX() + 1) / 2.0;
        double cz = (site.zone.minZ() + site.zone.maxZ() + 1) / 2.0;
        double y0 = site.zone.minY();
        // rotate exchanges the x and z offsets for east and west facing, so the half-extents are
        // exchanged the same way.
        boolean swap = site.facing.getAxis() == Direction.Axis.X;

        double total = 0;
        double[] weights = new double[shape.parts().size()];
        for (int i = 0; i < weights.length; i++) {
            double v = shape.parts().get(i).volume();
            // Weight is volume^0.6 with a floor of 0.02, which keeps tiny parts visible in time.
            // Volumes 8 and 1 give weights of about 3.48 and 1, so the windows become about [0,
            // 0.754] and [0.754, 0.97].
            weights[i] = Math.pow(Math.max(0.02, v), 0.6);
            total += weights[i];
        }

        List<WorldPart> out = new ArrayList<>();
        Set<VehicleSize.Stage> stages = EnumSet.noneOf(VehicleSize.Stage.class);
        double t = 0;
        for (int i = 0; i < weights.length; i++) {
            VehicleSize.Part p = shape.parts().get(i);
            double[] r = rotate(site.facing, p.cx(), p.cz());
            double hx = swap ? p.hz() : p.hx();
            double hz = swap ? p.hx() : p.hz();
            double start = t;
            // Windows are contiguous, and the last ends at PARTS_END apart from rounding. A shape
            // with no parts skips the loop, so the zero total is never divided.
            t += weights[i] / total * PARTS_END;
            // The minimum corner is the zone centre plus the rotated offset minus the half-extent.
            // The sizes are twice the half-extents.
            out.add(new WorldPart(p.stage(), cx + r[0] - hx, y0 + p.cy() - p.hy(),
                    cz + r[1] - hz, hx * 2, p.hy() * 2f, hz * 2, start, t));
            stages.add(p.stage());
        }
        return new Plan(out, new ArrayList<>(stages));
    }

    /**
     * Turns a vehicle-local (x, z) offset into a world offset. SOUTH is the identity and NORTH a
     * half turn. For EAST, (1, 0) becomes (0, -1). Vertical directions fall back to the identity.
     */
    static double[] rotate(Direction facing, double x, double z) {
        return switch (facing) {
            case NORTH -> new double[]{-x, -z};
            case SOUTH -> new double[]{x, z};
            case WEST -> new double[]{-z, x};
            case EAST -> new double[]{z, -x};
            default -> new double[]{x, z};
        };
    }

    /**
     * Windows rise in order, so the first part not yet complete is the one being built. The result
     * is -1 once progress reaches the last window's end.
     */
    static int currentPart(Plan plan, double progress) {
        for (int i = 0; i < plan.parts().size(); i++) {
            if (plan.parts().get(i).local(progress) < 1.0) return i;
        }
        return -1;
    }

    /**
     * Uses the cached plan when the site has a Runtime. Otherwise it builds a fresh plan without
     * caching it.
     */
    public static String stageLabel(ServerLevel level, BuildSite site, long now, String lang) {
        Runtime rt = RUNTIME.get(site.id);
        Plan plan = rt != null ? rt.plan : plan(level, site);
        int i = currentPart(plan, site.progress(now));
        return Lang.str(lang, stageKey(plan, i)) + stageCount(plan, i);
    }

    static String stageKey(Plan plan, int i) {
        return i < 0 ? "paxsbw.stage.finishing" : plan.parts().get(i).stage().key;
    }
    /**
     * Gives the stage's position among distinct stages. With stages [WHEELS, CHASSIS, ENGINE] and
     * the current part in ENGINE, the result is " (3/3)". It is empty while finishing.
     */
    static String stageCount(Plan plan, int i) {
        if (i < 0) return "";
        VehicleSize.Stage s = plan.parts().get(i).stage();
        return " (" + (plan.stages().indexOf(s) + 1) + "/" + plan.stages().size() + ")";
    }


    /**
     * Live handles for one site. all holds every display. crane maps rig index to each non-static
     * piece, and parts maps plan index to its block. The last* fields hold what was last sent, so
     * unchanged values are skipped.
     */
    private static final class Runtime {
        final List<Display> all = new ArrayList<>();
        Display.TextDisplay text;
        final Map<Integer, Display> crane = new HashMap<>();
        final Map<Integer, Display> parts = new HashMap<>();
        List<CraneRig.Piece> rig;
        Plan plan;
        /**
         * Sentinel meaning no crane state has been sent yet. apply then sets every moving piece.
         */
        long lastCraneK = Long.MIN_VALUE;
        final Map<Integer, Double> lastPart = new HashMap<>();
        String lastScreen;

        /**
         * A single removed display, or an empty list, marks the Runtime invalid so runtime()
         * rebuilds it.
         */
        boolean valid() {
            for (Display d : all) if (d.isRemoved()) return false;
            return !all.isEmpty();
        }
    }
    private static final Map<UUID, Runtime> RUNTIME = new HashMap<>();

    /**
     * Tick when a player was last in range, used to delay hiding.
     */
    private static final Map<UUID, Long> LAST_WATCHED = new HashMap<>();
    /**
     * Sites whose displays were discarded for lack of viewers. sweep also treats their leftover
     * displays as orphans.
     */
    private static final Set<UUID> HIDDEN = new HashSet<>();
    /**
     * Ticks without a nearby player before a visible site is hidden.
     */
    private static final long HIDE_DELAY = 600;

    /**
     * Steps per crane cycle: 0 to 4 are distinct moves, and 5 and 6 both fall to the default
     * release pose.
     */
    static final int CYCLE = 7;



    /**
     * Forgets only bookkeeping. Entities stay in the world and can be adopted again by runtime()
     * through their tags.
     */
    public static void clearCache() {
        RUNTIME.clear();
        LAST_WATCHED.clear();
        HIDDEN.clear();
    }


    /**
     * Does not discard existing displays; callers that respawn discard them first. The order of
     * the adds into rt.all matches expectedCount.
     */
    public static void spawn(ServerLevel level, BuildSite site, long now) {
        Runtime rt = new Runtime();
        rt.rig = rig(site);
        rt.plan = plan(level, site);
        BoundingBox zone = site.zone;
        double x0 = zone.minX(), y0 = zone.minY(), z0 = zone.minZ();
        double x1 = zone.maxX() + 1, z1 = zone.maxZ() + 1;
        float spanX = (float) (x1 - x0), spanZ = (float) (z1 - z0);

        // The floor sits 0.002 above the zone floor and the strips sit at 0.004 and are thicker,
        // so the strips show above the slab.
        rt.all.add(fixed(level, site, FLOOR, x0, y0 + 0.002, z0, spanX, 0.010f, spanZ));
        float m = 0.25f;
        // Four 0.25-wide strips, along the minimum-Z, maximum-Z, minimum-X and maximum-X edges.
        rt.all.add(fixed(level, site, MARKING, x0, y0 + 0.004, z0, spanX, 0.012f, m));
        rt.all.add(fixed(level, site, MARKING, x0, y0 + 0.004, z1 - m, spanX, 0.012f, m));
        rt.all.add(fixed(level, site, MARKING, x0, y0 + 0.004, z0, m, 0.012f, spanZ));
        rt.all.add(fixed(level, site, MARKING, x1 - m, y0 + 0.004, z0, m, 0.012f, spanZ));

        // Rig and part displays all stand at the zone's minimum corner. Their placement comes
        // entirely from the translation in their transformation.
        Vec3 o = new Vec3(x0, y0, z0);
        for (int i = 0; i < rt.rig.size(); i++) {
            CraneRig.Piece p = rt.rig.get(i);
            Display.BlockDisplay d = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
            d.moveTo(o.x, o.y, o.z, 0, 0);
            ((BlockDisplayAccessor) d).paxsbw$setBlockState(p.block());
            ((DisplayAccessor) d).paxsbw$setTransformation(
                    p.group() == CraneRig.Group.STATIC
                            ? rigTransform(site, p, 0, 0, 0, -1, false)
                            : transform(0, 0, 0, 0, 0, 0));
            // Pieces whose largest dimension is under 0.45 get the shorter view range.
            boolean small = Math.max(p.sd(), Math.max(p.sy(), p.sl())) < 0.45F;
            ((DisplayAccessor) d).paxsbw$setViewRange(viewRange(site, small));
            tag(d, site, ROLE_CRANE + i);
            level.addFreshEntity(d);
            rt.all.add(d);
            // Only moving pieces go into the crane map, so apply never rewrites static ones.
            if (p.group() != CraneRig.Group.STATIC) rt.crane.put(i, d);
        }

        for (int i = 0; i < rt.plan.parts().size(); i++) {
            Display d = dynamic(level, site, material(rt.plan.parts().get(i).stage()),
                    o, ROLE_PART + i);
            rt.all.add(d);
            rt.parts.put(i, d);
        }

        // The screen floats half a block above the averaged table top.
        Vec3 screen = tableTop(site).add(0, 0.5, 0);
        Display.TextDisplay text = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        text.moveTo(screen.x, screen.y, screen.z, 0, 0);
        ((DisplayAccessor) text).paxsbw$setBillboardConstraints(Display.BillboardConstraints.CENTER);
        ((TextDisplayAccessor) text).paxsbw$setLineWidth(260);
        tag(text, site, ROLE_TEXT);
        level.addFreshEntity(text);
        rt.all.add(text);
        rt.text = text;

        RUNTIME.put(site.id, rt);
        LAST_WATCHED.put(site.id, now);
        HIDDEN.remove(site.id);
        // full=true with the sentinel lastCraneK poses every crane piece and part at once. Effects
        // are skipped.
        apply(level, site, rt, now, true, false);
    }


    /**
     * Returns the cached Runtime while it is valid. Otherwise it rebuilds one from tagged entities
     * once their chunks are loaded. It returns null when the chunks are not loaded, and also after
     * a respawn, because spawn has already applied the state.
     */
    private static Runtime runtime(ServerLevel level, BuildSite site, long now) {
        Runtime rt = RUNTIME.get(site.id);
        if (rt != null && rt.valid()) return rt;
        RUNTIME.remove(site.id);
        if (!entitiesLoaded(level, site)) return null;
        List<Display> found = find(level, site);
        String version = version();
        // Respawns when nothing is found or any display lacks the current version tag.
        if (found.isEmpty()
                || found.stream().anyMatch(dd -> !dd.getTags().contains(version))) {
            for (Display d : found) d.discard();
            spawn(level, site, now);
            return null;
        }
        rt = new Runtime();
        rt.rig = rig(site);
        rt.plan = plan(level, site);
        // A count mismatch means the rig or plan changed size since the spawn, so role indices
        // cannot be trusted.
        if (found.size() != expectedCount(rt)) {
            for (Display d : found) d.discard();
            spawn(level, site, now);
            return null;
        }
        for (Display d : found) {
            rt.all.add(d);
            for (String t : d.getTags()) {
                if (t.startsWith(ROLE_CRANE)) {
                    int i = Integer.parseInt(t.substring(ROLE_CRANE.length()));
                    // Crane indices are bounds-checked and static pieces are skipped, matching
                    // what spawn puts in the crane map.
                    if (i < rt.rig.size() && rt.rig.get(i).group() != CraneRig.Group.STATIC) {
                        rt.crane.put(i, d);
                    }
                } else if (t.startsWith(ROLE_PART)) {
                    // Part indices are not bounds-checked here. apply skips those outside the
                    // plan.
                    rt.parts.put(Integer.parseInt(t.substring(ROLE_PART.length())), d);
                } else if (t.equals(ROLE_TEXT) && d instanceof Display.TextDisplay td) {
                    rt.text = td;
                }
            }
        }
        // lastCraneK and lastPart start empty, so the next apply resends every pose.
        RUNTIME.put(site.id, rt);
        return rt;
    }

    private static boolean playerWithin(ServerLevel level, BuildSite site, double range) {
        if (ASSUME_VIEWERS) return true;
        Vec3 c = site.zoneAabb().getCenter();
        return level.hasNearbyAlivePlayer(c.x, c.y, c.z, range);
    }

    /**
     * Uses hysteresis: a visible site stays while a player is within dist+32, but a hidden one
     * comes back only within dist. With dist 64, hiding needs everyone beyond 96 and showing again
     * needs someone under 64. It returns true only when the site is visible and was not just
     * respawned.
     */
    private static boolean manageVisibility(ServerLevel level, BuildSite site, long now) {
        int dist = PaxSbwConfig.VIEW_DISTANCE.get();
        boolean hidden = HIDDEN.contains(site.id);
        if (playerWithin(level, site, hidden ? dist : dist + 32)) {
            LAST_WATCHED.put(site.id, now);
            if (hidden) {
                HIDDEN.remove(site.id);
                spawn(level, site, now);
                return false;
            }
            return true;
        }
        if (!hidden) {
            Long last = LAST_WATCHED.get(site.id);
            // A site with no recorded watch time hides at once. Otherwise it waits HIDE_DELAY
            // ticks.
            if (last == null || now - last > HIDE_DELAY) hide(level, site);
        }
        return false;
    }

    /**
     * Discards the cached displays and also any found by tag, so displays missing from the cache
     * go too.
     */
    private static void hide(ServerLevel level, BuildSite site) {
        Runtime rt = RUNTIME.remove(site.id);
        if (rt != null) for (Display d : rt.all) d.discard();
        for (Display d : find(level, site)) d.discard();
        HIDDEN.add(site.id);
    }


    /**
     * full controls the crane and part transforms, and effects controls particles and sounds. The
     * screen text is checked on every call that gets this far.
     */
    public static void update(ServerLevel level, BuildSite site, long now,
                              boolean full, boolean effects) {
        if (!manageVisibility(level, site, now)) return;
        Runtime rt = runtime(level, site, now);
        if (rt == null) return;
        apply(level, site, rt, now, full, effects);
    }

    private static void apply(ServerLevel level, BuildSite site, Runtime rt, long now,
                              boolean full, boolean effects) {
        double progress = site.progress(now);
        Plan plan = rt.plan;

        if (full) {
            // Aims one interval ahead, because each move interpolates over UPDATE_INTERVAL ticks.
            // With a duration of 2000 and progress 0.5, target is 0.55. Math.max guards against a
            // zero duration.
            double target = Math.min(1.0, progress + (double) UPDATE_INTERVAL / Math.max(1, site.durationTicks));

            BoundingBox zone = site.zone;
            Vec3 o = new Vec3(zone.minX(), zone.minY(), zone.minZ());
            // The crane changes pose only when the interval index changes.
            long k = now / UPDATE_INTERVAL;
            if (k != rt.lastCraneK) {
                CraneState cs = craneState(site, k);
                CraneState prev = rt.lastCraneK == Long.MIN_VALUE
                        ? null : craneState(site, rt.lastCraneK);
                rt.lastCraneK = k;
                // The chain spans from the hook top (hookY + 0.82) up to the bridge underside,
                // with a minimum length of 0.1.
                double chainLen = Math.max(0.1, CraneRig.bridgeUnderside(zone.getYSpan())
                        - (cs.hookY() + 0.82));
                for (Map.Entry<Integer, Display> e : rt.crane.entrySet()) {
                    CraneRig.Piece p = rt.rig.get(e.getKey());
                    // Pieces whose group did not move between the previous and the current state
                    // keep their transform, so nothing identical is resent.
                    if (prev != null && !movesBetween(p.group(), prev, cs)) continue;
                    DisplayAccessor acc = (DisplayAccessor) e.getValue();
                    acc.paxsbw$setInterpolationDelay(0);
                    acc.paxsbw$setInterpolationDuration(UPDATE_INTERVAL);
                    acc.paxsbw$setTransformation(rigTransform(site, p, cs.bridgeD(),
                            cs.trolleyL(), cs.hookY(), chainLen, cs.cargo()));
                }
            }

            for (Map.Entry<Integer, Display> e : rt.parts.entrySet()) {
                int i = e.getKey();
                // Skips stale part indices taken from adopted entities.
                if (i >= plan.parts().size()) continue;
                WorldPart p = plan.parts().get(i);
                double g = p.local(target);
                Double last = rt.lastPart.get(i);
                // Changes smaller than 1e-4 are not resent.
                if (last != null && Math.abs(last - g) < 1e-4) continue;
                rt.lastPart.put(i, g);
                Display d = e.getValue();
                // A part not yet started is collapsed to zero scale at its corner, which hides it.
                if (g <= 0) {
                    move(d, p.minX - o.x, p.minY - o.y, p.minZ - o.z, 0, 0, 0);
                    continue;
                }
                // Only the grow axis scales by g. A 2x3x1 part at g=0.5 with axis Y becomes
                // 2x1.5x1, growing away from its minimum corner.
                int a = p.growAxis();
                move(d, p.minX - o.x, p.minY - o.y, p.minZ - o.z,
                        (float) (p.sx * (a == 0 ? g : 1)),
                        (float) (p.sy * (a == 1 ? g : 1)),
                        (float) (p.sz * (a == 2 ? g : 1)));
            }
        }

        if (rt.text != null) {
            int i = currentPart(plan, progress);
            // The key combines every value shown on the screen, so the text component is rebuilt
            // only when one of them changes.
            String key = AssemblyService.percent(site, now) + "|"
                    + AssemblyService.formatRemaining(site.remainingTicks(now)) + "|"
                    + stageKey(plan, i) + stageCount(plan, i);
            if (!key.equals(rt.lastScreen)) {
                rt.lastScreen = key;
                ((TextDisplayAccessor) rt.text).paxsbw$setText(screen(site, now, plan, i));
            }
        }

        if (effects) workEffects(level, site, now);
    }

    /**
     * The chained ORs encode the carrying order: a moving bridge carries the trolley, and a moving
     * trolley carries the hook. Both states come from the same deterministic computation, so exact
     * comparison of doubles works here.
     */
    private static boolean movesBetween(CraneRig.Group g, CraneState a, CraneState b) {
        boolean bridge = a.bridgeD() != b.bridgeD();
        boolean trolley = bridge || a.trolleyL() != b.trolleyL();
        boolean hook = trolley || a.hookY() != b.hookY();
        return switch (g) {
            case BRIDGE -> bridge;
            case TROLLEY -> trolley;
            case HOOK, CHAIN -> hook;
            case CARGO -> hook || a.cargo() != b.cargo();
            default -> false;
        };
    }


    /**
     * Full teardown: bookkeeping, cached displays, and any displays still found by tag.
     */
    public static void remove(ServerLevel level, BuildSite site) {
        HIDDEN.remove(site.id);
        LAST_WATCHED.remove(site.id);
        Runtime rt = RUNTIME.remove(site.id);
        if (rt != null) for (Display d : rt.all) d.discard();
        for (Display d : find(level, site)) d.discard();
    }

    public static int updateInterval() {
        return UPDATE_INTERVAL;
    }


    /**
     * World Y of the build front. It rises from the zone floor to floor + vehH as progress goes
     * from 0 to PARTS_END, then holds. With vehH 3 and progress 0.485 it is floor + 1.5.
     */
    static double cutHeight(BuildSite site, double progress) {
        return site.zone.minY()
                + site.vehH * Math.min(1.0, progress / PARTS_END);
    }

    /**
     * bridgeD and trolleyL are offsets along the zone's depth and width, and hookY is the height
     * above the zone floor. workPos is the world point of this cycle's drop.
     */
    record CraneState(int step, double bridgeD, double trolleyL, double hookY,
                      boolean cargo, Vec3 workPos) {}

    // Crane position for interval k: each cycle picks at the table, then drops on a seeded random spot of the vehicle.
    static CraneState craneState(BuildSite site, long k) {
        BoundingBox zone = site.zone;
        // Depth runs along the facing axis, the same convention rig() and rigTransform use.
        boolean alongX = depthAlongX(site);
        double depth = alongX ? zone.getXSpan() : zone.getZSpan();
        double width = alongX ? zone.getZSpan() : zone.getXSpan();
        double under = CraneRig.bridgeUnderside(zone.getYSpan());
        // The raised hook hangs 1.3 below the bridge underside, but never lower than 0.6.
        double hookHigh = Math.max(0.6, under - 1.3);
        Vec3 o = new Vec3(zone.minX(), zone.minY(), zone.minZ());
        Vec3 table = tableTop(site);
        double tableD = alongX ? table.x - o.x : table.z - o.z;
        double tableL = alongX ? table.z - o.z : table.x - o.x;
        // Keeps the pick point 1.0 from the depth ends and 0.9 from the width sides.
        double pickD = clamp(tableD, 1.0, depth - 1.0);
        double pickL = clamp(tableL, 0.9, width - 0.9);

        // floorDiv and floorMod keep step between 0 and 6 for negative k, which workEffects can
        // pass early on. k=-1 gives cycle -1 and step 6.
        long cycle = Math.floorDiv(k, CYCLE);
        int step = Math.floorMod(k, CYCLE);
        // The multiply binds before the XOR. Every call for the same cycle seeds the same
        // generator, so the current state and the previous one agree on the drop spot.
        Random r = new Random(site.id.getMostSignificantBits() ^ cycle * -7046029254386353131L);
        // The drop is centred with random jitter of up to ±40% of vehicle length along the depth
        // and ±35% of vehicle width across it.
        double dropD = clamp(depth / 2 + (r.nextDouble() - 0.5) * site.vehL * 0.8, 1.0, depth - 1.0);
        double dropL = clamp(width / 2 + (r.nextDouble() - 0.5) * site.vehW * 0.7, 0.9, width - 0.9);

        // Progress is taken at the end of the interval, matching apply's lookahead target, so the
        // drop height follows the part growth.
        long tEnd = (k + 1) * UPDATE_INTERVAL;
        double progress = site.durationTicks <= 0 ? 1.0
                : clamp((double) (tEnd - site.startTick) / site.durationTicks, 0.0, 1.0);
        double dropY = cutHeight(site, progress) - o.y;
        // Places the hook 0.62 above the drop height, kept between 0.7 and the raised height.
        double hookOnVehicle = clamp(dropY + 0.62, 0.7, hookHigh);

        double d, l, y;
        boolean cargo;
        // Raise empty over the table, lower to 0.7 and pick, lift with the load, travel to the
        // drop, lower onto the vehicle, then release and wait for two steps.
        switch (step) {
            case 0 -> { d = pickD; l = pickL; y = hookHigh; cargo = false; }
            case 1 -> { d = pickD; l = pickL; y = 0.7; cargo = true; }
            case 2 -> { d = pickD; l = pickL; y = hookHigh; cargo = true; }
            case 3 -> { d = dropD; l = dropL; y = hookHigh; cargo = true; }
            case 4 -> { d = dropD; l = dropL; y = hookOnVehicle; cargo = true; }
            default -> { d = dropD; l = dropL; y = hookOnVehicle; cargo = false; }
        }
        // workPos always uses the drop spot whatever the step, with depth and width mapped back to
        // world x and z.
        Vec3 work = alongX ? o.add(dropD, dropY, dropL) : o.add(dropL, dropY, dropD);
        return new CraneState(step, d, l, y, cargo, work);
    }

    /**
     * If min exceeds max, as in a zone under two blocks deep, the result is min.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }


    /**
     * Effects follow the previous interval's step, and show only while it is lowering onto the
     * vehicle or releasing. A sound plays every 40 ticks.
     */
    private static void workEffects(ServerLevel level, BuildSite site, long now) {
        CraneState last = craneState(site, Math.floorDiv(now, UPDATE_INTERVAL) - 1);
        if (last.step() == 4 || last.step() == 5) {
            Vec3 w = last.workPos();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    w.x, w.y + 0.05, w.z, 10, 0.3, 0.05, 0.3, 0.25);
            level.sendParticles(ParticleTypes.SMALL_FLAME,
                    w.x, w.y + 0.05, w.z, 2, 0.15, 0.02, 0.15, 0.01);
            level.sendParticles(ParticleTypes.SMOKE,
                    w.x, w.y + 0.2, w.z, 1, 0.1, 0.05, 0.1, 0.01);
            if (now % 40 == 0) {
                SoundEvent[] sounds = {SoundEvents.ANVIL_USE,
                        SoundEvents.SMITHING_TABLE_USE, SoundEvents.CHAIN_PLACE};
                // now/40 rotates through the three sounds in turn.
                SoundEvent snd = sounds[(int) ((now / 40) % sounds.length)];
                level.playSound(null, BlockPos.containing(w), snd,
                        SoundSource.BLOCKS, 0.35f, 0.8f + level.random.nextFloat() * 0.3f);
            }
        }
    }


    private static Component screen(BuildSite site, long now, Plan plan, int stageIndex) {
        Component stage = Lang.shared(stageKey(plan, stageIndex))
                .append(stageCount(plan, stageIndex));
        double p = site.progress(now);
        // A 20-cell bar. Progress 0.47 gives 9 green cells and 11 grey ones, for progress between
        // 0 and 1.
        int filled = (int) Math.floor(p * 20);

        return Component.empty()
                .append(Lang.shared("paxsbw.screen.title").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)).append("\n")
                .append(AssemblyService.vehicleName(site).copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)).append("\n")
                .append(Component.literal("█".repeat(filled)).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("█".repeat(20 - filled)).withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(" " + AssemblyService.percent(site, now)).withStyle(ChatFormatting.WHITE)).append("\n")
                .append(Lang.shared("paxsbw.screen.stage", stage).withStyle(ChatFormatting.AQUA)).append("\n")
                .append(Lang.shared("paxsbw.screen.remaining",
                        AssemblyService.formatRemaining(site.remainingTicks(now))).withStyle(ChatFormatting.YELLOW)).append("\n")
                .append(Lang.shared("paxsbw.screen.by", site.ownerName).withStyle(ChatFormatting.DARK_GRAY));
    }


    /**
     * Passes depth, width and height, with depth along the facing axis, plus the light-visuals
     * flag so the piece count follows that setting.
     */
    private static List<CraneRig.Piece> rig(BuildSite site) {
        BoundingBox zone = site.zone;
        boolean alongX = depthAlongX(site);
        return CraneRig.build(
                alongX ? zone.getXSpan() : zone.getZSpan(),
                alongX ? zone.getZSpan() : zone.getXSpan(), zone.getYSpan(),
                !alongX, PaxSbwConfig.LIGHT_VISUALS.get());
    }
    /**
     * Offsets the piece's local position by the crane state according to its group. An uncarried
     * cargo piece collapses to zero scale at its shifted centre, so it vanishes in place. Local
     * depth and width are then mapped to world x and z. spawn passes chainLen -1 only for static
     * pieces.
     */
    private static Transformation rigTransform(BuildSite site, CraneRig.Piece p,
                double bridgeD, double trolleyL, double hookY, double chainLen, boolean cargo) {
        double d = p.d(), y = p.y(), l = p.l();
        float sy = p.sy();
        if (p.group() == CraneRig.Group.CARGO && !cargo) {
            d += bridgeD; l += trolleyL; y += hookY;
            boolean ax = depthAlongX(site);
            Vector3f c = ax
                    ? new Vector3f((float) (d + p.sd() / 2), (float) (y + p.sy() / 2),
                    (float) (l + p.sl() / 2))
                    : new Vector3f((float) (l + p.sl() / 2), (float) (y + p.sy() / 2),
                    (float) (d + p.sd() / 2));
            return new Transformation(c, null, new Vector3f(0, 0, 0), null);
        }
        switch (p.group()) {
            case BRIDGE -> d += bridgeD;
            case TROLLEY -> {
                d += bridgeD;
                l += trolleyL;
            }
            case HOOK, CARGO -> {
                d += bridgeD;
                l += trolleyL;
                y += hookY;
            }
            case CHAIN -> {
                d += bridgeD;
                l += trolleyL;
                // The chain starts at the hook top and stretches to chainLen, replacing the
                // piece's own y and height.
                y = hookY + 0.82;
                sy = (float) chainLen;
            }
            default -> {
            }
        }
        boolean alongX = depthAlongX(site);
        Vector3f t = alongX ? new Vector3f((float) d, (float) y, (float) l)
                : new Vector3f((float) l, (float) y, (float) d);
        Vector3f sc = alongX ? new Vector3f(p.sd(), sy, p.sl())
                : new Vector3f(p.sl(), sy, p.sd());
        Quaternionf rot = null;
        if (p.tilt() != 0) {
            float a = (float) Math.toRadians(p.tilt());
            // Tilt turns about Z when depth runs along X and about X otherwise, with the sign
            // reversed on that swap.
            rot = alongX ? new Quaternionf().rotationZ(a) : new Quaternionf().rotationX(-a);
        }
        return new Transformation(t, rot, sc, null);
    }

    private static boolean depthAlongX(BuildSite site) {
        return site.facing.getAxis() == Direction.Axis.X;
    }

    /**
     * Averages the block centres of every BlockPart, placed relative to tableOrigin by facing, and
     * puts the point two blocks above the origin.
     */
    static Vec3 tableTop(BuildSite site) {
        double sx = 0, sz = 0;
        for (BlockPart p : BlockPart.values()) {
            BlockPos b = p.relative(site.tableOrigin, site.facing);
            sx += b.getX() + 0.5;
            sz += b.getZ() + 0.5;
        }
        int n = BlockPart.values().length;
        return new Vec3(sx / n, site.tableOrigin.getY() + 2, sz / n);
    }

    /**
     * The zone grown by 2/3/2, merged with a 3-block box around the table origin, so the text
     * display above the table is included.
     */
    private static AABB searchArea(BuildSite site) {
        return site.zoneAabb().inflate(2, 3, 2).minmax(new AABB(site.tableOrigin).inflate(3));
    }

    private static List<Display> find(ServerLevel level, BuildSite site) {
        String tag = site.tag();
        return level.getEntitiesOfClass(Display.class, searchArea(site),
                e -> e.getTags().contains(tag));
    }

    /**
     * Every display gets the shared marker, the site tag and the version tag. Part roles also get
     * a common part tag.
     */
    private static void tag(Display d, BuildSite site, String role) {
        d.addTag(VIS_TAG);
        d.addTag(site.tag());
        d.addTag(version());
        if (role != null) {
            d.addTag(role);
        }
        if (role != null && role.startsWith(ROLE_PART)) {
            d.addTag("paxsbw_vpart");
        }
    }

    /**
     * Scale grows with the zone diagonal. A 10x5x10 zone has a diagonal of 15, giving (64+15)/64 ≈
     * 1.23, or (24+15)/64 ≈ 0.61 for small pieces.
     */
    private static float viewRange(BuildSite site, boolean small) {
        double diag = Math.sqrt(Math.pow(site.zone.getXSpan(), 2)
                + Math.pow(site.zone.getZSpan(), 2) + Math.pow(site.zone.getYSpan(), 2));
        return (float) (((small ? 24 : 64) + diag) / 64.0);
    }

    /**
     * Fixed displays are placed at their world corner, scaled once and never updated. They get no
     * role tag.
     */
    private static Display fixed(ServerLevel level, BuildSite site, BlockState state,
                                 double x, double y, double z, float sx, float sy, float sz) {
        Display.BlockDisplay d = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        d.moveTo(x, y, z, 0, 0);
        ((BlockDisplayAccessor) d).paxsbw$setBlockState(state);
        ((DisplayAccessor) d).paxsbw$setTransformation(transform(0, 0, 0, sx, sy, sz));
        ((DisplayAccessor) d).paxsbw$setViewRange(viewRange(site, false));
        tag(d, site, null);
        level.addFreshEntity(d);
        return d;
    }

    /**
     * Starts at zero scale at the zone corner. apply later sets its translation and size.
     */
    private static Display dynamic(ServerLevel level, BuildSite site, BlockState state,
                                   Vec3 origin, String role) {
        Display.BlockDisplay d = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        d.moveTo(origin.x, origin.y, origin.z, 0, 0);
        ((BlockDisplayAccessor) d).paxsbw$setBlockState(state);
        ((DisplayAccessor) d).paxsbw$setTransformation(transform(0, 0, 0, 0, 0, 0));
        ((DisplayAccessor) d).paxsbw$setViewRange(viewRange(site, false));
        tag(d, site, role);
        level.addFreshEntity(d);
        return d;
    }

    /**
     * A delay of 0 starts interpolation right away. It runs over one update interval, matching the
     * lookahead in apply.
     */
    private static void move(Display d, double tx, double ty, double tz,
                             float sx, float sy, float sz) {
        DisplayAccessor acc = (DisplayAccessor) d;
        acc.paxsbw$setInterpolationDelay(0);
        acc.paxsbw$setInterpolationDuration(UPDATE_INTERVAL);
        acc.paxsbw$setTransformation(transform(tx, ty, tz, sx, sy, sz));
    }

    private static Transformation transform(double tx, double ty, double tz,
                                            float sx, float sy, float sz) {
        return new Transformation(new Vector3f((float) tx, (float) ty, (float) tz),
                null, new Vector3f(sx, sy, sz), null);
    }

    /**
     * Holds only static members and has no instances.
     */
    private SiteVisuals() {}

}
