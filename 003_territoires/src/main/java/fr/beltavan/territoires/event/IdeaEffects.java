/*
 * Applies national-idea modifiers to players. onDamage scales incoming damage by the victim's
 * home-territory reductions and by the attacker's damage bonuses. onTick reapplies a
 * block-break-speed modifier and a max-health modifier once a second, and calls kit every fifth
 * second. Kit items carry the owner's UUID in custom data, and Nation.kitHolders records who has
 * received one. onDrops strips kit items from death drops and clears the owner's entry so a new
 * kit is issued. Changes to kitHolders are persisted through NationData.setDirty.
 */
package fr.beltavan.territoires.event;

import com.mojang.brigadier.StringReader;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.PaxTerritoires;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.Mods;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Effets concrets des idées nationales :
 *  • defense_territoire (+ réduction de la capitale) → dégâts subis réduits chez soi ;
 *  • degats / degats_dehors → dégâts infligés augmentés ;
 *  • defense_casse → vitesse de cassage réduite pour les étrangers ;
 *  • vie_territoire → PV max supplémentaires chez soi ;
 *  • mobilisation → kit d'objets remis au joueur, perdu à la mort. */
public final class IdeaEffects {
    private IdeaEffects() {
    }

    /**
     * Fixed modifier ids let setModifier find and replace the same modifier on each refresh
     * instead of stacking new ones.
     */
    private static final ResourceLocation BREAK_ID = ResourceLocation.fromNamespaceAndPath("paxterritoires", "doctrine_defensive");
    private static final ResourceLocation HEALTH_ID = ResourceLocation.fromNamespaceAndPath("paxterritoires", "armee_reformee");

    /**
     * Custom-data key whose string value is the owner's UUID.
     */
    public static final String KIT_TAG = "pax_kit"; // propriétaire (UUID) de l'objet kit

    public static void register(IEventBus bus) {
        bus.addListener(IdeaEffects::onTick);
        // modificateurs de dégâts subis et infligés
        bus.addListener(IdeaEffects::onDamage);
        bus.addListener(IdeaEffects::onDrops);
    }

    private static void onDamage(LivingIncomingDamageEvent e) {
        // Only server-side damage to entities in the overworld is scaled.
        if (e.getEntity().level().isClientSide() || e.getEntity().level().dimension() != Level.OVERWORLD) {
            return;
        }
        MinecraftServer server = e.getEntity().getServer();
        if (server == null) {
            return;
        }
        NationData d = NationData.get(server);
        double mult = 1.0;
        // Subi par un joueur : réductions s'il est sur son territoire.
        if (e.getEntity() instanceof ServerPlayer sp) {
            Nation n = d.ofPlayer(sp.getUUID());
            if (n != null) {
                double red = 0;
                ChunkPos cp = sp.chunkPosition();
                // Reductions apply only when the chunk's owner is the player's own nation.
                if (n == d.ownerAt(cp)) { // sur son propre territoire uniquement
                    red += n.mod("defense_territoire");
                    // The capital guard bonus also needs a nonzero capitalState, loaded state
                    // data, and the chunk lying in that state.
                    if (n.capitalState != 0 && Etats.estCharge()
                            && Etats.get().idDuChunk(cp) == n.capitalState) {
                        red += Mods.guardReduction(n); // dans l'état de la capitale
                    }
                }
                // The combined reduction is capped at 40. For example, 25 + 20 = 45 is capped to
                // 40, giving a multiplier of 0.6. Off home territory red stays 0 and the factor is
                // 1.
                mult *= 1.0 - Math.min(40, red) / 100.0; // plafond combiné
            }
        }
        // Infligé par un joueur : bonus d'attaque.
        if (e.getSource().getEntity() instanceof ServerPlayer sp) {
            Nation n = d.ofPlayer(sp.getUUID());
            if (n != null) {
                double bonus = n.mod("degats");
                // Any chunk not owned by the attacker's nation, wilderness included, adds the
                // outside bonus.
                if (n != d.ownerAt(sp.chunkPosition())) {
                    bonus += n.mod("degats_dehors"); // hors propre territoire
                }
                mult *= 1.0 + bonus / 100.0;
            }
        }
        if (mult != 1.0) {
            e.setAmount((float) (e.getAmount() * mult));
        }
    }

