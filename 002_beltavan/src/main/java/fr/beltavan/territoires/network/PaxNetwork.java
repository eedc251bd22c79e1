/*
 * Registers every payload of the optional channel "39" with its handler, sending client requests
 * to server services and server payloads to client screens and caches. The interactive map has two
 * entry points. One is a client MapRequestPayload, which onMapRequest handles by applying a claim,
 * unclaim or recentring action before calling the full sendMap. The other is the short sendMap
 * overload called on the server. sendMap clamps the requested view, samples state ids over a grid
 * of cells and builds a nation palette in which index 1 is reserved for the player's own nation.
 * It then sends one MapDataPayload with per-state details from stateEntry and entry. No state is
 * kept between calls: each request rebuilds the view from NationData and Etats.
 */
package fr.beltavan.territoires.network;

import fr.beltavan.territoires.anticheat.AntiCheatServer;
import fr.beltavan.territoires.anticheat.ModReportPayload;
import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.client.ClientHandlers;
import fr.beltavan.territoires.client.ClientRatings;
import fr.beltavan.territoires.client.ClientWeather;
import fr.beltavan.territoires.client.EventScreen;
import fr.beltavan.territoires.client.IdentityScreens;
import fr.beltavan.territoires.client.RecipeLocks;
import fr.beltavan.territoires.client.TacticalTerminalFilter;
import fr.beltavan.territoires.client.WeatherScreen;
import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.country.CountryDef;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.evenement.Evenements;
import fr.beltavan.territoires.event.TerritoryTracker;
import fr.beltavan.territoires.identity.IdentityPayloads;
import fr.beltavan.territoires.identity.IdentityService;
import fr.beltavan.territoires.nation.ClaimResult;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.nation.StateClaims;
import fr.beltavan.territoires.rating.Ratings;
import fr.beltavan.territoires.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Channel réseau mod-à-mod « 39 ». {@code optional()} : les clients
 * sans le mod (et le serveur sans le mod) s'ignorent mutuellement, la connexion reste possible.
 *
 * Ce fichier enregistre les demandes client -> serveur et les diffusions serveur -> client,
 * et calcule la carte des États ({@link #onMapRequest}, {@link #sendMap}).
 */
public final class PaxNetwork {
    /**
     * No instances: every member of this class is static.
     */
    private PaxNetwork() {}

    /**
     * Each playToServer handler runs with the payload and its context on the server. Each
     * playToClient handler forwards the payload to a client class, several of them casting it back
     * to its concrete record type.
     */
    public static void register(RegisterPayloadHandlersEvent e) {
        PayloadRegistrar r = e.registrar("39").optional();
        r.playToServer(ModReportPayload.TYPE, ModReportPayload.CODEC, AntiCheatServer::onReport);

        // Identité civile : formulaire de création et carte d'identité à l'écran.
        r.playToServer(IdentityPayloads.Submit.TYPE, IdentityPayloads.Submit.CODEC,
                IdentityService::onSubmit);
        // Open and Show only route to the identity screens; the context argument is not used.
        r.playToClient(IdentityPayloads.Open.TYPE, IdentityPayloads.Open.CODEC, (p, ctx) ->
                IdentityScreens.open(p));
        r.playToClient(IdentityPayloads.Show.TYPE, IdentityPayloads.Show.CODEC, (p, ctx) ->
                IdentityScreens.show(p));

        // Notations : réception côté client.
        r.playToClient(Ratings.Payload.TYPE, Ratings.Payload.CODEC, (p, ctx) ->
                ClientRatings.set(p));

        // Écran d'événement.
        r.playToClient(Evenements.Payload.TYPE, Evenements.Payload.CODEC, (p, ctx) ->
                EventScreen.receive(p));

        // --- navigation ---
        r.playToServer(MapRequestPayload.TYPE, MapRequestPayload.CODEC,
                (m, ctx) -> onMapRequest(m, ctx));
        // Only the key list of LocksPayload reaches RecipeLocks; the rest of the record is not
        // read here.
        r.playToClient(LocksPayload.TYPE, LocksPayload.CODEC,
                (l, ctx) -> RecipeLocks.set(l.keys()));

        // --- carte interactive ---
        r.playToClient(MapDataPayload.TYPE, MapDataPayload.CODEC,
                (m, ctx) -> ClientHandlers.onMapData((MapDataPayload) m));

        // --- réseau national ---
        r.playToServer(NationActionPayload.TYPE, NationActionPayload.CODEC,
                (a, ctx) -> NationViewService.onAction(a, ctx));
        // The view payloads below all go through ClientHandlers, one method per screen type.
        r.playToClient(NationViewPayload.TYPE, NationViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onNationView((NationViewPayload) v));
        r.playToClient(FreightViewPayload.TYPE, FreightViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onFreightView((FreightViewPayload) v));
        r.playToClient(MachineViewPayload.TYPE, MachineViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onMachineView((MachineViewPayload) v));
        r.playToClient(AtmViewPayload.TYPE, AtmViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onAtmView((AtmViewPayload) v));

        // --- système de claim ---
        r.playToClient(ClaimsPayload.TYPE, ClaimsPayload.CODEC,
                (c, ctx) -> ClientHandlers.onClaims((ClaimsPayload) c));

        // --- marché · voiture · garage · livraison · colis ---
        r.playToClient(MarketViewPayload.TYPE, MarketViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onMarketView((MarketViewPayload) v));
        r.playToClient(CarViewPayload.TYPE, CarViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onCarView((CarViewPayload) v));
        r.playToClient(DeliveryViewPayload.TYPE, DeliveryViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onDeliveryView((DeliveryViewPayload) v));
        r.playToClient(GarageViewPayload.TYPE, GarageViewPayload.CODEC,
                (v, ctx) -> ClientHandlers.onGarageView((GarageViewPayload) v));
        r.playToClient(ParcelsPayload.TYPE, ParcelsPayload.CODEC,
                (v, ctx) -> ClientHandlers.onParcels((ParcelsPayload) v));

        // --- terminal tactique & météo ---
        r.playToClient(ShooterPayload.TYPE, ShooterPayload.CODEC,
                (p, ctx) -> TacticalTerminalFilter.shot(p.entityId(), p.ticks()));
        // WeatherPayload goes whole to ClientWeather, while the full bulletin below goes to
        // WeatherScreen.
        r.playToClient(WeatherPayload.TYPE, WeatherPayload.CODEC,
                (p, ctx) -> ClientWeather.set(p));

        // --- centres météo (bulletin) ---
        r.playToClient(WeatherReportPayload.TYPE, WeatherReportPayload.CODEC,
                (p, ctx) -> WeatherScreen.receive(p));
    }

    /** Demande de carte : on applique l'action (claim, recentrage), puis on renvoie la vue calculée côté serveur. */
    private static void onMapRequest(MapRequestPayload p, IPayloadContext ctx) {
        // Only a ServerPlayer can ask for the map; any other context drops the request with no
        // reply.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // The client's centre and selection are the starting values; the switch may overwrite them
        // before the view is rebuilt.
        int cx = p.centerX(), cz = p.centerZ(), selected = p.selected();
        // An empty message with no error is what reaches the client for every action except claim
        // and unclaim.
        String msg = ""; boolean err = false;
        NationData d = NationData.get(sp.getServer());
        Nation mine = d.ofPlayer(sp.getUUID());
        switch (p.action()) {
            case MapRequestPayload.CLAIM -> {
                // act with true claims the selected state and false releases it; the outcome's
                // message and ok flag become the map's status line.
                StateClaims.Outcome r = StateClaims.act(sp, selected, true);
                msg = r.message(); err = !r.ok();
            }
            case MapRequestPayload.UNCLAIM -> {
                StateClaims.Outcome r = StateClaims.act(sp, selected, false);
                msg = r.message(); err = !r.ok();
            }
            case MapRequestPayload.OWN -> {
                // OWN recentres on the player's chunk and selects the state under the player, but
                // only if nothing was selected and the state grid is loaded.
                ChunkPos pos = sp.chunkPosition();
                cx = pos.x; cz = pos.z;
                if (selected == 0 && Etats.estCharge()) selected = Etats.get().idDuChunk(pos);
            }
            case MapRequestPayload.CAPITAL -> {
                // Without a nation or a capital, CAPITAL leaves centre and selection unchanged.
                // capital is a packed chunk position that ChunkPos.getX and getZ split back into
                // coordinates.
                if (mine != null && mine.hasCapital) {
                    cx = ChunkPos.getX(mine.capital);
                    cz = ChunkPos.getZ(mine.capital);
                    selected = mine.capitalState;
                }
            }
            // Any other action code just refreshes the view with the client's own values.
            default -> { }
        }
        // A reply is sent even after a failed claim, so the client can show the error text.
        sendMap(sp, cx, cz, p.scale(), p.w(), p.h(), selected, msg, err);
    }

    /** Ouvre la carte au joueur, centrée sur `(cx, cz)`. */
    public static void sendMap(ServerPlayer sp, int cx, int cz) {
        // Selects the state under the player when the grid is loaded, 0 otherwise. Passing 0 × 0
        // makes the full overload pick the default 120 × 80 size.
        int sel = Etats.estCharge() ? Etats.get().idDuChunk(sp.chunkPosition()) : 0;
        sendMap(sp, cx, cz, DEFAULT_SCALE, 0, 0, sel, "", false);
    }

    /**
     * Calcule la vue de la carte et l'envoie au client. {@code scale} doit être un niveau de
     * {@link #SCALES} (sinon l'échelle par défaut) ; une taille ≤ 0 donne une vue de 120 × 80 cellules.
     */
    public static void sendMap(ServerPlayer sp, int cx, int cz, int scale, int w, int h,
                                int selected, String message, boolean isError) {
        // A client without this payload's channel gets a chat error instead of a packet it could
        // not decode.
        if (!sp.connection.hasChannel(MapDataPayload.TYPE)) {
            sp.sendSystemMessage(Msg.error("La carte des États nécessite le mod Pax Imperia Territoires côté client."));
            return;
        }
        int sc = DEFAULT_SCALE;
        // A scale outside SCALES keeps the default. For example, 3 gives sc = 4, while 16 gives sc
        // = 16.
        for (int s : SCALES) if (s == scale) sc = s;
        // First a missing size becomes 120 × 80, then width is clamped to 8..240 and height to
        // 8..160. For example, 300 × 5 becomes 240 × 8.
        if (w <= 0 || h <= 0) { w = 120; h = 80; }
        w = Math.max(8, Math.min(240, w));
        h = Math.max(8, Math.min(160, h));
        // The centre is clamped into the state grid's chunk box, but the view around it can still
        // extend past the edges, where cells read as 0.
        cx = Math.max(Etats.CHUNK_X0, Math.min(Etats.CHUNK_X0 + Etats.LARGEUR, cx));
        cz = Math.max(Etats.CHUNK_Z0, Math.min(Etats.CHUNK_Z0 + Etats.HAUTEUR, cz));

        NationData d = NationData.get(sp.getServer());
        Nation mine = d.ofPlayer(sp.getUUID());
        Map<UUID, Integer> index = new HashMap<>();
        // The palette is keyed by owner id, or by an "owner>occupier" string for occupied states.
        // Its values are 1-based positions in entries.
        Map<Object, Integer> occIndex = new HashMap<>();
        List<MapDataPayload.NationEntry> entries = new ArrayList<>();
        // The player's nation is always palette index 1, which stateEntry relies on to recognise
        // the player's own states.
        if (mine != null) { index.put(mine.id, 1); occIndex.put(mine.id, 1); entries.add(entry(d, mine, mine)); }

        // Cells are stored row by row, w per row; id 0 means no state.
        int[] cells = new int[w * h];
        // The insertion-ordered set removes duplicates and keeps the states in first-seen scan
        // order.
        LinkedHashSet<Integer> visible = new LinkedHashSet<>();
        if (Etats.estCharge()) {
            Etats g = Etats.get();
            // x0 and z0 form the top-left chunk, and each cell samples the chunk at its centre.
            // For example, cx = 100, w = 120 and sc = 4 give x0 = -140, and column 0 samples chunk
            // -138.
            int x0 = cx - w * sc / 2, z0 = cz - h * sc / 2;
            for (int row = 0; row < h; row++) for (int col = 0; col < w; col++) {
                int id = g.idDuChunk(x0 + col * sc + sc / 2, z0 + row * sc + sc / 2);
                cells[row * w + col] = id;
                if (id != 0) visible.add(id);
            }
            // The selected state gets an entry even when it lies off-screen, so its details still
            // reach the client.
            if (selected != 0) visible.add(selected);
        }

        // The same timestamp updates the player's points and prices every claim check below.
        long now = System.currentTimeMillis();
        if (mine != null) mine.updatePp(now);
        List<MapDataPayload.StateEntry> states = new ArrayList<>();
        for (int id : visible) {
            // Ids that parId does not resolve are skipped. When the grid is not loaded the set is
            // empty, so this loop never runs.
            Etat e = Etats.get().parId(id); if (e == null) continue;
            Nation owner = d.ownerOfState(id); int ownerIdx = 0;
            if (owner != null) {
                // Occupation de guerre : un État occupé par une autre nation est teinté du
                // mélange des deux couleurs (sauf pour les États du joueur lui-même).
                Nation occ = d.byId(WarHooks.occupier(id));
                // The occupier is ignored when it is the owner itself or when the owner is the
                // player's nation.
                if (occ != null && (occ.id.equals(owner.id)
                        || (mine != null && owner.id.equals(mine.id)))) occ = null;
                // Each owner/occupier pair gets its own palette entry with a blended colour. For
                // example, A occupied by B uses the key "A>B", separate from the plain key A.
                Object key = occ == null ? owner.id : (Object) (owner.id + ">" + occ.id);
                Integer idx = occIndex.get(key);
                if (idx == null) {
                    MapDataPayload.NationEntry en = entry(d, mine, owner);
                    if (occ != null) {
                        en = new MapDataPayload.NationEntry(
                                en.name() + " (occupé par " + occ.shortName() + ")",
                                en.shortName(), en.regime(),
                                WarHooks.occupiedColor(owner.color(), occ.color()),
                                en.flag(), en.states(), en.relation());
                    }
                    // The size right after adding is the new entry's 1-based index.
                    entries.add(en); idx = entries.size(); occIndex.put(key, idx);
                }
                // ownerIdx stays 0 for unowned states.
                ownerIdx = idx;
            }
            states.add(stateEntry(d, mine, e, ownerIdx, now));
        }

        // Without a nation, every nation figure is sent as 0 or false. Points are floored to an
        // int, so 12.9 is sent as 12.
        boolean hasCap = mine != null && mine.hasCapital;
        PacketDistributor.sendToPlayer(sp, new MapDataPayload(cx, cz, sc, w, h, cells, states, entries,
                mine == null ? 0 : 1,
                mine == null ? 0 : mine.states.size(),
                mine == null ? 0 : d.maxStates(mine),
                mine == null ? 0 : NationData.capStates(mine),
                mine == null ? 0 : (int) Math.floor(mine.pp),
                mine == null ? 0.0 : mine.ppRate(),
                mine != null && NationCommands.canEditClaims(mine, sp.getUUID()),
                hasCap ? mine.capitalState : 0, selected, message, isError));
    }

    /**
     * flags bits are 1 for coastal, 2 for mountain, 4 for the capital of the origin country, 8 for
     * the player's capital and 16 for an origin state of the player's nation. A coastal mountain
     * state that is its country's capital gives 1|2|4 = 7.
     */
    private static MapDataPayload.StateEntry stateEntry(NationData d, Nation mine, Etat e, int ownerIdx, long now) {
        // Without a mod country the name falls back to paysReel, with an empty flag key and a
        // fixed grey colour.
        CountryDef origin = e.paysMod() == null ? null : CountryRegistry.get(e.paysMod());
        String originName = origin != null ? origin.name() : e.paysReel();
        String originFlag = origin != null ? origin.id() + "_" + origin.defaultRegime().id : "";
        int originColor = origin != null ? origin.regime(origin.defaultRegime()).color() : 0x6A6A60;
        int flags = (e.cotiere() ? 1 : 0) | (e.montagne() ? 2 : 0);
        if (origin != null && NationData.countryCapitalState(origin) == e.id()) flags |= 4;
        if (mine != null && mine.capitalState == e.id()) flags |= 8;
        if (mine != null && NationData.isOrigin(mine, e)) flags |= 16;
        // cost -1 means no price. The NO_GRID code is what a player without a nation receives.
        int cost = -1, discount = 0; int code = ClaimResult.NO_GRID.ordinal();
        if (mine != null) {
            // Index 1 is the player's own state, so only the unclaim check applies. Any other
            // state gets the claim check, its cost rounded to an int when positive, and the
            // discount.
            if (ownerIdx == 1) code = d.checkUnclaim(mine, e.id()).ordinal();
            else { NationData.Claim c = d.checkClaim(mine, e.id(), now);
                code = c.result().ordinal(); if (c.cost() > 0) cost = (int) Math.round(c.cost());
                discount = NationData.discount(mine, e); }
        }
        // Noyau historique : par quelle entrée de coreVia ce pays d'origine est rattaché à la nation.
        String via = "";
        // via is filled only for core states of another country, looked up first by country id and
        // then by the "etat:" plus state name key.
        if (mine != null && (flags & 16) != 0 && !mine.countryId.equals(e.paysMod())) {
            String v = e.paysMod() == null ? null : mine.coreVia.get(e.paysMod());
            if (v == null) v = mine.coreVia.get("etat:" + e.nom());
            if (v != null) via = v;
        }
        // A missing origin name is sent as an empty string.
        return new MapDataPayload.StateEntry(e.id(), e.nom(), originName == null ? "" : originName,
                originFlag, originColor, ownerIdx, e.nbChunks(), e.terrain(),
                String.join(", ", e.ressources()), flags, cost, discount, code,
                e.capitaleX(), e.capitaleZ(), via);
    }

    /**
     * The relation label is computed relative to the requesting player's nation, which may be
     * null.
     */
    private static MapDataPayload.NationEntry entry(NationData d, Nation mine, Nation n) {
        return new MapDataPayload.NationEntry(n.officialName(), n.shortName(), n.regime.label,
                n.color(), n.flagKey(), n.states.size(), TerritoryTracker.relationLabel(d, mine, n));
    }

    /** Échelles offertes par la carte, en chunks par cellule. */
    private static final int[] SCALES = { 1, 2, 4, 8, 16, 32, 64 };
    /** Échelle par défaut. */
    public static final int DEFAULT_SCALE = 4;
}
