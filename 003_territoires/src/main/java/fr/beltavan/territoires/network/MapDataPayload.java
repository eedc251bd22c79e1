package fr.beltavan.territoires.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Réponse serveur → client : la grille interactive autour d'un centre,
 * les métadonnées des États visibles, la liste des Nations et les droits
 * du joueur courant.
 *
 * La grille est transmise en RLE : (valeur, longueur), ligne par ligne.
 *
 * @param pp  points politiques du joueur pour sa Nation
 */
public record MapDataPayload(
        int centerX, int centerZ, int scale,
        int w, int h,
        int[] cells,                 // grille d'ids (y = ligne), taille w*h
        List<StateEntry> states,
        List<NationEntry> nations,
        int myIndex,                 // index de la case du joueur dans "cells"
        int myStates, int myCap,     // États possédés / plafond par nation
        int myForeign,               // États possédés hors du territoire d'origine
        int pp,                      // PP du joueur
        double ppRate,               // gain de PP
        boolean canEdit,             // accès à l'édition
        int myCapitalState,          // id de l'État qui porte la capitale nation
        int selected, String message, boolean messageIsError) implements CustomPacketPayload {

    /** Drapeaux d'affichage/logique d'une case (flags). */
    public static final int F_COAST = 1, F_MOUNTAIN = 2, F_COUNTRY_CAPITAL = 4,
            F_MY_CAPITAL = 8, F_ORIGIN = 16;

    /** État affichable sur la carte. */
    public record StateEntry(
            int id, String name, String origin, String originFlag, int originColor,
            int owner,
            int chunks, String terrain, String resources,
            /** drapeaux F_* */
            int flags,
            /** prix pour la Nation du viewer (-1 = inachetable) */
            int cost,
            /** remise PP appliquée */
            int discount,
            /** code d'état de vente */
            int code,
            int labelX, int labelZ) {

        /**
         * If f combines several F_* bits, this is true when any one of them is set.
         */
        public boolean has(int f) { return (flags & f) != 0; }
    }

    /** Une Nation (pour les vues nations / diplomatie / fiche). */
    public record NationEntry(
            String name, String shortName, String regime,
            int color, String flag, int states, String relation) {}

    public static final CustomPacketPayload.Type<MapDataPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("paxterritoires", "map_data"));

    public static final StreamCodec<FriendlyByteBuf, MapDataPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.centerX); buf.writeVarInt(p.centerZ); buf.writeVarInt(p.scale);
                buf.writeVarInt(p.w); buf.writeVarInt(p.h);
                // grille en RLE
                int n = p.cells.length;
                java.util.List<int[]> runs = new java.util.ArrayList<>();
                // Row-major grid encoded as (value, length) runs. For example, {3,3,3,0,5} gives
                // (3,3),(0,1),(5,1). An empty grid writes zero runs.
                for (int i = 0; i < n; ) {
                    int v = p.cells[i], j = i;
                    while (j < n && p.cells[j] == v) j++;
                    runs.add(new int[]{v, j - i});
                    i = j;
                }
                buf.writeVarInt(runs.size());
                for (int[] r : runs) { buf.writeVarInt(r[0]); buf.writeVarInt(r[1]); }
                buf.writeVarInt(p.states.size());
                for (StateEntry s : p.states) {
                    buf.writeVarInt(s.id); buf.writeUtf(s.name);
                    // originColor is a fixed 4-byte int, not a VarInt, so the reader must use
                    // readInt.
                    buf.writeUtf(s.origin); buf.writeUtf(s.originFlag); buf.writeInt(s.originColor);
                    buf.writeVarInt(s.owner); buf.writeVarInt(s.chunks);
                    buf.writeUtf(s.terrain); buf.writeUtf(s.resources);
                    // cost is shifted by one so the usual -1 (not for sale) goes out as 0, a
                    // one-byte VarInt instead of five. The reader subtracts 1, so both sides must
                    // change together.
                    buf.writeVarInt(s.flags); buf.writeVarInt(s.cost + 1);
                    buf.writeVarInt(s.discount); buf.writeVarInt(s.code);
                    buf.writeVarInt(s.labelX); buf.writeVarInt(s.labelZ);
                }
                buf.writeVarInt(p.nations.size());
                for (NationEntry e : p.nations) {
                    buf.writeUtf(e.name); buf.writeUtf(e.shortName); buf.writeUtf(e.regime);
                    buf.writeInt(e.color); buf.writeUtf(e.flag);
                    buf.writeVarInt(e.states); buf.writeUtf(e.relation);
                }
                // These trailing fields are read back positionally in the constructor call below,
                // so this order is part of the format.
                buf.writeVarInt(p.myIndex); buf.writeVarInt(p.myStates);
                buf.writeVarInt(p.myCap); buf.writeVarInt(p.myForeign); buf.writeVarInt(p.pp);
                buf.writeDouble(p.ppRate);
                buf.writeBoolean(p.canEdit); buf.writeVarInt(p.myCapitalState);
                buf.writeVarInt(p.selected); buf.writeUtf(p.message); buf.writeBoolean(p.messageIsError);
            },
            buf -> {
                int cx = buf.readVarInt(), cz = buf.readVarInt(), scale = buf.readVarInt();
                int w = buf.readVarInt(), h = buf.readVarInt();
                // The grid size comes from w and h, not from the sum of run lengths. With w=4, h=3
                // there are always 12 cells.
                int[] cells = new int[w * h];
                int runs = buf.readVarInt(), at = 0;
                for (int r = 0; r < runs; r++) {
                    int v = buf.readVarInt(), len = buf.readVarInt();
                    // Runs past the end of the grid are dropped. Cells that no run reaches stay 0,
                    // the same value at() returns outside the grid.
                    for (int k = 0; k < len && at < cells.length; k++) cells[at++] = v;
                }
                int ns = buf.readVarInt();
                List<StateEntry> states = new ArrayList<>(ns);
                for (int k = 0; k < ns; k++) {
                    // Argument order follows the StateEntry components and must match the write
                    // order above. The cost is shifted back to -1.
                    states.add(new StateEntry(buf.readVarInt(), buf.readUtf(),
                            buf.readUtf(), buf.readUtf(), buf.readInt(),
                            buf.readVarInt(), buf.readVarInt(),
                            buf.readUtf(), buf.readUtf(), buf.readVarInt(),
                            buf.readVarInt() - 1, buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt()));
                }
                int nn = buf.readVarInt();
                List<NationEntry> nations = new ArrayList<>(nn);
                for (int k = 0; k < nn; k++) {
                    nations.add(new NationEntry(buf.readUtf(), buf.readUtf(),
                            buf.readUtf(), buf.readInt(), buf.readUtf(),
                            buf.readVarInt(), buf.readUtf()));
                }
                // Trailing arguments run myIndex, myStates, myCap, myForeign, pp, ppRate, canEdit,
                // myCapitalState, selected, message, messageIsError, in write order.
                return new MapDataPayload(cx, cz, scale, w, h, cells, states, nations,
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                        buf.readBoolean(), buf.readVarInt(),
                        buf.readVarInt(), buf.readUtf(), buf.readBoolean());
            });

    /** Id d'État à la cellule (col, row), 0 si hors grille. */
    public int at(int col, int row) {
        if (col < 0 || row < 0 || col >= w || row >= h) return 0;
        // Row-major index. For example, with w=10, col 3, row 2 gives index 23.
        return cells[row * w + col];
    }

    /**
     * État par id dans le payload, null s'il n'y figure pas.
     */
    public StateEntry state(int id) {
        // Linear scan. With duplicate ids, the first entry in list order wins.
        for (StateEntry s : states) if (s.id == id) return s;
        return null;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
