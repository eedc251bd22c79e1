/*
 * Removes crafting recipes from the server's recipe manager, using a TOML file in the config
 * folder and Superb Warfare item tags. charger reads or creates the file, fills in missing keys,
 * merges the Create metal recipes once, and publishes the settings into volatile static fields.
 * filtrer reads those fields, collects the removed gun ids and the perk items, asks retirer about
 * each recipe, and installs the kept recipes only when something was dropped. Evenements always
 * calls charger before filtrer, both at server start and on each general datapack sync.
 */
package fr.beltavan.territoires.recettes;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recettes retirées du jeu. Armes Superb Warfare, perks, et paramétrables via paxrecettes.toml
 * (config/) : motifs * par recette ou par objet produit.
 */
public final class RecettesRetirees {
    private RecettesRetirees() {}

    private static final Logger LOG = LoggerFactory.getLogger("PaxRecettes");

    /**
     * These initial values stay in force until charger succeeds. A value of the wrong type throws
     * inside the try, so any field not yet assigned keeps its previous value.
     */
    static volatile boolean armesSbw = true;
    static volatile boolean perksSbw = true;
    static volatile Set<String> armesGardees = Set.of();
    static volatile List<Pattern> recettes = List.of();
    static volatile List<Pattern> objets = List.of();

    /** Lu depuis config/paxrecettes.toml, créé avec les valeurs par défaut si absent. */
    static void charger() {
        // sync() makes load and save happen at once. preserveInsertionOrder writes keys in the
        // order the def calls add them. The try-with-resources block closes the file.
        try (CommentedFileConfig c = CommentedFileConfig.builder(
                FMLPaths.CONFIGDIR.get().resolve("paxrecettes.toml")).sync().preserveInsertionOrder().build()) {
            c.load();
            def(c, "armesSbwRetirees", true,
                    " Les armes de Superb Warfare (tag superbwarfare:gun) ne se fabriquent plus : forge, établi et copies de plans à la table de recherche.");
            def(c, "armesSbwGardees", List.of("superbwarfare:rpg", "superbwarfare:javelin", "superbwarfare:igla_9k38", "superbwarfare:repair_tool"),
                    " Armes de Superb Warfare qui restent fabricables (leurs munitions aussi : les munitions ne sont pas touchées).\n repair_tool = outil de réparation des véhicules.");
            def(c, "perksSbwRetires", true,
                    " Les perks de Superb Warfare (puces de perks, perks à poser sur les armes) ne se fabriquent plus.");
            // migration douce : une fois fusionnées dans un fichier existant, les
            // listes suivantes deviennent gérables à la main (recettesV2 = drapeau interne)
            if (!c.contains("recettesV2") || !(boolean) c.get("recettesV2")) {
                // If the key is missing, c.get yields no List, so chaines returns an empty list.
                List<String> l = new ArrayList<>(chaines(c.get("recettesRetirees")));
                // Only a file without recettesRetirees gets the two TaCZ ids. An existing list is
                // never given them.
                if (!c.contains("recettesRetirees")) { // fichier nouveau : le RPG-7 d'origine
                    l.addAll(List.of("tacz:gun/rpg7", "tacz:ammo/rpg_rocket"));
                }
                for (String m : METAUX_CREATE) {
                    // Checking first prevents duplicates. The comparison runs against entries that
                    // chaines has already trimmed and lowercased.
                    if (!l.contains(m)) l.add(m);
                }
                c.set("recettesRetirees", l);
            }
            // When the migration ran, the key already exists, so this call only attaches the
            // comment.
            def(c, "recettesRetirees", List.of(),
                    " Autres recettes retirées, par identifiant de recette (* = n'importe quoi). Par défaut : le RPG-7 de TaCZ et sa roquette,\n"
                    + " et les recettes de Create qui donnent des pépites de métal sans minerai (lavage du gravier, du sable des âmes et du sable rouge, broyage du tuf).\n"
                    + " Elles sont remplacées par des versions sans métal (silex, quartz, buisson mort) dans paxterritoires:create/.");
            def(c, "recettesV2", true,
                    " Interne : recettes de métaux de Create ajoutées.");
            def(c, "objetsRetires", List.of(),
                    " Recettes retirées selon l'objet fabriqué, par identifiant d'objet (* = n'importe quoi).");
            // Writes defaults and comments back to disk before the values are read into the
            // fields.
            c.save();
            armesSbw = c.get("armesSbwRetirees");
            perksSbw = c.get("perksSbwRetires");
            // The ids are trimmed and lowercased, and filtrer compares them to registry ids as
            // strings.
            armesGardees = new HashSet<>(chaines(c.get("armesSbwGardees")));
            recettes = motifs(c.get("recettesRetirees"));
            objets = motifs(c.get("objetsRetires"));
        } catch (RuntimeException ex) {
            // The fields keep whatever they held before, so an unreadable file never clears
            // earlier settings.
            LOG.warn("paxrecettes.toml illisible, valeurs par défaut : {}", ex.toString());
        }
    }

