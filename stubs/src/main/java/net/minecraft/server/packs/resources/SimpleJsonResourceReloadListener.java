// Stand-in for Minecraft (not served): reads every data/<namespace>/<directory>/**.json of the packs and
// hands the parsed files, by id "namespace:name", to apply.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);

    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        String prefix = directory + "/";
        for (var e : manager.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            ResourceLocation file = e.getKey();
            String path = file.getPath();
            ResourceLocation id = file.withPath(path.substring(prefix.length(), path.length() - ".json".length()));
            try (Reader r = e.getValue().openAsReader()) {
                out.put(id, gson.fromJson(r, JsonElement.class));
            } catch (IllegalArgumentException | IOException | JsonParseException ex) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, ex);
            }
        }
        return out;
    }
}
