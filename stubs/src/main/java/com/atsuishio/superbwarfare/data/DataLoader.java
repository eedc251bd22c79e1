// Stand-in for Superb Warfare (not served): the data files SBW loaded, by folder ("sbw/vehicles"...), each by id.
package com.atsuishio.superbwarfare.data;

import java.util.HashMap;
import java.util.Map;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class DataLoader {
    public static final DataLoader INSTANCE = new DataLoader();
    public static final Gson GSON = new Gson();

    private final Map<String, GeneralData<?>> loadedData = new HashMap<>();

    private DataLoader() {}

    public Map<String, GeneralData<?>> getLOADED_DATA() { return loadedData; }

    /** The files of one folder, by id. */
    public static class GeneralData<T> {
        private final Map<String, T> dataMap = new HashMap<>();

        public Map<String, T> getDataMap() { return dataMap; }
    }

    /** At each datapack reload, reads data/<namespace>/<folder>/*.json, each by the "ID" it names (else by its file). */
    public static class Loader extends SimpleJsonResourceReloadListener {
        private final String folder;

        public Loader(String folder) {
            super(GSON, folder);
            this.folder = folder;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
            GeneralData<JsonObject> data = new GeneralData<>();
            files.forEach((file, json) -> {
                JsonObject o = json.getAsJsonObject();
                data.getDataMap().put(o.has("ID") ? o.get("ID").getAsString() : file.toString(), o);
            });
            INSTANCE.loadedData.put(folder, data);
        }
    }
}
