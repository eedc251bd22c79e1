// Stand-in for NeoForge (not served): posted on the mod bus so mods add their key mappings.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.ArrayList;
import java.util.List;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) { mappings.add(key); }

}
