// Stand-in for Minecraft (not served): the screen shown when the local player dies: respawn or leave.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {

    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatableWithFallback(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title",
                hardcore ? "Game Over!" : "You Died!"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    protected void init() {
        // Both buttons are active at once; Minecraft enables them after a short delay.
        addRenderableWidget(Button.builder(Component.translatableWithFallback("deathScreen.respawn", "Respawn"), b -> {
            if (minecraft.player != null) minecraft.player.respawn();
            minecraft.setScreen(null);
        }).bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        // Only closes the screen; Minecraft leaves the world and returns to the title screen.
        addRenderableWidget(Button.builder(Component.translatableWithFallback("deathScreen.titleScreen", "Title Screen"),
                b -> minecraft.setScreen(null)).bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawCenteredString(font, title, width / 2, 30, 0xFFFFFF);
        if (causeOfDeath != null) g.drawCenteredString(font, causeOfDeath, width / 2, 85, 0xFFFFFF);
    }

    @Override public boolean shouldCloseOnEsc() { return false; }

    @Override public boolean isPauseScreen() { return false; }
}
