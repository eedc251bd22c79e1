/*
 * On server start and after each server data reload, removes every recipe whose result item the
 * config bans. register sends both events to apply. apply reads the three config lists and
 * resolves each recipe's output id. It asks banned about that id and swaps in the kept recipes
 * only when at least one was dropped.
 */
package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.commerce.VehiclePrices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Supprime, au démarrage du serveur et au rechargement des données, les recettes dont le résultat
 * est interdit par la config (objets listés ou mots-clés, hors mods gardés).
 */
public final class RecipeBans {

    private RecipeBans() {
    }

    public static void register(IEventBus bus) {
        // The vehicle price migration runs before the filter, and only on server start.
        bus.addListener((ServerStartedEvent e) -> {
            VehiclePrices.migrateDefaults();
            apply(e.getServer());
        });
        bus.addListener((TagsUpdatedEvent e) -> {
            // This event also fires when a client receives tags; only a server-side data load
            // reruns the filter.
            if (e.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
                // The current server may be null here; apply then returns without doing anything.
                apply(ServerLifecycleHooks.getCurrentServer());
            }
        });
    }

    /** True si l'item de sortie {@code id} doit avoir sa recette retirée. */
    public static boolean banned(String id, Collection<String> objets, Collection<String> mots, Collection<String> gardes) {
        // An exact id in the item list bans the recipe even inside a kept mod.
        if (objets.contains(id)) return true;
        // The namespace is the text before the first colon, e.g. create:brass_ingot gives create;
        // an id with no colon counts as minecraft.
        String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft";
        if (gardes.contains(ns)) return false; // mod gardé : ses recettes sont préservées
        // This is the lowercased path after the first colon; with no colon indexOf gives -1, so
        // the whole id is used. Example: mod:Jet_Pack gives jet_pack, which the word JET matches.
        String nom = id.substring(id.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        for (String m : mots) {
            // Blank words are skipped, since every name contains the empty string and would be
            // banned.
            if (!m.isBlank() && nom.contains(m.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    static void apply(MinecraftServer server) {
        if (server == null) return;
        Collection<String> objets = Config.strings(Config.RECIPE_BAN_ITEMS);
        Collection<String> mots   = Config.strings(Config.RECIPE_BAN_WORDS);
        Collection<String> gardes = Config.strings(Config.RECIPE_BAN_KEEP_MODS);
        RecipeManager rm = server.getRecipeManager();
        List<RecipeHolder<?>> kept = new ArrayList<>();
        int removed = 0;
        for (RecipeHolder<?> holder : rm.getRecipes()) {
            String out;
            try {
                ItemStack res = holder.value().getResultItem(server.registryAccess());
                // A missing or empty result, or one that throws, leaves out empty, so the recipe
                // is always kept.
                out = (res == null || res.isEmpty()) ? ""
                        : BuiltInRegistries.ITEM.getKey(res.getItem()).toString();
            } catch (RuntimeException ex) {
                out = "";
            }
            if (!out.isEmpty() && banned(out, objets, mots, gardes)) { removed++; continue; }
            kept.add(holder);
        }
        if (removed > 0) {
            rm.replaceRecipes(kept);
            PaxTerritoires.LOGGER.info(
                    "Pax Territoires : {} recettes retirées (objets interdits : {}, mots : {}, mods gardés : {})",
                    removed, objets, mots, gardes);
        }
    }
}