    private static void onTick(PlayerTickEvent.Post e) {
        // Runs once per second per living server player, on ticks where tickCount % 20 is 7.
        if (!(e.getEntity() instanceof ServerPlayer sp) || sp.tickCount % 20 != 7 || !sp.isAlive()) {
            return;
        }
        NationData d = NationData.get(sp.getServer());
        Nation mine = d.ofPlayer(sp.getUUID());
        boolean overworld = sp.level().dimension() == Level.OVERWORLD;
        // Outside the overworld here is null, so both bonuses become zero and the modifiers are
        // removed.
        Nation here = overworld ? d.ownerAt(sp.chunkPosition()) : null;

        // 1) Vitesse de cassage : malus sur le territoire d'une autre nation.
        double slow = (here != null && here != mine) ? here.mod("defense_casse") : 0;
        // With ADD_MULTIPLIED_TOTAL, the amount 1/(1+slow/100) − 1 divides speed by 1 + slow/100.
        // For example, slow 50 gives −0.333, so speed becomes about two thirds.
        setModifier(sp, Attributes.BLOCK_BREAK_SPEED, BREAK_ID,
                slow > 0 ? (1.0 / (1.0 + slow / 100.0)) - 1.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // 2) Vie territoriale : cœurs supplémentaires chez soi.
        double hearts = (mine != null && here == mine) ? mine.mod("vie_territoire") : 0.0;
        // The mod counts hearts and health counts half-hearts, so 3 hearts add 6 max health.
        setModifier(sp, Attributes.MAX_HEALTH, HEALTH_ID, hearts * 2.0, AttributeModifier.Operation.ADD_VALUE);
        // Clamps current health after max health drops, for example on leaving home territory.
        if (sp.getHealth() > sp.getMaxHealth()) {
            sp.setHealth(sp.getMaxHealth());
        }

        // 3) Kit de mobilisation, vérifié toutes les 5 s.
        if (sp.tickCount % 100 == 7) {
            kit(sp, d, mine);
        }
    }

    private static void setModifier(ServerPlayer sp, Holder<Attribute> attr,
                                    ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = sp.getAttribute(attr);
        if (inst == null) {
            return;
        }
        AttributeModifier cur = inst.getModifier(id);
        // A zero amount means the bonus no longer applies, so any existing modifier is removed.
        if (amount == 0.0) {
            if (cur != null) {
                inst.removeModifier(id);
            }
            return;
        }
        // The modifier is replaced only when its value changed, which avoids churning it every
        // second. Transient modifiers are not written to the player's save data.
        if (cur == null || cur.amount() != amount) {
            if (cur != null) {
                inst.removeModifier(id);
            }
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** L'objet est-il un kit de mobilisation ? */
    public static boolean isKit(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.contains(KIT_TAG);
    }

    static UUID kitOwner(ItemStack st) {
        CustomData cd = st.get(DataComponents.CUSTOM_DATA);
        if (cd == null) {
            return null;
        }
        try {
            // A stored value that is not a valid UUID makes fromString throw, and the kit then has
            // no owner.
            return UUID.fromString(cd.copyTag().getString(KIT_TAG));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void kit(ServerPlayer sp, NationData d, Nation mine) {
        boolean entitled = mine != null && mine.mod("mobilisation") > 0;
        Inventory inv = sp.getInventory();
        // 1) On retire les kits qui ne reviennent pas à ce joueur.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !isKit(st)) {
                continue;
            }
            // Un kit n'est valable que pour son propriétaire mobilisé.
            if (!entitled || !sp.getUUID().equals(kitOwner(st))) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // A player listed in kitHolders already received a kit. A new one comes only after onDrops
        // removes them from that list.
        if (!entitled || mine.kitHolders.contains(sp.getUUID())) {
            return;
        }
        // 2) Remise du kit.
        List<ItemStack> kit = buildKit(sp, sp.getUUID());
        if (kit.isEmpty()) {
            return;
        }
        for (ItemStack st : kit) {
            // Items that do not fit in the inventory are dropped at the player's feet.
            if (!inv.add(st)) {
                sp.drop(st, false);
            }
        }
        // The player is recorded as holding a kit even if some of its items were dropped.
        mine.kitHolders.add(sp.getUUID());
        d.setDirty();
        sp.sendSystemMessage(Msg.ok("Mobilisation : vous recevez votre kit (il disparaît si vous mourez avec)."));
    }

    /** Construit le kit configuré, chaque objet marqué au nom de son propriétaire. */
    public static List<ItemStack> buildKit(ServerPlayer sp, UUID owner) {
        List<ItemStack> out = new ArrayList<>();
        for (String spec : Config.kitItems()) {
            ItemStack st = parse(sp, spec);
            if (st.isEmpty()) {
                continue;
            }
            CustomData.update(DataComponents.CUSTOM_DATA, st,
                    tag -> tag.putString(KIT_TAG, owner.toString()));
            out.add(st);
        }
        return out;
    }

    /**
     * A spec uses command item syntax with an optional "*count" suffix, for example
     * "minecraft:arrow*32". A '*' counts only after the last ']', so one inside component brackets
     * is not taken as a count. An unparsable count keeps 1, but the suffix is still stripped.
     */
    private static ItemStack parse(ServerPlayer sp, String spec) {
        String body = spec.trim();
        int count = 1;
        int star = body.lastIndexOf('*');
        if (star > body.lastIndexOf(']')) {
            try {
                count = Math.max(1, Integer.parseInt(body.substring(star + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
            body = body.substring(0, star);
        }
        try {
            ItemParser.ItemResult res = new ItemParser(sp.server.registryAccess()).parse(new StringReader(body));
            // The count is capped at 64 times the item's default max stack size.
            return new ItemStack(res.item(),
                    Math.min(count, res.item().value().getDefaultMaxStackSize() * 64), res.components());
        } catch (Exception err) {
            // Any parse failure is logged and yields an empty stack, which buildKit skips.
            PaxTerritoires.LOGGER.warn("Kit de mobilisation : objet invalide « {} » ({})", spec, err.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /** À la mort : les kits ne tombent pas ; si le joueur perd le sien, son
     *  droit est libéré et un nouveau kit lui sera remis. */
    private static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        boolean lostOwn = false;
        Iterator<ItemEntity> it = e.getDrops().iterator();
        while (it.hasNext()) {
            // Every kit is removed from the drops whatever its owner, but only the player's own
            // kit frees their entitlement.
            ItemStack st = it.next().getItem();
            if (isKit(st)) {
                if (sp.getUUID().equals(kitOwner(st))) {
                    lostOwn = true;
                }
                it.remove();
            }
        }
        if (!lostOwn) {
            return;
        }
        NationData data = NationData.get(sp.getServer());
        Nation n = data.ofPlayer(sp.getUUID());
        // remove returns true only if the player was listed, so the save flag and message happen
        // only then.
        if (n != null && n.kitHolders.remove(sp.getUUID())) {
            data.setDirty();
            sp.sendSystemMessage(Component.literal(
                            "Votre kit de mobilisation est perdu : un nouveau vous sera remis.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
