package fr.beltavan.territoires.network;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * État complet des interfaces calculateur / graveur, pour les deux types de
 * machine via {@link #kind}.
 *
 * @param kind          {@link #CALCULATEUR} ou {@link #GRAVEUR}.
 * @param pos           BlockPos encodé (ouvre l'écran si {@code open}).
 * @param serverNow     heure du serveur, pour afficher les délais.
 * @param heldItem      [calculateur] objet tenu en main.
 * @param chipTier      [calculateur] tier du circuit, 0 = aucun.
 * @param chipRemaining [calculateur] durée restante du circuit.
 * @param burnt         [calculateur] vrai si le circuit a brûlé.
 * @param target        [calculateur] cible courante.
 * @param targetBonus   [calculateur] bonus de la cible, en %.
 * @param jobTier       [graveur] tier en cours de gravure, 0 = aucun.
 * @param jobStart      [graveur] début de la gravure.
 * @param jobEnd        [graveur] fin de la gravure.
 * @param burntInInventory [graveur] circuits brûlés dans l'inventaire.
 * @param recipes       [graveur] recettes avec leur déblocage.
 */
public record MachineViewPayload(int kind, long pos, boolean open, String message,
                                 boolean messageIsError, long serverNow,
                                 int heldItem, int chipTier, long chipRemaining,
                                 boolean burnt, String target, int targetBonus,
                                 List<CalcTarget> targets,
                                 int jobTier, long jobStart, long jobEnd,
                                 int burntInInventory,
                                 List<RecipeView> recipes)
        implements CustomPacketPayload {

    /**
     * The codec writes both the calculateur and the graveur fields whatever the kind is. A payload
     * of either kind must therefore still fill the fields of the other kind.
     */
    public static final int CALCULATEUR = 1;
    public static final int GRAVEUR = 2;

    /** Une cible du calculateur avec sa progression et son bonus. */
    public record CalcTarget(String id, String name, int progressPct, int bonusPct, String remaining) {}

    /**
     * Une recette du graveur, avec son état de déblocage.
     */
    public record RecipeView(int tier, String name, boolean unlocked, String lockReason,
                             String duration, List<Ingredient> ingredients) {}

    /** Un ingrédient d'une recette du graveur. */
    public record Ingredient(String label, int have, int need) {}

    public static final Type<MachineViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "machine_view"));

    /**
     * Every field is written unconditionally and in declaration order, calculateur fields first
     * and graveur fields after. The decoder relies on this fixed layout and does not branch on
     * kind.
     */
    public static final StreamCodec<FriendlyByteBuf, MachineViewPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.kind);
                buf.writeLong(p.pos);
                buf.writeBoolean(p.open);
                buf.writeUtf(p.message);
                buf.writeBoolean(p.messageIsError);
                buf.writeLong(p.serverNow);
                buf.writeVarInt(p.heldItem);
                buf.writeVarInt(p.chipTier);
                buf.writeLong(p.chipRemaining);
                buf.writeBoolean(p.burnt);
                buf.writeUtf(p.target);
                buf.writeVarInt(p.targetBonus);
                // Each target is sent as id, name, progressPct, bonusPct and remaining. The
                // decoder builds CalcTarget with the same order.
                buf.writeCollection(p.targets, (b, t) -> {
                    b.writeUtf(t.id);
                    b.writeUtf(t.name);
                    b.writeVarInt(t.progressPct);
                    b.writeVarInt(t.bonusPct);
                    b.writeUtf(t.remaining);
                });
                // The graveur fields start only after the whole targets list has been written.
                // Resizing that list therefore never shifts these fields.
                buf.writeVarInt(p.jobTier);
                buf.writeLong(p.jobStart);
                buf.writeLong(p.jobEnd);
                buf.writeVarInt(p.burntInInventory);
                // Each recipe carries its own nested ingredient list. It is sent as tier, name,
                // unlocked, lockReason and duration, then the ingredient count and the ingredients
                // themselves.
                buf.writeCollection(p.recipes, (b, r) -> {
                    b.writeVarInt(r.tier);
                    b.writeUtf(r.name);
                    b.writeBoolean(r.unlocked);
                    b.writeUtf(r.lockReason);
                    b.writeUtf(r.duration);
                    // Each ingredient is sent as label, have and need. The have and need values
                    // are VarInts, so small non-negative counts take one byte each.
                    b.writeCollection(r.ingredients, (ib, i) -> {
                        ib.writeUtf(i.label);
                        ib.writeVarInt(i.have);
                        ib.writeVarInt(i.need);
                    });
                });
            },
            buf -> new MachineViewPayload(
                    buf.readVarInt(), buf.readLong(), buf.readBoolean(), buf.readUtf(),
                    buf.readBoolean(), buf.readLong(), buf.readVarInt(), buf.readVarInt(),
                    buf.readLong(), buf.readBoolean(), buf.readUtf(), buf.readVarInt(),
                    buf.readList(b -> new CalcTarget(b.readUtf(), b.readUtf(), b.readVarInt(),
                            b.readVarInt(), b.readUtf())),
                    buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readVarInt(),
                    buf.readList(b -> new RecipeView(b.readVarInt(), b.readUtf(),
                            b.readBoolean(), b.readUtf(), b.readUtf(),
                            b.readList(ib -> new Ingredient(ib.readUtf(), ib.readVarInt(), ib.readVarInt()))))
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
