// Stand-in for NeoForge (not served): posted on the game bus before the datapacks are (re)loaded; mods add
// their reload listeners, which the host then runs on the server's resources.
package net.neoforged.neoforge.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    public List<PreparableReloadListener> getListeners() { return List.copyOf(listeners); }
}
