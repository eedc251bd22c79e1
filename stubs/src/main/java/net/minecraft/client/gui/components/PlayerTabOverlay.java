// Stand-in for Minecraft (not served): the tab list: the online players, in order, with their shown names.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PlayerTabOverlay {

    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft, Gui gui) { this.minecraft = minecraft; }

    private List<PlayerInfo> getPlayerInfos() {
        ClientPacketListener c = minecraft.getConnection();
        if (c == null) return List.of();
        List<PlayerInfo> l = new ArrayList<>(c.getOnlinePlayers());
        // By name only; Minecraft first puts spectators last and groups by team.
        l.sort(Comparator.comparing((PlayerInfo p) -> p.getProfile().getName(), String.CASE_INSENSITIVE_ORDER));
        return l;
    }

    public net.minecraft.network.chat.Component getNameForDisplay(PlayerInfo p) {
        return p.getTabListDisplayName() != null ? p.getTabListDisplayName()
                : net.minecraft.network.chat.Component.literal(p.getProfile().getName());
    }

    /** Draws the list: a name a row, centred at the top of the screen. */
    public void render(GuiGraphics g, int screenWidth) {
        int y = 10;
        for (PlayerInfo p : getPlayerInfos()) {
            g.drawCenteredString(minecraft.font, getNameForDisplay(p), screenWidth / 2, y, 0xFFFFFFFF);
            y += 9;
        }
    }
}
