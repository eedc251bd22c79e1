// Stand-in for JourneyMap (not served): the mod, on the client. At client setup it hands its client API to each plugin
// (a class marked @JourneyMapPlugin, found in the mods' scan); the API keeps the overlays they show.
package journeymap.client;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.client.JourneyMapPlugin;
import journeymap.api.v2.client.display.PolygonOverlay;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

@Mod(value = "journeymap", dist = Dist.CLIENT)
public class JourneyMapClient {

    /** The overlays shown, in the order they were shown. */
    public static final List<PolygonOverlay> SHOWN = new ArrayList<>();

    static final IClientAPI API = new IClientAPI() {
        @Override public void show(PolygonOverlay overlay) { if (!SHOWN.contains(overlay)) SHOWN.add(overlay); }
        @Override public void remove(PolygonOverlay overlay) { SHOWN.remove(overlay); }
    };

    public JourneyMapClient(IEventBus bus) {
        bus.addListener((FMLClientSetupEvent e) -> initPlugins());
    }

    private static void initPlugins() {
        Type plugin = Type.getType(JourneyMapPlugin.class);
        for (ModFileScanData data : ModList.get().getAllScanData())
            for (ModFileScanData.AnnotationData a : data.getAnnotations())
                if (a.annotationType().equals(plugin)) {
                    try {
                        Class<?> k = Class.forName(a.clazz().getClassName(), true, Thread.currentThread().getContextClassLoader());
                        ((IClientPlugin) k.getConstructor().newInstance()).initialize(API);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("JourneyMap plugin " + a.clazz().getClassName(), e);
                    }
                }
    }
}
