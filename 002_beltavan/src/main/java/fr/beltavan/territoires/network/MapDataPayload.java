/*
 * Sends a rectangular map grid to the client, with details for each state and nation and the
 * viewing player's own figures. The grid is a row-major array of w × h int cells, compressed into
 * runs on the wire; state() then finds a state's entry by id. Encoding and decoding walk the
 * fields in one fixed order, and the constructor call's left-to-right argument evaluation keeps
 * the reader in step.
 */
package fr.beltavan.territoires.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carte des états, en grille de cellules w × h.
 * Les cellules sont RLE-encodées (les zones d'une même valeur sont d'un seul tenant).
 */
public record MapDataPayload(
        int centerX, int centerZ, int scale,
        int w, int h, int[] cells,
        List<StateEntry> states, List<NationEntry> nations,
        int myIndex, int myStates, int myCap, int myForeign, int pp, double ppRate, boolean canEdit,
        int myCapitalState, int selected, String message, boolean messageIsError) implements CustomPacketPayload {

    /** Drapeaux d'état (bits de StateEntry.flags). */
    public static final int F_COAST = 1, F_MOUNTAIN = 2, F_COUNTRY_CAPITAL = 4, F_MY_CAPITAL = 8, F_ORIGIN = 16;

    public static final Type<MapDataPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("paxterritoires", "map_data"));

    /** Un état : origine et possession. */
    public record StateEntry(int id, String name, String origin, String originFlag, int originColor,
                             int owner, int chunks, String terrain, String resources,
                             int flags, int cost, int discount, int code,
                             int labelX, int labelZ, String via) {
        /**
         * True when any of the given bits is set, not only when all are: has(F_COAST | F_MOUNTAIN)
         * is true for a state whose flags are 2.
         */
        public boolean has(int bits) { return (flags & bits) != 0; }
    }

    /** Une nation affichée sur la carte. */
    public record NationEntry(String name, String shortName, String regime, int color,
                              String flag, int states, String relation) {}

    public static final StreamCodec<FriendlyByteBuf, MapDataPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.centerX); buf.writeVarInt(p.centerZ); buf.writeVarInt(p.scale);
                buf.writeVarInt(p.w); buf.writeVarInt(p.h);
                // RLE : les zones d'un même état sont d'un seul tenant, on n'envoie pas le damier.
                int n = p.cells.length;
                // Run-length pass in which each run is {value, length}. Cells [7,7,7,0,0,9] give
                // runs {7,3}, {0,2} and {9,1}, so three pairs are sent instead of six values.
                List<int[]> runs = new ArrayList<>();
                // i jumps straight to j, the first cell holding a different value, so every cell
                // falls in exactly one run and the run lengths sum to n.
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
                    // originColor is a fixed four-byte int rather than a VarInt, so the reader
                    // must use readInt at the same position.
                    buf.writeUtf(s.origin); buf.writeUtf(s.originFlag); buf.writeInt(s.originColor);
                    buf.writeVarInt(s.owner); buf.writeVarInt(s.chunks);
                    buf.writeUtf(s.terrain); buf.writeUtf(s.resources);
                    // cost is shifted up by one before writing, so a cost of -1 travels as 0 in a
                    // single VarInt byte instead of five; the reader subtracts the one again.
                    buf.writeVarInt(s.flags); buf.writeVarInt(s.cost + 1); buf.writeVarInt(s.discount); buf.writeVarInt(s.code);
                    buf.writeVarInt(s.labelX); buf.writeVarInt(s.labelZ);
                    buf.writeUtf(s.via);
                }
                buf.writeVarInt(p.nations.size());
                for (NationEntry e : p.nations) {
                    buf.writeUtf(e.name); buf.writeUtf(e.shortName); buf.writeUtf(e.regime);
                    buf.writeInt(e.color); buf.writeUtf(e.flag); buf.writeVarInt(e.states); buf.writeUtf(e.relation);
                }
                buf.writeVarInt(p.myIndex); buf.writeVarInt(p.myStates); buf.writeVarInt(p.myCap);
                buf.writeVarInt(p.myForeign);
                buf.writeVarInt(p.pp); buf.writeDouble(p.ppRate); buf.writeBoolean(p.canEdit);
                buf.writeVarInt(p.myCapitalState); buf.writeVarInt(p.selected);
                buf.writeUtf(p.message); buf.writeBoolean(p.messageIsError);
            },
            buf -> {
                int cx = buf.readVarInt(), cz = buf.readVarInt(), scale = buf.readVarInt();
                int w = buf.readVarInt(), h = buf.readVarInt();
                // The grid size comes from w and h, not from the runs. The at < cells.length guard
                // cuts off runs that would overflow the grid, and cells that no run reaches stay
                // 0.
                int[] cells = new int[w * h];
                int runs = buf.readVarInt(), at = 0;
                for (int r = 0; r < runs; r++) {
                    int v = buf.readVarInt(), len = buf.readVarInt();
                    for (int k = 0; k < len && at < cells.length; k++) cells[at++] = v;
                }
                int ns = buf.readVarInt();
                List<StateEntry> states = new ArrayList<>(ns);
                for (int k = 0; k < ns; k++) states.add(new StateEntry(
                        buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readUtf(), buf.readUtf(),
                        buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readUtf()));
                int nn = buf.readVarInt();
                List<NationEntry> nations = new ArrayList<>(nn);
                for (int k = 0; k < nn; k++) nations.add(new NationEntry(
                        buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readInt(),
                        buf.readUtf(), buf.readVarInt(), buf.readUtf()));
                // The trailing scalars are read inline as constructor arguments, so their order
                // must match the write sequence from myIndex to messageIsError.
                return new MapDataPayload(cx, cz, scale, w, h, cells, states, nations,
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readUtf(), buf.readBoolean());
            }
    );

    /** La valeur d'une cellule, ou 0 si la case est hors carte. */
    public int at(int col, int row) {
        // Row-major lookup: with w = 4, column 1 of row 2 is cells[2*4+1] = cells[9]. A column or
        // row outside 0..w-1 or 0..h-1 yields 0.
        return (col >= 0 && row >= 0 && col < w && row < h) ? cells[row * w + col] : 0;
    }

    /**
     * Linear scan of the state list, returning the first entry with that id or null if none
     * matches.
     */
    public StateEntry state(int id) {
        for (StateEntry s : states) if (s.id == id) return s;
        return null;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
