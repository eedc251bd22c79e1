/*
 * Client-side entry point of the mod. Its constructor registers mod-bus listeners for the open
 * key, the drill's charge bar, block entity renderers, item client extensions and the wallet menu
 * screen. It adds game-bus listeners for the client tick and for item tooltips, and calls the
 * register methods of other client classes. On each tick, the handler drains presses of the key
 * and asks the server for the nation view.
 */
package fr.beltavan.territoires.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.beltavan.territoires.anticheat.AntiCheatClient;
import fr.beltavan.territoires.fret.FreightCargo;
import fr.beltavan.territoires.network.NationActionPayload;
import fr.beltavan.territoires.registry.ForeuseItem;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.registry.WalletMenu;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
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
     * Defaults to the N key and is active only in-game.
     */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.paxterritoires.nation", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N,
            "key.categories.paxterritoires");

    public PaxTerritoiresClient(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(OPEN_MAP));
        // Charge bar on the drill's inventory slot.
        modBus.addListener((RegisterItemDecorationsEvent e) -> e.register(
                ModRegistry.FOREUSE.get(), (g, font, stack, x, y) -> {
                    // The charge is scaled onto a 13 px bar, with 512 taken as full: a charge of
                    // 256 gives round(6.5) = 7 red pixels over the black 13 px background.
                    int filled = Math.round(13f * ForeuseItem.charge(stack) / 512f);
                    g.fill(RenderType.guiOverlay(), x + 2, y + 11, x + 15, y + 12, 0xFF000000);
                    if (filled > 0) g.fill(RenderType.guiOverlay(), x + 2, y + 11, x + 2 + filled, y + 12, 0xFFE02020);
                    return false;
                }));
        // Block entity renderers.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(ModRegistry.MACHINE_BE.get(), MachineScreenRenderer::new);
            e.registerBlockEntityRenderer(ModRegistry.ATM_BE.get(), AtmScreenRenderer::new);
            e.registerBlockEntityRenderer(ModRegistry.FLAG_BE.get(), FlagRenderer::new);
            e.registerBlockEntityRenderer(ModRegistry.DOOR_BE.get(), DoorRenderer::new);

            e.registerBlockEntityRenderer(ModRegistry.GARAGE_BE.get(), TerminalRenderer::new);
        });
        // Drill hand pose.
        modBus.addListener((RegisterClientExtensionsEvent e) -> {
            // The drill's arm pose comes from DrillPose for any entity holding it.
            e.registerItem(new IClientItemExtensions() {
                @Override
                public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                    return DrillPose.pose();
                }
            }, ModRegistry.FOREUSE.get());
            // The standard item is drawn by its own renderer, created on first use.
            e.registerItem(new IClientItemExtensions() {
                // The renderer is built on the first getCustomRenderer call and the same instance
                // is returned after that.
                private StandardItemRenderer renderer;
                @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (renderer == null) renderer = new StandardItemRenderer();
                    return renderer;
                }
            }, ModRegistry.ETENDARD_ITEM.get());
        });
        // The tick handler goes on the game event bus, not the mod bus passed to the constructor.
        NeoForge.EVENT_BUS.addListener(PaxTerritoiresClient::onClientTick);

        ClientWeather.register();

        AntiCheatClient.register();

        IdentityScreens.register();

        // Freight cargo gets a tooltip mark.
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> {
            // Adds the gold line only to stacks FreightCargo reports as cargo.
            if (FreightCargo.isCargo(e.getItemStack()))
                e.getToolTip().add(Component.literal(L.tr("Cargaison en transit"))
                        .withStyle(ChatFormatting.GOLD));
        });
        modBus.addListener((RegisterMenuScreensEvent e) -> e.register(
                ModRegistry.WALLET_MENU.get(),
                (menu, inv, title) -> new WalletScreen((WalletMenu) menu, inv, title)));
    }
    /**
     * The mod list is checked once at class initialisation, not on every tick.
     */
    private static final boolean JM_LOADED = ModList.get().isLoaded("journeymap");

    private static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // The JourneyMap hook only ticks when JourneyMap is loaded.
        if (JM_LOADED) JourneyMapHook.tick(mc);
        // The key asks the server for the nation view.
        while (OPEN_MAP.consumeClick()) {
            if (mc.screen == null && mc.player != null && mc.getConnection() != null
                    && mc.getConnection().hasChannel(NationActionPayload.TYPE)) {
                // A "view" action with an empty argument and 0 asks the server to send the nation
                // view.
                PacketDistributor.sendToServer(new NationActionPayload("view", "", 0));
            }
        }
    }
}
