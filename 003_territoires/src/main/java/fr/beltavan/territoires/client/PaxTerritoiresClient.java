/*
 * Client-side entry point of the mod, built with the mod event bus. It registers the N key
 * mapping, block entity renderers, a lazily built custom item renderer and the wallet menu screen
 * on the mod bus. On the game bus it adds a cargo tooltip line and a client tick handler that
 * turns presses of the key into a "view" request to the server.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.beltavan.territoires.fret.FreightCargo;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.registry.WalletMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@Mod(value = "paxterritoires", dist = Dist.CLIENT)
public class PaxTerritoiresClient {

    /**
     * Defaults to N and is active only in game context.
     */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.paxterritoires.nation", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, "key.categories.paxterritoires");

    public PaxTerritoiresClient(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(OPEN_MAP));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(ModRegistry.MACHINE_BE.get(), MachineScreenRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(ModRegistry.ATM_BE.get(), AtmScreenRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(ModRegistry.FLAG_BE.get(), FlagRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(ModRegistry.DOOR_BE.get(), DoorRenderer::new));
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerBlockEntityRenderer(ModRegistry.GARAGE_BE.get(), TerminalRenderer::new));
        // L'étendard a un rendu d'item dédié, créé à la première utilisation.
        modBus.addListener((RegisterClientExtensionsEvent e) -> e.registerItem(
                new IClientItemExtensions() {
                    // Created on the first getCustomRenderer call, then reused for every later
                    // call.
                    private StandardItemRenderer renderer;
                    @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (renderer == null) renderer = new StandardItemRenderer();
                        return renderer;
                    }
                }, ModRegistry.ETENDARD_ITEM.get()));
        // Tick and tooltip listeners go on the game event bus, not on modBus.
        NeoForge.EVENT_BUS.addListener(PaxTerritoiresClient::onClientTick);
        // Les cargaisons en transit sont signalées au survol de l'item.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> {
            // Stacks recognised as cargo get an extra gold tooltip line.
            if (FreightCargo.isCargo(e.getItemStack()))
                e.getToolTip().add(Component.literal("Cargaison en transit")
                        .withStyle(ChatFormatting.GOLD));
        });
        // The factory casts the menu to WalletMenu before building the screen.
        modBus.addListener((RegisterMenuScreensEvent e) ->
                e.register(ModRegistry.WALLET_MENU.get(), (menu, inv, title) ->
                        new WalletScreen((WalletMenu) menu, inv, title)));
    }

    private static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Draining consumeClick handles every press queued since the last tick. Each press sends a
        // request only with no screen open, a player present and a connection whose server
        // registered NationActionPayload's type.
        while (OPEN_MAP.consumeClick()) {
            if (mc.screen == null && mc.player != null && mc.getConnection() != null
                    && mc.getConnection().hasChannel(NationActionPayload.TYPE)) {
                PacketDistributor.sendToServer(new NationActionPayload("view", "", 0));
            }
        }
    }
}
