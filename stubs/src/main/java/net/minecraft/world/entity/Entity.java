// Stand-in for Minecraft (not served): a thing in a level, with its id, position and level.
package net.minecraft.world.entity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public abstract class Entity {

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean shiftKeyDown, noGravity, customNameVisible;
    private RemovalReason removalReason;
    public int tickCount;
    private final Set<String> tags = new HashSet<>();
    protected final RandomSource random = RandomSource.create();
    private CompoundTag persistentData;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public String getStringUUID() { return uuid.toString(); }

    public Level level() { return level; }
    public void setLevel(Level l) { level = l; }
    public MinecraftServer getServer() { return level instanceof ServerLevel s ? s.getServer() : null; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public RandomSource getRandom() { return random; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return getStringUUID(); }
    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component c) { customName = c; }
    public void setCustomNameVisible(boolean b) { customNameVisible = b; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return type.getDimensions().eyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public Vec3 getPosition(float partialTick) { return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void setOldPosAndRot() { xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot; }
    /**
     * Only sets the position, on either side; Minecraft's version acts on a server level alone,
     * also resets old position and rotation and moves the passengers along.
     */
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; moveTo(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { yRot = r; }
    public void setXRot(float r) { xRot = r; }
    /**
     * Returns the body yaw, where Minecraft's base Entity returns 0 and keeps no head yaw; the
     * setter below ignores its value as there.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float r) { }
    public Vec3 getLookAngle() {
        double f = Math.toRadians(xRot), g = Math.toRadians(-yRot);
        return new Vec3(Math.sin(g) * Math.cos(f), -Math.sin(f), Math.cos(g) * Math.cos(f));
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double a, double b, double c) { deltaMovement = new Vec3(a, b, c); }
    /** On the ground: the block under the feet holds it up (the game learns it as the entity moves). */
    public boolean onGround() { return level.getBlockState(BlockPos.containing(x, y - 1.0E-5, z)).blocksMotion(); }
    /** In water: the fluid at the feet is water. */
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    /**
     * Follows the shift key, where Minecraft checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    public float getBbWidth() { return type.getDimensions().width(); }
    public float getBbHeight() { return type.getDimensions().height(); }

    public double distanceToSqr(double a, double b, double c) { double dx = a - x, dy = b - y, dz = c - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason r) { setRemoved(r); }
    public void setRemoved(RemovalReason r) {
        if (removalReason == null) { removalReason = r; if (level != null) level.onEntityRemoved(this); }
        // Runs for every reason, unloading included, where Minecraft leaves the vehicle only when
        // the reason destroys the entity; passengers are ejected in both.
        stopRiding();
        ejectPassengers();
    }
    /** Back in the level (its chunk loaded again). */
    public void unsetRemoved() { removalReason = null; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isAlive() { return !isRemoved(); }
    /**
     * Minecraft also refuses to save a vehicle carrying exactly one player; that check is absent
     * here.
     */
    public boolean shouldBeSaved() { return (removalReason == null || removalReason.shouldSave()) && !isPassenger(); }
    public boolean broadcastToPlayer(ServerPlayer player) { return true; }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String t) { return tags.add(t); }

    /** NeoForge: data kept with the entity. */
    public CompoundTag getPersistentData() { if (persistentData == null) persistentData = new CompoundTag(); return persistentData; }

    // ---- riding ----
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    /**
     * The first passenger, where Minecraft's base Entity returns null and only subclasses choose a
     * controller.
     */
    public Entity getControllingPassenger() { return getFirstPassenger(); }
    public Entity getRootVehicle() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; }
    public Stream<Entity> getPassengersAndSelf() { return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getPassengersAndSelf)); }
    public Iterable<Entity> getIndirectPassengers() { return passengers.stream().flatMap(Entity::getPassengersAndSelf).toList(); }
    public boolean startRiding(Entity v) { return startRiding(v, false); }
    /** Gets in, unless a mod refuses it (the mount event). */
    public boolean startRiding(Entity v, boolean force) {
        // The force flag is ignored: no canRide or canAddPassenger check runs, which Minecraft
        // makes unless forced.
        if (v == this || v == vehicle || v.getRootVehicle() == this) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, v, level, true)).isCanceled()) return false;
        stopRiding();
        vehicle = v;
        v.passengers.add(this);
        return true;
    }
    /** Gets out, unless a mod keeps it in (the dismount event). */
    public void stopRiding() {
        if (vehicle == null || NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }

    /**
     * Always false here; Minecraft compares the two entities' scoreboard teams.
     */
    public boolean isAlliedTo(Entity e) { return false; }

    /** A player right-clicks it (where on it, then as a whole). */
    public InteractionResult interactAt(Player player, Vec3 at, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** A player touches it (it is within his reach as he ticks): nothing happens to a plain entity. */
    public void playerTouch(Player player) { }

    /** Hurt by that source: whether it took the damage (a plain entity takes none). */
    public boolean hurt(DamageSource source, float amount) { return false; }

    public void sendSystemMessage(Component c) { }

    /** Drops the stack at this entity's feet (null when empty or client side). */
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0f); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) return null;
        ItemEntity e = new ItemEntity(level, x, y + yOffset, z, stack);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
        return e;
    }

    /** NeoForge: a capability of this entity (null when it has none). */
    public <T, C> T getCapability(EntityCapability<T, C> cap, C context) { return cap.getCapability(this, context); }

    public boolean hasPermissions(int level) { return false; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getServer(), this, position(), level instanceof ServerLevel s ? s : null, 0, m -> { });
    }

    /**
     * Only counts up tickCount, which in Minecraft the level does before calling tick; there the
     * base tick also updates old rotation, water state and fire.
     */
    public void tick() { tickCount++; }

    // ---- saving ----
    public String getEncodeId() { return type.canSerialize() ? EntityType.getKey(type).toString() : null; }

    public boolean save(CompoundTag t) {
        String id = getEncodeId();
        if (isRemoved() && !removalReason.shouldSave() || isPassenger() || id == null) return false;
        t.putString("id", id);
        saveWithoutId(t);
        return true;
    }

    /**
     * Writes only position, rotation, UUID, name, gravity flag, tags, NeoForge data and
     * passengers; Minecraft also writes motion, fall distance, fire, air, on-ground and other
     * flags.
     */
    public CompoundTag saveWithoutId(CompoundTag t) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x)); pos.add(DoubleTag.valueOf(y)); pos.add(DoubleTag.valueOf(z));
        t.put("Pos", pos);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot)); rot.add(FloatTag.valueOf(xRot));
        t.put("Rotation", rot);
        t.putUUID("UUID", uuid);
        // Kept as plain text, not the component JSON Minecraft writes, so styling is lost and load
        // rebuilds it as a literal.
        if (customName != null) t.putString("CustomName", customName.getString());
        if (noGravity) t.putBoolean("NoGravity", true);
        if (!tags.isEmpty()) {
            ListTag l = new ListTag();
            for (String s : tags) l.add(StringTag.valueOf(s));
            t.put("Tags", l);
        }
        if (persistentData != null) t.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(t);
        if (!passengers.isEmpty()) {
            ListTag l = new ListTag();
            for (Entity p : passengers) {
                CompoundTag c = new CompoundTag();
                String pid = p.getEncodeId();
                if (pid != null) { c.putString("id", pid); p.saveWithoutId(c); l.add(c); }
            }
            t.put("Passengers", l);
        }
        return t;
    }

    public void load(CompoundTag t) {
        ListTag pos = t.getList("Pos", Tag.TAG_DOUBLE), rot = t.getList("Rotation", Tag.TAG_FLOAT);
        if (pos.size() == 3) moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (rot.size() == 2) { yRot = rot.getFloat(0); xRot = rot.getFloat(1); }
        if (t.hasUUID("UUID")) uuid = t.getUUID("UUID");
        if (t.contains("CustomName")) customName = Component.literal(t.getString("CustomName"));
        noGravity = t.getBoolean("NoGravity");
        tags.clear();
        ListTag l = t.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < l.size(); i++) tags.add(l.getString(i));
        if (t.contains("NeoForgeData")) persistentData = t.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(t);
    }

    protected void addAdditionalSaveData(CompoundTag t) { }
    protected void readAdditionalSaveData(CompoundTag t) { }
}
