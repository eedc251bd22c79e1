// Stand-in for Minecraft (not served): the game's sounds that the program plays, registered under their ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent ANVIL_LAND = register("block.anvil.land");
    public static final SoundEvent ANVIL_USE = register("block.anvil.use");
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = registerForHolder("item.armor.equip_leather");
    public static final SoundEvent BARREL_CLOSE = register("block.barrel.close");
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent BUCKET_EMPTY = register("item.bucket.empty");
    public static final SoundEvent CHAIN_PLACE = register("block.chain.place");
    public static final SoundEvent IRON_DOOR_CLOSE = register("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = register("block.iron_door.open");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("block.iron_trapdoor.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("block.iron_trapdoor.open");
    public static final SoundEvent MINECART_RIDING = register("entity.minecart.riding");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = registerForHolder("block.note_block.bit");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = registerForHolder("block.note_block.chime");
    public static final SoundEvent PISTON_CONTRACT = register("block.piston.contract");
    public static final SoundEvent PISTON_EXTEND = register("block.piston.extend");
    public static final SoundEvent SMITHING_TABLE_USE = register("block.smithing_table.use");
    public static final SoundEvent STONE_BUTTON_CLICK_ON = register("block.stone_button.click_on");
    public static final SoundEvent STONE_PLACE = register("block.stone.place");

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
