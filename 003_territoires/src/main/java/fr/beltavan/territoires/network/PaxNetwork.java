/*
 * Registers the mod's network channels and builds the state-map frames sent to players. The
 * server-bound map request goes to onMapRequest, nation actions go to NationViewService, and each
 * client-bound payload goes to a client handler. onMapRequest applies the requested action and
 * then always calls sendMap. sendMap clamps the viewport and samples the state grid around the
 * centre. It then lists the visible states through stateEntry and the nations owning them through
 * entry, with claim results computed relative to the requesting player's nation.
 */
package fr.beltavan.territoires.network;

import fr.beltavan.territoires.client.ClientHandlers;
import fr.beltavan.territoires.client.RecipeLocks;
import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.nation.ClaimResult;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Enregistrement des canaux et assemblage des trames. */
public final class PaxNetwork {
    private PaxNetwork() {}

    /**
     * Chunks per map cell when the caller gives no valid scale; the three-argument sendMap always
     * uses it.
     */
    public static final int DEFAULT_SCALE = 4;
    /**
     * Only these scales are accepted: any other requested value, such as 3, falls back to
     * DEFAULT_SCALE.
     */
    private static final int[] SCALES = {1, 2, 4, 8, 16, 32, 64};

    public static void register(RegisterPayloadHandlersEvent e) {
        // optional() : un joueur sans le mod client-side reste connecté, il verra
        // juste le message d'erreur au lieu d'être kické.
        PayloadRegistrar r = e.registrar("24").optional();
        r.playToServer(MapRequestPayload.TYPE, MapRequestPayload.CODEC, PaxNetwork::onMapRequest);
        r.playToClient(LocksPayload.TYPE, LocksPayload.CODEC,
                (payload, ctx) -> RecipeLocks.set(payload.keys()));
        r.playToClient(MapDataPayload.TYPE, MapDataPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onMapData(payload));
        r.playToServer(NationActionPayload.TYPE, NationActionPayload.CODEC, NationViewService::onAction);
        r.playToClient(NationViewPayload.TYPE, NationViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onNationView(payload));
        r.playToClient(FreightViewPayload.TYPE, FreightViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onFreightView(payload));
        r.playToClient(MachineViewPayload.TYPE, MachineViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onMachineView(payload));
        r.playToClient(AtmViewPayload.TYPE, AtmViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onAtmView(payload));
        r.playToClient(ClaimsPayload.TYPE, ClaimsPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onClaims(payload));
        r.playToClient(MarketViewPayload.TYPE, MarketViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onMarketView(payload));
        r.playToClient(CarViewPayload.TYPE, CarViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onCarView(payload));
        r.playToClient(DeliveryViewPayload.TYPE, DeliveryViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onDeliveryView(payload));
        r.playToClient(GarageViewPayload.TYPE, GarageViewPayload.CODEC,
                (payload, ctx) -> ClientHandlers.onGarageView(payload));
    }

    /** Demandes de la carte émanant du client. Actions <b>1..4</b> (prise de
     *  l'État sélectionné, abandon de l'État sélectionné, centrer sur le joueur,
     *  centrer sur la capitale). Toujours terminé par un renvoi de carte avec le
     *  message de résultat. */
    private static void onMapRequest(MapRequestPayload p, net.neoforged.neoforge.network.handling.IPayloadContext ctx) {
        // Requests from a context without a server player are dropped and get no reply frame.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // The centre and selection start from the client's values; only actions 3 and 4 overwrite
        // them.
        int cx = p.centerX(), cz = p.centerZ();
        int selected = p.selected();
        String msg = "";
        boolean err = false;
        NationData d = NationData.get(sp.getServer());
        Nation mine = d.ofPlayer(sp.getUUID());
        switch (p.action()) {
            case 1, 2 -> {
                // Action 1 claims and action 2 abandons the selected state; the outcome's message
                // and failure flag travel back in the reply frame.
                StateClaims.Outcome r = StateClaims.act(sp, selected, p.action() == 1);
                msg = r.message();
                err = !r.ok();
            }
            case 3 -> {
                net.minecraft.world.level.ChunkPos pos = sp.chunkPosition();
                cx = pos.x;
                cz = pos.z;
                // Sans sélection, on sélectionne l'État sous le joueur.
                if (selected == 0 && Etats.estCharge()) selected = Etats.get().idDuChunk(pos);
            }
            case 4 -> {
                // Without a nation or a capital, action 4 leaves the view unchanged but still
                // sends a frame.
                if (mine != null && mine.hasCapital) {
                    cx = net.minecraft.world.level.ChunkPos.getX(mine.capital);
                    cz = net.minecraft.world.level.ChunkPos.getZ(mine.capital);
                    selected = mine.capitalState;
                }
            }
            default -> {}
        }
        // Every action, including unknown codes, ends here, so the client always gets a fresh
        // frame carrying the result message.
        sendMap(sp, cx, cz, p.scale(), p.w(), p.h(), selected, msg, err);
    }

