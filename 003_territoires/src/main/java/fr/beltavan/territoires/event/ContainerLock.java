/*
 * Cancels sneak-clicks with the superbwarfare:crowbar item on vehicles whose retrieve items
 * include a container block item, unless the feature is off or the player is in creative. Both
 * entity-interaction events route to blocked at high priority. blocked tests the player and the
 * held item first, then the target through repacksIntoContainer. That method looks up the vehicle
 * class and its getRetrieveItems method by reflection on its first call and caches them in static
 * fields.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Empêche de remballer au pied-de-biche un véhicule SuperbWarfare qui se
 *  récupère sous forme de conteneur. */
public final class ContainerLock {
    private ContainerLock() {
    }

    public static void register(IEventBus bus) {
        // Both interaction variants are hooked, so the same check applies whichever one a click
        // fires.
        bus.addListener(EventPriority.HIGH, ContainerLock::onInteract);
        bus.addListener(EventPriority.HIGH, ContainerLock::onInteractAt);
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (blocked(e.getEntity(), e.getTarget(), e.getItemStack())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific e) {
        if (blocked(e.getEntity(), e.getTarget(), e.getItemStack())) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    static boolean blocked(Player p, Entity target, ItemStack held) {
        // Cheap player checks come first: feature disabled, creative mode, or not sneaking all
        // allow the interaction.
        if (!Config.get(Config.NO_REPACK) || p.isCreative() || !p.isShiftKeyDown()) {
            return false;
        }
        // The item is matched by its registry id string rather than by a class reference.
        if (held.isEmpty() || !"superbwarfare:crowbar".equals(BuiltInRegistries.ITEM.getKey(held.getItem()).toString())) {
            return false;
        }
        if (!repacksIntoContainer(target)) {
            return false;
        }
        // Passing true shows the refusal on the action bar instead of in chat.
        p.displayClientMessage(Component.literal("Un véhicule sorti de son conteneur ne peut plus y retourner.")
                .withStyle(ChatFormatting.RED), true);
        return true;
    }

    /** Vrai si les objets de récupération du véhicule incluent un ContainerBlockItem. */
    public static boolean repacksIntoContainer(Entity target) {
        // The lookup runs only once, because looked is set before trying. If the class cannot be
        // found, vehicleClass stays null and this method returns false for every target.
        if (!looked) {
            looked = true;
            try {
                vehicleClass = Class.forName(VEHICLE);
                retrieve = vehicleClass.getMethod("getRetrieveItems");
            } catch (ReflectiveOperationException ignored) {
            }
        }
        if (vehicleClass == null || !vehicleClass.isInstance(target)) {
            return false;
        }
        try {
            // Each retrieve item is matched by its class's simple name containing
            // ContainerBlockItem. The first match returns true.
            if (retrieve.invoke(target) instanceof List<?> items) {
                for (Object o : items) {
                    if (o instanceof ItemStack s
                            && s.getItem().getClass().getSimpleName().contains("ContainerBlockItem")) {
                        return true;
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return false;
    }

    private static final String VEHICLE = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity";
    private static Class<?> vehicleClass;
    private static Method retrieve;
    private static boolean looked;
}
