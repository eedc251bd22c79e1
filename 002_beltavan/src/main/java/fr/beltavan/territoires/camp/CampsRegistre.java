/*
 * Registers the command post block and its block item under one shared id while the mod's
 * registries are built, then lists the item in the functional blocks creative tab and in the mod's
 * own tab. The block gets a custom shape, high hardness and blast resistance, and cannot be pushed
 * by pistons.
 */
package fr.beltavan.territoires.camp;

import fr.beltavan.territoires.registry.ModRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registre du bloc + objet « Poste de commandement ». */
@EventBusSubscriber(modid = "paxterritoires", bus = EventBusSubscriber.Bus.MOD)
public final class CampsRegistre {
	private CampsRegistre() {}

	public static final ResourceLocation ID =
			ResourceLocation.fromNamespaceAndPath("paxterritoires", "poste_commandement");

	/**
	 * Null until the block registry event runs; the camp code compares placed and broken blocks
	 * against it.
	 */
	public static Block BLOC;
	public static Item OBJET;

	@SubscribeEvent
	static void onRegister(RegisterEvent e) {
		e.register(Registries.BLOCK, h -> {
			BLOC = new PosteCommandementBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_GREEN).strength(40.0f, 1200.0f) // dur ; ne se récupère qu'avec le bon outil
					.requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion()
					.pushReaction(PushReaction.BLOCK));
			h.register(ID, BLOC);
		});
		// This callback reads BLOC, so it needs the block callback to have run first.
		e.register(Registries.ITEM, h -> {
			// Each item stacks to one and places one post.
			OBJET = new BlockItem(BLOC, new Item.Properties().stacksTo(1)
					.rarity(Rarity.UNCOMMON));
			h.register(ID, OBJET);
		});
	}

	@SubscribeEvent
	static void onTabs(BuildCreativeModeTabContentsEvent e) {
		// Since && binds tighter than ||, the mod tab is compared only when its key is non-null;
		// the functional blocks tab always receives the item.
		if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS
				|| ModRegistry.TAB.getKey() != null
				&& e.getTabKey() == ModRegistry.TAB.getKey())
			e.accept(OBJET);
	}
}
