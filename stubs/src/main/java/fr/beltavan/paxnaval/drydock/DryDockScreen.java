// Stand-in for PaxNaval (not served): the dry dock's screen: a button per ship (selects it), Build and Cancel; the
// dock's state.
package fr.beltavan.paxnaval.drydock;

import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class DryDockScreen extends AbstractContainerScreen<DryDockMenu> {
    public DryDockScreen(DryDockMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }

    private List<RecipeHolder<ShipRecipe>> ships() {
        return menu.getDock() == null ? List.of() : menu.getDock().getLevel().getRecipeManager().getAllRecipesFor(ShipRecipe.TYPE);
    }

    @Override
    protected void init() {
        super.init();
        int y = topPos + 18;
        for (RecipeHolder<ShipRecipe> h : ships()) {
            String id = h.id().toString();
            addRenderableWidget(Button.builder(Component.literal(h.id().getPath()), b -> send((p, dock) -> dock.select(id))).bounds(leftPos - 90, y, 80, 12).build());
            y += 14;
        }
        addRenderableWidget(Button.builder(Component.literal("Build"), b -> send((p, dock) -> dock.startBuild(p, p.serverLevel(), ships()))).bounds(leftPos + 8, topPos + 140, 60, 16).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> send((p, dock) -> dock.cancel())).bounds(leftPos + 72, topPos + 140, 60, 16).build());
    }

    /** PaxNaval's message to the server: the server's player acts on the dock of its open menu. */
    private void send(BiConsumer<ServerPlayer, DryDockBlockEntity> action) {
        if (minecraft.player == null) return;
        ServerPlayer p = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayer(minecraft.player.getUUID());
        if (p != null && p.containerMenu instanceof DryDockMenu m && m.getDock() != null) action.accept(p, m.getDock());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        DryDockBlockEntity dock = menu.getDock();
        if (dock == null) return;
        int y = topPos + 18;
        for (RecipeHolder<ShipRecipe> h : ships()) {
            g.drawString(font, (h.id().toString().equals(dock.getSelected()) ? "> " : "") + h.id() + " (" + h.value().ticks + " ticks)", leftPos + 8, y, 0xFFFFFF);
            y += 10;
        }
        ShipRecipe r = dock.recipe();
        g.drawString(font, dock.getState() == DryDockBlockEntity.BUILDING && r != null ? "Building " + r.ship + ": " + dock.getProgress() + "/" + r.ticks : "Idle",
                leftPos + 8, y + 4, 0xFFFFFF);
    }

    @Override protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) { }
}