    /** Envoie la carte centrée sur (cx, cz) à l'échelle par défaut, l'État
     *  sous le joueur étant sélectionné. */
    public static void sendMap(ServerPlayer sp, int cx, int cz) {
        // Selection 0 means no state; it is used while the state grid is not loaded.
        int sel = Etats.estCharge() ? Etats.get().idDuChunk(sp.chunkPosition()) : 0;
        sendMap(sp, cx, cz, DEFAULT_SCALE, 0, 0, sel, "", false);
    }

    public static void sendMap(ServerPlayer sp, int cx, int cz, int scale, int w, int h,
                               int selected, String message, boolean isError) {
        // A client without the map channel gets a chat error instead of a payload.
        if (!sp.connection.hasChannel(MapDataPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("La carte des États nécessite le mod Pax Imperia Territoires côté client."));
            return;
        }
        int sc = DEFAULT_SCALE;
        for (int s : SCALES) if (s == scale) sc = s;
        // A width or height of zero or less, as passed by the three-argument overload, means the
        // default 120 by 80 cells. The values are then clamped to 8..240 and 8..160.
        if (w <= 0 || h <= 0) { w = 120; h = 80; }
        w = Math.max(8, Math.min(240, w));
        h = Math.max(8, Math.min(160, h));
        // The centre is clamped to fixed chunk bounds, which are symmetric on x but not on z.
        cx = Math.max(-848, Math.min(848, cx));
        cz = Math.max(-736, Math.min(960, cz));

        NationData d = NationData.get(sp.getServer());
        Nation mine = d.ofPlayer(sp.getUUID());

        // Table d'indirection identifiant -> index client.
        Map<UUID, Integer> index = new HashMap<>();
        List<MapDataPayload.NationEntry> entries = new ArrayList<>();
        // The player's own nation always takes index 1, and 0 means unowned. stateEntry relies on
        // this: it treats ownerIdx 1 as "owned by me".
        if (mine != null) {
            index.put(mine.id, 1);
            entries.add(entry(d, mine, mine));
        }

        // Row-major grid: cell (row, col) holds the state id at row * w + col, and 0 means no
        // state.
        int[] cells = new int[w * h];
        // Insertion order is kept, so states are listed in scan order without duplicates.
        LinkedHashSet<Integer> visible = new LinkedHashSet<>();
        if (Etats.estCharge()) {
            Etats g = Etats.get();
            // x0 and z0 are the chunk coordinates of the grid's top-left corner, and each cell
            // samples the chunk at its middle. For example, cx = 0, w = 120 and sc = 4 give x0 =
            // -240, so column 0 samples chunk -238.
            int x0 = cx - w * sc / 2;
            int z0 = cz - h * sc / 2;
            for (int row = 0; row < h; row++)
                for (int col = 0; col < w; col++) {
                    int id = g.idDuChunk(x0 + col * sc + sc / 2, z0 + row * sc + sc / 2);
                    cells[row * w + col] = id;
                    if (id != 0) visible.add(id);
                }
            // The selected state is listed even when it is off-screen, so the client can still
            // show its details.
            if (selected != 0) visible.add(selected);
        }
        long now = System.currentTimeMillis();
        // Points are brought up to the same timestamp that the claim checks in stateEntry use.
        if (mine != null) mine.updatePp(now);

        List<MapDataPayload.StateEntry> states = new ArrayList<>();
        for (int id : visible) {
            // visible stays empty when the grid is not loaded, so this lookup only runs on loaded
            // data.
            Etat e = Etats.get().parId(id);
            if (e == null) continue;
            Nation owner = d.ownerOfState(id);
            int ownerIdx = 0;
            if (owner != null) {
                Integer idx = index.get(owner.id);
                // Foreign owners get indices 2, 3 and so on, in order of first appearance. Because
                // the entry is added first, the list size is its 1-based position.
                if (idx == null) {
                    entries.add(entry(d, mine, owner));
                    idx = entries.size();
                    index.put(owner.id, idx);
                }
                ownerIdx = idx;
            }
            states.add(stateEntry(d, mine, e, ownerIdx, now));
        }

        boolean hasCap = mine != null && mine.hasCapital;
        // Every nation-related field is zero, false or none when the player has no nation.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, new MapDataPayload(
                cx, cz, sc, w, h, cells, states, entries,
                mine == null ? 0 : 1,
                mine == null ? 0 : mine.states.size(),
                mine == null ? 0 : d.maxStates(mine),
                mine == null ? 0 : NationData.foreignStates(mine),
                mine == null ? 0 : (int) Math.floor(mine.pp),
                mine == null ? 0.0 : mine.ppRate(),
                mine != null && NationCommands.canEditClaims(mine, sp.getUUID()),
                hasCap ? mine.capitalState : 0,
                selected, message, isError));
    }

    private static MapDataPayload.StateEntry stateEntry(NationData d, Nation mine, Etat e,
                                                        int ownerIdx, long now) {
        fr.beltavan.territoires.country.CountryDef origin =
                e.paysMod() == null ? null
                        : fr.beltavan.territoires.country.CountryRegistry.get(e.paysMod());
        String originName = origin != null ? origin.name() : e.paysReel();
        // The flag key joins the country id and its default regime id. Without a listed country,
        // the flag is empty and a fixed fallback colour is used.
        String originFlag = origin != null ? origin.id() + "_" + origin.defaultRegime().id : "";
        int originColor = origin != null ? origin.regime(origin.defaultRegime()).color() : 0x6A6A60;

        // Bit flags: 1 coastal, 2 mountain, 4 capital of its origin country, 8 capital of the
        // player's nation, 16 one of that nation's origin states. For example, a coastal state
        // that is the player's capital gives 1 | 8 = 9.
        int flags = (e.cotiere() ? 1 : 0) | (e.montagne() ? 2 : 0);
        if (origin != null && fr.beltavan.territoires.nation.NationData.countryCapitalState(origin) == e.id()) flags |= 4;
        if (mine != null && mine.capitalState == e.id()) flags |= 8;
        if (mine != null && fr.beltavan.territoires.nation.NationData.isOrigin(mine, e)) flags |= 16;

        // Defaults for a player without a nation: no cost (-1), no discount and the NO_GRID result
        // code.
        int cost = -1, discount = 0;
        int code = ClaimResult.NO_GRID.ordinal();
        if (mine != null) {
            // Owned states are checked for abandoning and get no cost or discount. Other states
            // are checked for claiming, and a positive cost is rounded to the nearest whole
            // number.
            if (ownerIdx == 1) {
                code = d.checkUnclaim(mine, e.id()).ordinal();
            } else {
                NationData.Claim c = d.checkClaim(mine, e.id(), now);
                code = c.result().ordinal();
                if (c.cost() > 0) cost = (int) Math.round(c.cost());
                discount = fr.beltavan.territoires.nation.NationData.discount(mine, e);
            }
        }
        return new MapDataPayload.StateEntry(e.id(), e.nom(), originName == null ? "" : originName,
                originFlag, originColor, ownerIdx, e.nbChunks(), e.terrain(),
                String.join(", ", e.ressources()), flags, cost, discount, code,
                e.capitaleX(), e.capitaleZ());
    }

    /**
     * The relation label is computed relative to the requesting player's nation, which can be null
     * when a foreign owner is listed for a player without a nation.
     */
    private static MapDataPayload.NationEntry entry(NationData d, Nation mine, Nation n) {
        return new MapDataPayload.NationEntry(n.officialName(), n.shortName(), n.regime.label,
                n.color(), n.flagKey(), n.states.size(),
                fr.beltavan.territoires.event.TerritoryTracker.relationLabel(d, mine, n));
    }
}
