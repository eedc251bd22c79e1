// Stand-in for Minecraft (not served): a boss bar (name, progress, color, overlay).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

import java.util.UUID;

public abstract class BossEvent {

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }

    private final UUID id;
    protected Component name;
    protected float progress = 1f;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() { return id; }
    public Component getName() { return name; }
    public void setName(Component c) { name = c; }
    public float getProgress() { return progress; }
    public void setProgress(float p) { progress = p; }
    public BossBarColor getColor() { return color; }
    public void setColor(BossBarColor c) { color = c; }
    public void setOverlay(BossBarOverlay o) { overlay = o; }
}
