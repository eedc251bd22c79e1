// Stand-in for Kaleidoscope Tavern (not served): one of its drinks, a beer, and the effect its alcohol gives.
package kaleidoscope_tavern;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class TavernContent {
    public static final Holder<MobEffect> SLIGHTLY_TIPSY = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT,
            ResourceLocation.parse("kaleidoscope_tavern:slightly_tipsy"), new MobEffect(MobEffectCategory.HARMFUL, 0xC8A050) { });
    public static final Item BEER = Registry.register(BuiltInRegistries.ITEM, "kaleidoscope_tavern:beer", new Drink(new Item.Properties().stacksTo(16)));

    /** A drink: drunk in 1.6 s, it gives the tavern's tipsiness and a moment of regeneration, and is gone. */
    public static class Drink extends Item {
        public Drink(Properties p) { super(p); }

        @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }
        @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }

        @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            if (!level.isClientSide()) {
                entity.addEffect(new MobEffectInstance(SLIGHTLY_TIPSY, 600));
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200));
            }
            stack.consume(1, entity);
            return stack;
        }
    }

    private TavernContent() {}
}
