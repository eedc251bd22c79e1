// Stand-in for Minecraft (not served): the loaded recipes, by id and by type.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.server.packs.resources.ResourceManager;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Function;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecipeManager {
    /** The readers of the recipe types the mods register, by the "type" of the JSON. */
    public static final Map<ResourceLocation, Function<JsonObject, Recipe<?>>> READERS = new HashMap<>();

    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> l = new ArrayList<>();
        for (RecipeHolder<?> h : byName.values()) if (h.value().getType() == type) l.add((RecipeHolder<T>) h);
        return l;
    }


    /** Reads data/<ns>/recipe/*.json of the types that have a reader (the datapack load). */
    public void load(ResourceManager rm) {
        List<RecipeHolder<?>> l = new ArrayList<>();
        rm.listResources("recipe", id -> id.getPath().endsWith(".json")).forEach((file, res) -> {
            try (Reader r = res.openAsReader()) {
                JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                Function<JsonObject, Recipe<?>> reader = READERS.get(ResourceLocation.parse(o.get("type").getAsString()));
                String path = file.getPath();
                if (reader != null) l.add(new RecipeHolder<>(file.withPath(path.substring(7, path.length() - 5)), reader.apply(o)));
            } catch (IOException e) {
                // A read error or bad JSON aborts the whole load here, where Minecraft logs that
                // recipe and skips it.
                throw new UncheckedIOException(e);
            }
        });
        replaceRecipes(l);
    }

    /** Sets the recipes (the datapack load, or a mod that removes some). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> m = new LinkedHashMap<>();
        for (RecipeHolder<?> h : recipes) m.put(h.id(), h);
        byName = m;
    }
}
