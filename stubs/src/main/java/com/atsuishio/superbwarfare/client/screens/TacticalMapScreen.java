// Stand-in for Superb Warfare (not served): the tactical terminal's map, with the markers of the synced entities.
package com.atsuishio.superbwarfare.client.screens;

import java.util.List;
import com.atsuishio.superbwarfare.client.ClientSyncedEntityHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class TacticalMapScreen extends Screen {
    public TacticalMapScreen() { super(Component.translatable("gui.superbwarfare.tactical_map")); }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (minecraft != null && minecraft.level != null) renderFriendlyMarkers(g, minecraft.level);
    }

    private void renderFriendlyMarkers(GuiGraphics g, Level level) {
        marks(g, ClientSyncedEntityHandler.getSyncedFriendlyEntities(level), "friendly", 0x55FF55, 20);
        marks(g, ClientSyncedEntityHandler.getSyncedNeutralEntities(level), "neutral", 0xFFFF55, 40);
        marks(g, ClientSyncedEntityHandler.getSyncedHostileEntities(level), "hostile", 0xFF5555, 60);
        int y = 80;
        for (ClientSyncedEntityHandler.ClientSyncedPlayer p : ClientSyncedEntityHandler.getSyncedPlayerInfo(level)) {
            g.drawString(font, p.getName() + " (" + p.getRelation() + ")", 10, y, 0xFFFFFF);
            y += 10;
        }
    }

    private void marks(GuiGraphics g, List<Entity> list, String what, int color, int y) {
        List<String> names = list.stream().map(e -> e.getName().getString()).toList();
        g.drawString(font, what + ": " + (names.isEmpty() ? "none" : String.join(", ", names)), 10, y, color);
    }
}
