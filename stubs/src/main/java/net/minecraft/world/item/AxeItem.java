// Stand-in for Minecraft (not served): an axe, which fells logs (the axe_dig ability).
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }

    /**
     * Only axe_dig; NeoForge's axe also strips, scrapes and removes wax.
     */
    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) { return ability == ItemAbilities.AXE_DIG; }
}
