// Stand-in for NeoForge (not served): the tool actions of the game's tools.
package net.neoforged.neoforge.common;

/**
 * Only AXE_DIG of NeoForge's abilities exists here.
 */
public class ItemAbilities {
    public static final ItemAbility AXE_DIG = ItemAbility.get("axe_dig");
}
