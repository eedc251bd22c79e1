// Stand-in for Minecraft (not served): a thing in a level, with its id, position and level.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    public int tickCount;

    protected Entity(Level level) { this.level = level; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public String getStringUUID() { return uuid.toString(); }

    public Level level() { return level; }
    public void setLevel(Level l) { level = l; }

    public abstract Component getName();
    public Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return getName().getString(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { yRot = r; }
    public void setXRot(float r) { xRot = r; }

    public double distanceToSqr(double a, double b, double c) { double dx = a - x, dy = b - y, dz = c - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isAlive() { return !removed; }

    public void sendSystemMessage(Component c) { }

    public boolean hasPermissions(int level) { return false; }
}
