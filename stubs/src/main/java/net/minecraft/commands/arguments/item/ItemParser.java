// Stand-in for Minecraft (not served): reads "namespace:item[component=value,...]" (custom_data as SNBT,
// custom_name as JSON text, damage as a number, enchantments by their levels, potion_contents by its potion).
package net.minecraft.commands.arguments.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.LinkedHashMap;
import java.util.Map;

public class ItemParser {

    public static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.item.id.invalid", "Unknown item '%s'", id));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_COMPONENT = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("arguments.item.component.unknown", "Unknown component '%s'", id));
    public static final DynamicCommandExceptionType ERROR_MALFORMED_COMPONENT = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("arguments.item.component.malformed", "Malformed '%s' component", id));

    private final HolderLookup<Item> items;

    public ItemParser(HolderLookup.Provider registries) { this.items = registries.lookupOrThrow(Registries.ITEM); }

    public ItemResult parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        ResourceLocation id = ResourceLocation.read(r);
        var item = items.get(ResourceKey.create(Registries.ITEM, id));
        if (item.isEmpty()) {
            r.setCursor(start);
            throw ERROR_UNKNOWN_ITEM.createWithContext(r, id);
        }
        DataComponentPatch.Builder patch = DataComponentPatch.builder();
        if (r.canRead() && r.peek() == '[') {
            r.skip();
            r.skipWhitespace();
            // A component named twice is not refused by this loop, unlike Minecraft's parser,
            // which reports it as repeated.
            while (r.canRead() && r.peek() != ']') {
                int at = r.getCursor();
                ResourceLocation cid = ResourceLocation.read(r);
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(cid).orElse(null);
                if (type == null) {
                    r.setCursor(at);
                    throw ERROR_UNKNOWN_COMPONENT.createWithContext(r, cid);
                }
                r.skipWhitespace();
                r.expect('=');
                r.skipWhitespace();
                value(r, type, cid, patch);
                r.skipWhitespace();
                if (!r.canRead() || r.peek() != ',') break;
                r.skip();
                r.skipWhitespace();
            }
            r.expect(']');
        }
        return new ItemResult(item.get(), patch.build());
    }

    private static void value(StringReader r, DataComponentType<?> type, ResourceLocation id, DataComponentPatch.Builder patch) throws CommandSyntaxException {
        int at = r.getCursor();
        if (type == DataComponents.CUSTOM_DATA || type == DataComponents.BLOCK_ENTITY_DATA) {
            patch.set(DataComponents.CUSTOM_DATA == type ? DataComponents.CUSTOM_DATA : DataComponents.BLOCK_ENTITY_DATA, CustomData.of(new TagParser(r).readStruct()));
        } else if (type == DataComponents.ENCHANTMENTS) { // {levels:{"minecraft:sharpness":5}}
            CompoundTag levels = new TagParser(r).readStruct().getCompound("levels");
            Map<ResourceLocation, Integer> m = new LinkedHashMap<>();
            for (String k : levels.getAllKeys()) m.put(ResourceLocation.parse(k), levels.getInt(k));
            patch.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(m));
        } else if (type == DataComponents.POTION_CONTENTS) { // {potion:"minecraft:regeneration"}
            var potion = BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(new TagParser(r).readStruct().getString("potion")));
            if (potion.isEmpty()) {
                r.setCursor(at);
                throw ERROR_MALFORMED_COMPONENT.createWithContext(r, id);
            }
            patch.set(DataComponents.POTION_CONTENTS, new PotionContents(potion.get()));
        } else if (type == DataComponents.DAMAGE) {
            patch.set(DataComponents.DAMAGE, r.readInt());
        } else if (type == DataComponents.CUSTOM_NAME) {
            try {
                JsonElement j = JsonParser.parseString(r.readString());
                // Only a plain JSON string or the object's "text" field is kept, as unstyled text;
                // Minecraft keeps the whole JSON text component, styling included.
                patch.set(DataComponents.CUSTOM_NAME, Component.literal(j.isJsonObject() ? j.getAsJsonObject().get("text").getAsString() : j.getAsString()));
            } catch (RuntimeException e) {
                r.setCursor(at);
                throw ERROR_MALFORMED_COMPONENT.createWithContext(r, id);
            }
        } else {
            // Component types other than the handled ones are refused as malformed here, whereas
            // Minecraft reads any registered component's value through its codec.
            r.setCursor(at);
            throw ERROR_MALFORMED_COMPONENT.createWithContext(r, id);
        }
    }

    public record ItemResult(Holder<Item> item, DataComponentPatch components) {}
}
