package fr.beltavan.territoires.event;

import com.mojang.brigadier.StringReader;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Mods;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;
import fr.beltavan.territoires.util.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies nation idea modifiers: damage taken and dealt, break speed and max health by territory,
 * and the mobilisation kit.
 */
public final class IdeaEffects {
    private IdeaEffects() {}

    private static final ResourceLocation BREAK_ID = ResourceLocation.fromNamespaceAndPath("paxterritoires", "doctrine_defensive");
    private static final ResourceLocation HEALTH_ID = ResourceLocation.fromNamespaceAndPath("paxterritoires", "armee_reformee");

    public static void register(IEventBus bus) {
        bus.addListener(IdeaEffects::onTick);
        bus.addListener(IdeaEffects::onDamage);
        bus.addListener(IdeaEffects::onDrops);
    }

    /** Bonus / malus de dégâts, évalués contre le territoire où la scène a lieu. */
    private static void onDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // Territory lookups only run in the overworld, so damage elsewhere is never changed.
        if (e.getEntity().level().isClientSide() || e.getEntity().level().dimension() != Level.OVERWORLD) return;
        MinecraftServer s = e.getEntity().getServer();
        if (s == null) return;
        NationData d = NationData.get(s);
        // Defence and attack factors multiply. For example, 20 % reduction and 10 % bonus give 0.8
        // × 1.1 = 0.88.
        double mult = 1.0;

