/*
 * At the start of each setChanged on a Warborn backpack slot, writes the slot's current stack back
 * into its ItemStackHandler. The handler and index fields are located once by reflection, walking
 * up from the runtime class, and cached in static fields shared by every instance. Any reflective
 * or runtime failure is swallowed, so setChanged always continues normally.
 */
package fr.beltavan.territoires.mixin;

import java.lang.reflect.Field;
import java.util.function.IntSupplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Warborn - slot de sac : a chaque setChanged, on reecrit explicitement le
 * contenu du slot dans son handler, par reflexion (champs handler/index
 * cherches dans la classe et ses super-classes).
 */
@Pseudo
@Mixin(targets = "com.raiiiden.warborn.common.object.slot.DynamicBackpackSlot", remap = false)
public abstract class FpBackpackSlotMixin {
    private static Field paxterritoires$handler;
    private static Field paxterritoires$index;
    /**
     * Set before the first lookup, so the hierarchy is searched only once. If no handler field is
     * found, the hook stays inert from then on.
     */
    private static boolean paxterritoires$looked;

    @Inject(method = "setChanged", at = @At("HEAD"), require = 0)
    private void paxterritoires$save(CallbackInfo ci) {
        try {
            if (!paxterritoires$looked) {
                paxterritoires$looked = true;
                Class<?> c = getClass();
                // Walks from the runtime class through its superclasses until one declaring
                // handler is found. A missing field moves the search up one level.
                while (c != null && paxterritoires$handler == null) {
                    try {
                        paxterritoires$handler = c.getDeclaredField("handler");
                        paxterritoires$index = c.getDeclaredField("index");
                    } catch (NoSuchFieldException ex) {
                        c = c.getSuperclass();
                    }
                }
                if (paxterritoires$handler != null) {
                    paxterritoires$handler.setAccessible(true);
                    paxterritoires$index.setAccessible(true);
                }
            }
            if (paxterritoires$handler == null) {
                return;
            }
            // Proceeds only when the handler is an ItemStackHandler and the index is an
            // IntSupplier. Because the index is a supplier, it is read fresh on each call.
            if (!(paxterritoires$handler.get(this) instanceof ItemStackHandler h)
                    || !(paxterritoires$index.get(this) instanceof IntSupplier idx)) {
                return;
            }
            int i = idx.getAsInt();
            // Out-of-range indices return early so setStackInSlot never gets an invalid slot. For
            // example, index 9 with 9 slots stops here.
            if (i < 0 || i >= h.getSlots()) {
                return;
            }
            ItemStack st = h.getStackInSlot(i);
            // Writing the same stack back through setStackInSlot makes the handler run its
            // contents-changed notification. An empty stack is normalised to ItemStack.EMPTY.
            h.setStackInSlot(i, st.isEmpty() ? ItemStack.EMPTY : st);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }
}
