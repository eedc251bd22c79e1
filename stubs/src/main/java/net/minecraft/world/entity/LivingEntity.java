// Stand-in for Minecraft (not served): an entity with health, effects, attributes and held items.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {

    private float health = 20f;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    public float yBodyRot, yBodyRotO, yHeadRot;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float h) { if (health > 0) setHealth(health + h); }
    public boolean isDeadOrDying() { return health <= 0f; }

    /** Hurt: NeoForge's incoming damage event (which may cancel it or change the amount), the health, then the damage
     *  dealt event; false when cancelled. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        LivingIncomingDamageEvent e = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (e.isCanceled()) return false;
        // The full amount comes off health here; the game's hurt also applies invulnerability
        // ticks, armor and LivingDamageEvent.Pre first.
        setHealth(getHealth() - e.getAmount());
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, e.getAmount())); // the damage dealt
        return true;
    }
    @Override public boolean isAlive() { return super.isAlive() && health > 0f; }
    public boolean isBaby() { return false; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float r) { yHeadRot = r; }

    // ---- using an item (eating, drinking) ----
    public int getUseItemRemainingTicks() { return useItemRemaining; }

    /** Starts using the item of that hand (NeoForge's start event may refuse it) for its use duration. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack st = getItemInHand(hand);
        if (st.isEmpty() || isUsingItem()) return;
        if (NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, st)).isCanceled()) return;
        useItem = st;
        // The Start event's duration is ignored here; NeoForge uses the duration that its handlers
        // set.
        useItemRemaining = st.getUseDuration(this);
        usedHand = hand;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** The use is over: the item's effect (eaten, drunk), NeoForge's finish event, and what is left of it goes back in the hand. */
    public void completeUsingItem() {
        if (!isUsingItem()) return;
        ItemStack used = useItem.copy();
        ItemStack left = useItem.getItem().finishUsingItem(useItem, level(), this);
        // The Finish event's result stack is ignored here; NeoForge puts that stack in the hand.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used));
        setItemInHand(usedHand, left);
        stopUsingItem();
    }

    /** Eats the food: one of the stack is gone. */
    public ItemStack eat(Level level, ItemStack food, FoodProperties props) {
        food.consume(1, this);
        return food;
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public MobEffectInstance getEffect(Holder<MobEffect> e) { return activeEffects.get(e); }
    public boolean addEffect(MobEffectInstance i) { return addEffect(i, null); }
    /** Adds the effect unless NeoForge's applicable event says not to, or a stronger one is on. */
    public boolean addEffect(MobEffectInstance i, Entity source) {
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, i)).getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        MobEffectInstance cur = activeEffects.get(i.getEffect());
        // An equal or stronger amplifier replaces the effect outright, even with a shorter
        // duration, unlike the game's merge, and no Added event is posted.
        if (cur != null && cur.getAmplifier() > i.getAmplifier()) return false;
        activeEffects.put(i.getEffect(), i);
        return true;
    }
    public boolean removeEffect(Holder<MobEffect> e) { return activeEffects.remove(e) != null; }

    // ---- attributes ----
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.computeIfAbsent(a, AttributeInstance::new); }
    public double getAttributeValue(Holder<Attribute> a) { return getAttribute(a).getValue(); }

    @Override public void tick() {
        super.tick();
        // Unlike the game, item use never counts down here, and expired effects post no Expired
        // event.
        activeEffects.values().removeIf(i -> !i.tick());
    }
}
