// Stand-in for BlueMap API (not served): the running BlueMap, handed to listeners when it starts and stops.
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public abstract class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new ArrayList<>(), DISABLE = new ArrayList<>();
    private static BlueMapAPI instance;

    public abstract Collection<BlueMapMap> getMaps();

    public abstract WebApp getWebApp();

    public static void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE.add(listener);
        if (instance != null) listener.accept(instance);
    }

    public static void onDisable(Consumer<BlueMapAPI> listener) { DISABLE.add(listener); }

    /** Called by BlueMap when it starts ({@code api}) or stops ({@code null}). */
    protected static void setInstance(BlueMapAPI api) {
        BlueMapAPI old = instance;
        instance = api;
        if (old != null) DISABLE.forEach(l -> l.accept(old));
        if (api != null) ENABLE.forEach(l -> l.accept(api));
    }
}