        // Défense : réduction des dégâts subis sur son territoire (plafonnée à 40 %).
        if (e.getEntity() instanceof ServerPlayer victim) {
            Nation n = d.ofPlayer(victim.getUUID());
            if (n != null) {
                double red = 0;
                ChunkPos c = victim.chunkPosition();
                if (n == d.ownerAt(c)) {
                    red += n.mod("defense_territoire");
                    // Dans l'État capitale : réduction supplémentaire.
                    if (n.capitalState != 0 && Etats.estCharge()
                            && fr.beltavan.territoires.etats.Etats.get().idDuChunk(c) == n.capitalState) {
                        red += Mods.guardReduction(n);
                    }
                }
                // Only the upper bound is capped. A total of 55 gives ×0.6, and a negative total
                // raises the damage.
                mult *= 1.0 - Math.min(40, red) / 100.0;
            }
        }
        // Attaque : surplus de dégâts infligés, plus un bonus hors de son territoire.
        if (e.getSource().getEntity() instanceof ServerPlayer attacker) {
            Nation n = d.ofPlayer(attacker.getUUID());
            if (n != null) {
                double bonus = n.mod("degats");
                // Unclaimed chunks (null owner) also count as outside the attacker's own
                // territory.
                if (n != d.ownerAt(attacker.chunkPosition())) bonus += n.mod("degats_dehors");
                mult *= 1.0 + bonus / 100.0;
            }
        }
        // The amount is left untouched when no modifier applies.
        if (mult != 1.0) e.setAmount((float) (e.getAmount() * mult));
    }

    private static void onTick(PlayerTickEvent.Post e) {
        // Runs once per second, at ticks where tickCount % 20 is 7. The kit check at % 100 == 7
        // always falls on one of these ticks.
        if (!(e.getEntity() instanceof ServerPlayer sp) || (sp.tickCount % 20 != 7) || !sp.isAlive())
            return;
        NationData d = NationData.get(sp.getServer());
        Nation mine = d.ofPlayer(sp.getUUID());
        boolean overworld = sp.level().dimension() == Level.OVERWORLD;
        // Outside the overworld `here` is null, so both modifiers below are removed.
        Nation here = overworld ? d.ownerAt(sp.chunkPosition()) : null;

        // Vitesse de minage : affaiblie en territoire d'autrui uniquement.
        double slow = here != null && here != mine ? here.mod("defense_casse") : 0;
        // A defense_casse of 25 gives 1/1.25 − 1 = −0.2 on the total, so speed ×0.8. The factor
        // stays above zero for any positive value.
        setModifier(sp, Attributes.BLOCK_BREAK_SPEED, BREAK_ID,
                slow > 0 ? 1.0 / (1.0 + slow / 100.0) - 1.0 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Vie max : bonus uniquement depuis son territoire.
        double hearts = mine != null && here == mine ? mine.mod("vie_territoire") : 0;
        // The bonus is counted in hearts, two health points each: 3 gives +6.
        setModifier(sp, Attributes.MAX_HEALTH, HEALTH_ID, hearts * 2.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Losing the bonus lowers max health, so current health is clamped to match.
        if (sp.getHealth() > sp.getMaxHealth()) sp.setHealth(sp.getMaxHealth());

        // Kit de mobilisation : vérifié toutes les 5 secondes.
        if (sp.tickCount % 100 == 7) kit(sp, d, mine);
    }

    /**
     * Replaces the modifier only when its amount changes, and removes it at zero. It is transient,
     * so it is not saved with the player.
     */
    private static void setModifier(ServerPlayer sp, Holder<Attribute> attr, ResourceLocation id,
                                    double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = sp.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        if (amount == 0) {
            if (cur != null) inst.removeModifier(id);
        } else if (cur == null || cur.amount() != amount) {
            if (cur != null) inst.removeModifier(id);
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    // --- Kit de mobilisation --------------------------------------------------
    // Marqué dans les CustomData (NBT) avec l'UUID de son propriétaire.
    // Les kits d'autrui, ou ceux d'un joueur qui n'y a plus droit, sont purgés.
    // Mourir avec le kit le fait perdre. Les objets sont déclarés dans la
    // config (kitItems) — rien n'est codé en dur.
    public static final String KIT_TAG = "pax_kit";

    public static boolean isKit(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains(KIT_TAG);
    }

    /** Propriétaire gravé dans un kit (null si illisible). */
    static UUID kitOwner(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        try {
            return UUID.fromString(cd.copyTag().getString(KIT_TAG));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void kit(ServerPlayer sp, NationData d, Nation mine) {
        // Droit au kit : la nation du joueur a l'idée de mobilisation.
        boolean entitled = mine != null && mine.mod("mobilisation") > 0;
        Inventory inv = sp.getInventory();
        // Ménage : on retire les kits d'autrui, ou tous si le joueur n'y a pas droit.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !isKit(st)) continue;
            // Removes kits owned by other players or with unreadable owners, and every kit if the
            // nation lost its mobilisation idea.
            if (!entitled || !sp.getUUID().equals(kitOwner(st)))
                inv.setItem(i, ItemStack.EMPTY);
        }
        // kitHolders ensures one kit per member. It is cleared only when the owner dies with the
        // kit.
        if (entitled && !mine.kitHolders.contains(sp.getUUID())) {
            // Tout le kit se construit d'abord ; les objets invalides sont
            // journalisés et, si rien ne reste, aucun kit n'est remis.
            List<ItemStack> kit = buildKit(sp, sp.getUUID());
            // An empty kit records no holder, so it is retried, and logged again, at every check.
            if (kit.isEmpty()) return;
            for (ItemStack st : kit)
                if (!inv.add(st)) sp.drop(st, false);
            mine.kitHolders.add(sp.getUUID());
            d.setDirty();
            sp.sendSystemMessage(Msg.ok("Mobilisation : vous recevez votre kit (il disparaît si vous mourez avec)."));
        }
    }

    /** Construit le kit depuis la config (kitItems), chaque objet marqué au nom
     *  de son propriétaire. Les objets invalides sont ignorés. */
    public static List<ItemStack> buildKit(ServerPlayer sp, UUID owner) {
        List<ItemStack> out = new ArrayList<>();
        for (String spec : Config.kitItems()) {
            ItemStack st = parse(sp, spec);
            if (st.isEmpty()) continue;
            CustomData.update(DataComponents.CUSTOM_DATA, st,
                    t -> t.putString(KIT_TAG, owner.toString()));
            out.add(st);
        }
        return out;
    }

    /** Lit un objet au format « id[composants]*quantité » (quantité facultative). */
    private static ItemStack parse(ServerPlayer sp, String spec) {
        String s = spec.trim();
        int count = 1;
        // Le '*' de la quantité doit venir après les composants éventuels.
        int star = s.lastIndexOf('*');
        // The '*' only counts after the last ']'. "minecraft:bread*16" gives 16, while a '*'
        // inside the components is left to the parser.
        if (star > s.lastIndexOf(']')) {
            try {
                // A bad number keeps count 1, but the suffix is still cut off. Zero or negative
                // becomes 1.
                count = Math.max(1, Integer.parseInt(s.substring(star + 1).trim()));
            } catch (NumberFormatException e) {}
            s = s.substring(0, star);
        }
        try {
            ItemParser.ItemResult r = new ItemParser(sp.server.registryAccess()).parse(new StringReader(s));
            // The count is capped at 64 × the item's default stack size, e.g. 4096 for a 64-stack
            // item.
            return new ItemStack(r.item(),
                    Math.min(count, r.item().value().getDefaultMaxStackSize() * 64), r.components());
        } catch (Exception ex) {
            PaxTerritoires.LOGGER.warn("Kit de mobilisation : objet invalide \u00ab {} \u00bb ({})", spec,
                    ex.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Removes every kit from the drops, whoever owns it. Only losing one's own kit resets the
     * holder.
     */
    private static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Les kits perdus n'existent plus nulle part (pas d'item flottant, pas
        // de ramassage possible).
        boolean lostOwn = false;
        var it = e.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack st = it.next().getItem();
            if (!isKit(st)) continue;
            if (sp.getUUID().equals(kitOwner(st))) lostOwn = true;
            it.remove();
        }
        if (!lostOwn) return;
        // Nouveau kit au prochain contrôle.
        NationData d = NationData.get(sp.getServer());
        Nation n = d.ofPlayer(sp.getUUID());
        // The message and save happen only if the player was actually a holder.
        if (n != null && n.kitHolders.remove(sp.getUUID())) {
            d.setDirty();
            sp.sendSystemMessage(Tr.c("Votre kit de mobilisation est perdu : un nouveau vous sera remis.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }
}