    /** Ajoute la clé si absente du fichier, et pose son commentaire. */
    private static void def(CommentedFileConfig c, String k, Object v, String com) {
        // A value already in the file is never overwritten, but the comment is set again on every
        // call.
        if (!c.contains(k)) c.set(k, v);
        c.setComment(k, com);
    }

    private static List<String> chaines(Object o) {
        List<String> l = new ArrayList<>();
        // Anything that is not a List gives an empty result. Elements go through String.valueOf,
        // so numbers become text too.
        if (o instanceof List<?> li) for (Object x : li) l.add(String.valueOf(x).trim().toLowerCase(Locale.ROOT));
        return l;
    }

    /** "ns:*roquette*" → regex d'identifiant. */
    private static List<Pattern> motifs(Object o) {
        List<Pattern> l = new ArrayList<>();
        for (String m : chaines(o)) {
            // Blank entries are skipped. An empty pattern would otherwise match only the empty id.
            if (m.isEmpty()) continue;
            StringBuilder sb = new StringBuilder();
            // The -1 limit keeps trailing empty parts. "ns:*roquette*" splits into "ns:",
            // "roquette" and "", which become the quoted parts joined by ".*".
            for (String part : m.split("\\*", -1)) {
                // Pattern.quote never returns an empty string, so ".*" goes between every pair of
                // parts but not before the first.
                if (sb.length() > 0) sb.append(".*");
                sb.append(Pattern.quote(part));
            }
            l.add(Pattern.compile(sb.toString()));
        }
        return l;
    }

    private static boolean correspond(List<Pattern> l, String s) {
        // matches() must cover the whole id. That is why "create:crushing/tuff" does not catch
        // "create:crushing/tuff_recycling", and both are listed.
        for (Pattern p : l) if (p.matcher(s).matches()) return true;
        return false;
    }

    private static TagKey<Item> tag(String id) {
        // An invalid id throws inside filtrer, where the catch leaves the recipes untouched.
        return TagKey.create(Registries.ITEM, ResourceLocation.parse(id));
    }

    /**
     * Ajoutées au fichier existant avec l'ajout de la V2 (migration douce,
     * flag recettesV2).
     */
    static final List<String> METAUX_CREATE = List.of(
            "create:splashing/gravel",
            "create:splashing/soul_sand",
            "create:splashing/red_sand",
            "create:crushing/tuff",
            "create:crushing/tuff_recycling");

