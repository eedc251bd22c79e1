// Stand-in for NeoForge (not served): posted on the mod bus so mods attach client hooks to their items.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.HashMap;
import java.util.Map;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new HashMap<>();

    /**
     * A second registration replaces the first here; NeoForge throws.
     */
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item i : items) this.items.put(i, extensions);
    }

    public Map<Item, IClientItemExtensions> getItems() { return items; }
}
