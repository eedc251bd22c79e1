// Stand-in for BlueMap (not served): the mod. Once the server has started it renders a map of each level and hands its
// API to the listeners (BlueMapAPI.onEnable); when the server stops, the API goes (onDisable).
package de.bluecolored.bluemap.neoforge;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.WebApp;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import javax.imageio.ImageIO;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Mod("bluemap")
public class BlueMapMod {

    public BlueMapMod() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> Api.start(e.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Api.stop());
    }

    /** The running BlueMap: one map of each level; its web app keeps the images under {@code <run>/bluemap/web/}. */
    static final class Api extends BlueMapAPI {
        private final List<BlueMapMap> maps = new ArrayList<>();
        private final WebApp webApp;

        private Api(MinecraftServer server) {
            // One map per level, none rendered, unlike BlueMap, which renders each configured map
            // for its web app.
            for (ServerLevel l : server.getAllLevels()) maps.add(new LevelMap(l.dimension().location().getPath(), l.dimension().location().toString()));
            Path web = server.getServerDirectory().resolve("bluemap").resolve("web");
            webApp = (image, path) -> {
                Path file = web.resolve("assets").resolve(path + ".png");
                Files.createDirectories(file.getParent());
                if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("no PNG writer");
                return "assets/" + path + ".png";
            };
        }

        static void start(MinecraftServer server) { setInstance(new Api(server)); }

        static void stop() { setInstance(null); }

        @Override public Collection<BlueMapMap> getMaps() { return maps; }
        @Override public WebApp getWebApp() { return webApp; }
    }

    /** A map of a world, with its marker sets. */
    private static final class LevelMap implements BlueMapMap {
        private final String id;
        private final BlueMapWorld world;
        private final Map<String, MarkerSet> markerSets = new LinkedHashMap<>();

        LevelMap(String id, String worldId) {
            this.id = id;
            this.world = () -> worldId;
        }

        @Override public String getId() { return id; }
        @Override public BlueMapWorld getWorld() { return world; }
        @Override public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
    }
}
