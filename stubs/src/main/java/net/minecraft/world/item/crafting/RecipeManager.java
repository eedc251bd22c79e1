// Stand-in for Minecraft (not served): the loaded recipes, by id and by type.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    public Collection<RecipeHolder<?>> getRecipes() { return byName.values(); }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> l = new ArrayList<>();
        for (RecipeHolder<?> h : byName.values()) if (h.value().getType() == type) l.add((RecipeHolder<T>) h);
        return l;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getAllRecipesFor(type).stream().filter(h -> h.value().matches(input, level)).findFirst();
    }

    /** Sets the recipes (the datapack load, or a mod that removes some). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> m = new LinkedHashMap<>();
        for (RecipeHolder<?> h : recipes) m.put(h.id(), h);
        byName = m;
    }
}