    /** Appelé au démarrage du serveur et à chaque synchro générale des datapacks. */
    static void filtrer(MinecraftServer s) {
        try {
            final TagKey<Item> armes = tag("superbwarfare:gun");
            final List<TagKey<Item>> perks = List.of(tag("superbwarfare:perk/ammo"),
                    tag("superbwarfare:perk/damage"), tag("superbwarfare:perk/functional"));
            Set<String> retirees = new HashSet<>();
            if (armesSbw) {
                for (Item it : BuiltInRegistries.ITEM) {
                    if (!it.builtInRegistryHolder().is(armes)) continue;
                    String id = String.valueOf(BuiltInRegistries.ITEM.getKey(it));
                    // vehicle_gun and empty_gun stay craftable no matter what the config says.
                    if (armesGardees.contains(id) || id.equals("superbwarfare:vehicle_gun")
                            || id.equals("superbwarfare:empty_gun")) continue;
                    retirees.add(id);
                    // Adding "ns:x_blueprint" for gun "ns:x" lets retirer also remove recipes
                    // whose result is the blueprint copy.
                    retirees.add(id + "_blueprint");
                }
            }
            Set<Item> perkItems = new HashSet<>();
            if (perksSbw) {
                for (Item it : BuiltInRegistries.ITEM) {
                    // An item is collected if it is in any of the three perk tags.
                    for (TagKey<Item> t : perks) if (it.builtInRegistryHolder().is(t)) perkItems.add(it);
                }
            }
            List<RecipeHolder<?>> garde = new ArrayList<>();
            int n = 0;
            List<String> liste = new ArrayList<>();
            // Splits every recipe into two lists: the kept recipes, and the ids of the removed
            // ones for the count and the log.
            for (RecipeHolder<?> r : s.getRecipeManager().getRecipes()) {
                if (retirer(s, r, retirees, perkItems)) {
                    n++;
                    liste.add(r.id().toString());
                } else {
                    garde.add(r);
                }
            }
            // Boolean.getBoolean reads the JVM system property, which is true only when it is set
            // to "true".
            if (Boolean.getBoolean("paxrecettes.debug")) LOG.info("Pax Recettes retirées : {}", liste);
            // If nothing was removed, the recipe manager is left exactly as it was.
            if (n > 0) {
                s.getRecipeManager().replaceRecipes(garde);
                if (Boolean.getBoolean("paxrecettes.debug")) {
                    List<String> pax = new ArrayList<>();
                    // Debug only: this reads the manager after the replacement, sorts the
                    // paxterritoires paths and logs them.
                    for (RecipeHolder<?> r : s.getRecipeManager().getRecipes()) {
                        if (r.id().getNamespace().equals("paxterritoires")) pax.add(r.id().getPath());
                    }
                    Collections.sort(pax);
                    LOG.info("Pax Recettes : {} recettes paxterritoires présentes : {}", pax.size(), pax);
                }
                LOG.info("Pax Recettes : {} recettes retirées (armes SBW sauf {}, perks SBW, {})", n, armesGardees, recettes);
            }
        } catch (RuntimeException | LinkageError ex) {
            // jamais bloquant : au pire les recettes restent en place
            LOG.error("Pax Recettes : filtrage impossible, recettes laissées telles quelles", ex);
        }
    }

    private static boolean retirer(MinecraftServer s, RecipeHolder<?> r, Set<String> retirees, Set<Item> perkItems) {
        String id = r.id().toString();
        // The checks run from cheapest to costliest: recipe-id patterns, then the perk
        // namespace/path rule, then result-based rules.
        if (correspond(recettes, id)) return true;
        // perks SBW : par préfixe d'identifiant de recette
        if (perksSbw && r.id().getNamespace().equals("superbwarfare") && r.id().getPath().contains("perk")) return true;
        ItemStack res;
        try {
            res = r.value().getResultItem(s.registryAccess());
        } catch (RuntimeException ex) {
            return false; // recette au résultat dynamique : gardée
        }
        // A recipe with no result can still be removed by the id rules above, but never by the
        // rules below.
        if (res == null || res.isEmpty()) return false;
        String obj = String.valueOf(BuiltInRegistries.ITEM.getKey(res.getItem()));
        if (retirees.contains(obj)) return true;
        if (perkItems.contains(res.getItem())) return true;
        // Result patterns are matched against the result item's registry id, such as "ns:item".
        return !objets.isEmpty() && correspond(objets, obj);
    }

    /** Rechargement de la config et filtrage aux événements serveur. */
    @EventBusSubscriber(modid = "paxterritoires")
    public static final class Evenements {
        /**
         * HIGHEST priority runs this before the handlers of lower priority on the same event.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        static void onStarted(ServerStartedEvent e) {
            charger();
            filtrer(e.getServer());
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        static void onSync(OnDatapackSyncEvent e) {
            if (e.getPlayer() == null) { // synchro générale, une par reload serveur
                charger();
                // The server comes from the player list because a general sync has no player.
                filtrer(e.getPlayerList().getServer());
            }
        }
    }
}
