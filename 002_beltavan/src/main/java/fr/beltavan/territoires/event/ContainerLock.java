/*
 * Cancels crouching crowbar interactions with vehicles whose retrieve items include a container
 * item, so such a vehicle cannot be packed back into its container. Defense engines are passed to
 * DefenseMove, which either prepares the packing and lets it go through or returns an error to
 * show. Both entity-interaction events run at HIGH priority through the same blocked check. The
 * vehicle class and its getRetrieveItems method are found by reflection once; if they are absent,
 * no vehicle is ever locked.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.util.Tr;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Verrou des conteneurs de véhicules : un véhicule sorti de son conteneur
 *  ne peut pas y être remis (accroupi + pied-de-biche). Les engins de
 *  défense passent par DefenseMove. Joueur créatif ignoré. */
public final class ContainerLock {
    private ContainerLock() {}

    /**
     * Fully qualified class name loaded by reflection, so this code does not need that class at
     * compile time.
     */
    private static final String VEHICLE =
            "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity";
    /**
     * Both stay null when the reflective lookup fails, which makes repacksIntoContainer return
     * false for every entity.
     */
    private static Class<?> vehicleClass;
    private static Method retrieve;

    /** Lookups réflexifs faits une seule fois ; un échec (classe absente)
     *  reste silencieux. */
    private static boolean looked;

    public static void register(IEventBus bus) {
        // The general and the position-specific entity interaction are both checked with the same
        // rule, so neither path bypasses the lock.
        bus.addListener(EventPriority.HIGH, ContainerLock::onInteract);
        bus.addListener(EventPriority.HIGH, ContainerLock::onInteractAt);
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (blocked(e.getEntity(), e.getTarget(), e.getItemStack())) {
            // The event is cancelled and FAIL is set as its result, so the interaction is refused
            // rather than passed on.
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

    /** Accroupi + pied-de-biche sur un véhicule à conteneur : bloqué, sauf
     *  engin de défense dont DefenseMove autorise l'empaquetage. */
    static boolean blocked(Player p, Entity target, ItemStack held) {
        // Cheap checks come first: config, creative, crouching and crowbar, then the reflective
        // container test.
        if (!Config.get(Config.NO_REPACK))   return false;
        if (p.isCreative())                  return false;
        if (!p.isShiftKeyDown())             return false;

        // The event's stack and both hands are checked, so a crowbar in either hand counts.
        boolean biche = crowbar(held)
                || crowbar(p.getMainHandItem())
                || crowbar(p.getOffhandItem());
        if (!biche) return false;

        // Sans conteneur → pas de verrou.
        if (!repacksIntoContainer(target)) return false;

        if (DefenseMove.isDefense(target)) {
            String err = DefenseMove.canPack(p, target);
            if (err == null) {
                // Packing is prepared here inside the check; returning false lets the interaction
                // go on.
                DefenseMove.beforePack(p, target);   // prépare l'empaquetage
                return false;                         // laisse Superb empaqueter
            }
            // The true flag shows the error on the action bar instead of in chat.
            p.displayClientMessage(Tr.c(err).withStyle(ChatFormatting.RED), true);
            return true;
        }
        p.displayClientMessage(Tr.c(
                        "Un véhicule sorti de son conteneur ne peut plus y retourner.")
                .withStyle(ChatFormatting.RED), true);
        return true;
    }

    private static boolean crowbar(ItemStack st) {
        // Compares the item's registry id as text; an empty stack returns false without a lookup.
        return !st.isEmpty() && "superbwarfare:crowbar".equals(
                BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
    }

    /** Vrai si les items de récupération du véhicule contiennent un
     *  conteneur-item. */
    public static boolean repacksIntoContainer(Entity target) {
        if (!looked) {
            // Set before the attempt, so a failed lookup is never retried.
            looked = true;
            try {
                vehicleClass = Class.forName(VEHICLE);
                retrieve = vehicleClass.getMethod("getRetrieveItems");
            } catch (ReflectiveOperationException ignored) {}
        }
        // Entities that are not instances of the vehicle class are never locked.
        if (vehicleClass == null || retrieve == null || !vehicleClass.isInstance(target)) return false;
        try {
            // A result that is not a List returns false; otherwise any stack whose item class
            // simple name contains the substring returns true.
            Object items = retrieve.invoke(target);
            if (!(items instanceof List<?> list)) return false;
            for (Object o : list)
                if (o instanceof ItemStack st
                        && st.getItem().getClass().getSimpleName().contains("ContainerBlockItem"))
                    return true;
            return false;
        } catch (ReflectiveOperationException ignored) { return false; }
    }
}
