package fr.beltavan.territoires.concession;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Catalogue de la <b>Concession</b> : modèles du pack Belroft Motors, lus depuis
 *  {@code belroft.json}. Chaque véhicule est livré comme item d'Immersive Vehicles portant ses données
 *  complètes (vehicleData), sous-composants compris.
 *
 *  <p>Les items sont vérifiés dans le registre du serveur : un modèle dont le pack est absent n'est
 *  pas installé, et les pièces inconnues sont signalées ({@link #missingParts}) et omises. */
public final class ConcessionCatalog {
    private ConcessionCatalog() {}

    public record Variant(String sub, String item, String color) {}

    public record Model(String id, String name, String category, String tech, int basePrice,
                        boolean state, String description, int seats, int fuel,
                        List<Variant> variants, JsonObject parts) {
        /**
         * Rounds to the nearest unit, so a base price of 20000 with a multiplier of 1.15 gives
         * 23000. The multiplier is read on every call, so a config change applies without
         * reloading the catalogue.
         */
        public int price() { return (int) Math.round(basePrice * Config.get(Config.CAR_PRICE_MULT)); }
        public Variant variant(String sub) {
            for (Variant v : variants) if (v.sub().equals(sub)) return v;
            // An unknown sub falls back to the first variant. The result is null only when the
            // model lists no variants.
            return variants.isEmpty() ? null : variants.get(0);
        }
    }

    private static List<String> categories;
    private static List<Model> models;

    /**
     * Both accessors load under the class lock. load() fills both lists, so whichever is called
     * first triggers the only load.
     */
    public static synchronized List<Model> models() { if (models == null) load(); return models; }
    public static synchronized List<String> categories() { if (categories == null) load(); return categories; }

    /** Modèle par identifiant (celui du systemName du véhicule). */
    public static Model get(String id) {
        for (Model m : models()) if (m.id().equals(id)) return m;
        return null;
    }

    private static void load() {
        // The lists are set before the resource is read. A missing file or a parse error leaves
        // them empty, not null, so loading is never retried.
        categories = new ArrayList<>();
        models = new ArrayList<>();
        try (InputStream in = ConcessionCatalog.class
                .getResourceAsStream("/data/paxterritoires/concession/belroft.json")) {
            // A missing resource gives an empty catalogue and logs nothing.
            if (in == null) return;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (JsonElement c : root.getAsJsonArray("categories")) categories.add(c.getAsString());
            for (JsonElement e : root.getAsJsonArray("models")) {
                JsonObject o = e.getAsJsonObject();
                List<Variant> vs = new ArrayList<>();
                for (JsonElement v : o.getAsJsonArray("variants")) {
                    JsonObject vo = v.getAsJsonObject();
                    vs.add(new Variant(vo.get("sub").getAsString(), vo.get("item").getAsString(),
                            vo.get("color").getAsString()));
                }
                models.add(new Model(o.get("id").getAsString(), o.get("name").getAsString(),
                        o.get("category").getAsString(), o.get("tech").getAsString(),
                        o.get("price").getAsInt(), o.get("state").getAsBoolean(),
                        o.get("description").getAsString(), o.get("seats").getAsInt(),
                        o.get("fuel").getAsInt(), vs, o.getAsJsonObject("parts")));
            }
        } catch (Exception ex) {
            // Models and categories read before the failing entry stay in the lists.
            PaxTerritoires.LOGGER.error("Catalogue de la Concession illisible", ex);
        }
    }

    /* ============================================================ VÉRIFICATION DU PACK (serveur) */

    /** Item enregistré (ou null) depuis son id ; l'air compte comme absent. */
    public static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // Malformed ids and unregistered ids both give null.
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) return null;
        Item it = BuiltInRegistries.ITEM.get(rl);
        return it == Items.AIR ? null : it;
    }

    /** Le véhicule existe-t-il ici ? (l'item de sa première variante suffit) */
    public static boolean installed(Model m) {
        // Only the first variant's item is checked. A model without variants is never installed.
        return !m.variants().isEmpty() && item(m.variants().get(0).item()) != null;
    }

    private static boolean partExists(JsonObject p) {
        // The sub is appended to sys with no separator. Pack "p", sys "wheel" and sub "_a" give
        // "mts:p.wheel_a".
        return item("mts:" + p.get("pack").getAsString() + "." + p.get("sys").getAsString()
                + p.get("sub").getAsString()) != null;
    }

    /** Sous-composants de ce modèle que le serveur ne connaît pas. */
    public static List<String> missingParts(Model m) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : m.parts().entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            // Listed without the "mts:" prefix used for the registry lookup.
            if (!partExists(p)) out.add(p.get("pack").getAsString() + "." + p.get("sys").getAsString()
                    + p.get("sub").getAsString());
        }
        return out;
    }

    /* ==================================================================================== DONNÉES */

    public static CompoundTag vehicleData(Model m, Variant v) {
        CompoundTag t = new CompoundTag();
        t.putString("packID", "belroftmotors");
        t.putString("systemName", m.id());
        t.putString("subName", v.sub());
        t.putDouble("electricPower", 12);
        // A tank is written only for a positive fuel value. It is filled to exactly that level.
        if (m.fuel() > 0) {
            CompoundTag tank = new CompoundTag();
            tank.putString("currentFluid", "lava");
            tank.putString("currentFluidMod", "minecraft");
            tank.putDouble("fluidLevel", m.fuel());
            t.put("fuelTank", tank);
        }
        addParts(t, m.parts());
        return t;
    }

    /** Installe les sous-composants (récursivement, un « parts » par pièce) : sans eux le véhicule
     *  n'a ni roues ni sièges. */
    private static void addParts(CompoundTag t, JsonObject parts) {
        for (Map.Entry<String, JsonElement> e : parts.entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            if (!partExists(p)) continue; /* pièce inconnue du serveur : omise, les autres sont gardées */
            CompoundTag pt = new CompoundTag();
            pt.putString("packID", p.get("pack").getAsString());
            pt.putString("systemName", p.get("sys").getAsString());
            pt.putString("subName", p.get("sub").getAsString());
            // Nested parts are written inside this part's tag, not the vehicle's. An unknown part
            // is skipped with its whole subtree.
            if (p.has("parts")) addParts(pt, p.getAsJsonObject("parts"));
            // Slot names come from the JSON keys, prefixed with "part_".
            t.put("part_" + e.getKey(), pt);
        }
    }

    /** Construit le véhicule entier dans la variante donnée. */
    public static ItemStack build(Model m, Variant v) {
        Item it = item(v.item());
        // When the variant's item is not registered, the result is an empty stack, which callers
        // check with isEmpty().
        if (it == null) return ItemStack.EMPTY;
        ItemStack st = new ItemStack(it);
        st.set(DataComponents.CUSTOM_DATA, CustomData.of(vehicleData(m, v)));
        return st;
    }
}
