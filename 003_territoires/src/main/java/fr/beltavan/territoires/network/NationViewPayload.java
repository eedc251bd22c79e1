/*
 * Carries a whole nation panel as one network payload: scalar fields plus nested records for
 * members, focus tree, diplomacy, research, commerce, parliament, decisions and economy. The
 * private static write method serialises every field into a FriendlyByteBuf in one fixed order.
 * The private static read method consumes the same bytes in that order and rebuilds the record;
 * CODEC wires the two together and TYPE identifies the payload. Nothing on the wire names a field,
 * so the layout is purely positional: each write call needs a read call of the same kind at the
 * same position. Adding, removing or reordering a field therefore means changing the record, write
 * and read together.
 */
package fr.beltavan.territoires.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Écran de pays en jeu : le serveur envoie l'état complet du panneau, l'onglet
 * affiché étant donné par {@link #tab}.
 */
public record NationViewPayload(
        int tab, boolean open, boolean hasNation,
        List<CountryChoice> choices,
        List<InviteEntry> invites,
        String officialName, String countryName, String regime,
        int color, String flag, int myRank, String leaderName,
        String capitalText, int claims, int cap,
        double pp, double ppRate, int ppMax,
        List<MemberEntry> members,
        List<IdeaEntry> ideas,
        String currentFocus, long focusStart, long focusEnd, long serverNow,
        List<FocusNode> focus,
        List<DiploEntry> diplomacy, int allianceCost, int pactCost,
        ResearchView research,
        CommerceView commerce,
        int foreignStates,
        ParliamentView parliament,
        List<DecisionEntry> decisions,
        String ppDetail,
        double treasury, double moneyRate, String moneyDetail, boolean hasBank,
        EconomyView economy,
        String message, boolean messageIsError
) implements CustomPacketPayload {

    /**
     * Each choice goes on the wire as one nested element. regimeNames and regimeColors are encoded
     * as two separate counted lists, so the format does not force them to have the same length.
     */
    public record CountryChoice(String id, String name, int color, String flag, boolean taken,
                                String capital, List<String> regimeNames, List<Integer> regimeColors,
                                int defaultRegime, int players, String leader, String regimeLabel,
                                String nationName, String nationFlag, int nationColor) {}

    /**
     * Invites are written as four fields in declaration order. The color uses a fixed four-byte
     * int, like every color in this payload.
     */
    public record InviteEntry(String countryId, String name, int color, String flag) {}

    /**
     * The uuid is carried as plain text through writeUtf rather than as a UUID type, so any string
     * is accepted when encoding and decoding.
     */
    public record MemberEntry(String uuid, String name, int rank, boolean online) {}

    /**
     * Each idea is two strings, written and read in this order.
     */
    public record IdeaEntry(String name, String text) {}

    /**
     * On the wire, x, y, cost, state and votes are VarInts. Each of the four string lists is
     * prefixed by its own count, so an empty list costs one byte.
     */
    public record FocusNode(String id, String name, String description, String branch,
                            int x, int y, int cost, String duration,
                            int state,
                            List<String> effects, List<String> requires, List<String> requiresAny,
                            List<String> exclusive,
                            String detail,
                            int votes, boolean myVote) {}

    /**
     * Fields are encoded in declaration order. warStartsIn is the only long, and cessions is a
     * counted string list that is parsed only on demand by cessionRows.
     */
    public record DiploEntry(String uuid, String name, int color, String flag, String regime,
                             String leader, int members, int claims, int relation,
                             int incoming, int outgoing, boolean embargoOut, boolean embargoIn,
                             long warStartsIn, int warCost, List<String> cessions) {
        /** Découpe chaque cession en au plus 4 champs séparés par « | ». */
        public List<String[]> cessionRows() {
            // Builds a fresh list on every call, with one array per cession in list order.
            List<String[]> out = new ArrayList<>();
            // The limit of 4 keeps any further separators inside the last field and also keeps
            // trailing empty fields. For example, "a|b|c|d|e" gives [a, b, c, d|e], "a||" gives
            // [a, "", ""], and a string with no separator gives a one-element array. Callers must
            // therefore check the array length before indexing.
            for (String s : cessions) out.add(s.split("\\|", 4));
            return out;
        }
    }

    /** Ligne de technologie. */
    public record Line(String id, String name) {}

    /** Une technologie, prête à dessiner. */
    public record TechNode(String id, String name, String description, String line,
                           int gen, int cost, int baseCost, int state, int progressPct,
                           boolean early, boolean known, boolean ally,
                           int bonus, String remaining,
                           List<String> effects, List<String> requires,
                           int votes, boolean myVote) {}

    /** État complet de l'arbre de recherche. */
    public record ResearchView(int slots, double seasonDay, int pointsPerDay,
                               int calculators, int genDay2, int genDay3, int genDay4,
                               List<Line> lines, List<TechNode> techs) {
        /**
         * All counters are zero and both lists are empty. write dereferences research without a
         * check, so a payload without research data can carry this value instead of null.
         */
        public static final ResearchView EMPTY =
                new ResearchView(0, 0, 0, 0, 0, 0, 0, List.of(), List.of());
    }

    // --- commerce --------------------------------------------------------

    /** Un entrepôt du pays : type, coordonnées et occupation. */
    public record WarehouseRow(int type, int x, int y, int z, int used) {}

    /** Une ligne de stock. */
    public record StockRow(String item, int count, int exportable, boolean weapon, int allowance) {}

    /** Un contrat, vu du pays. */
    public record ContractRow(String id, String partner, String partnerName, int partnerColor,
                              String partnerFlag, int kind, String sendItem, int sendQty,
                              String recvItem, int recvQty, int days, int deliveries,
                              int status, String next, boolean shortage, String tech) {}

    /** Un envoi (ou une réception) avec un pays partenaire. */
    public record ShipmentRow(boolean incoming, String partnerName, String partnerFlag,
                              int partnerColor, String label, String item, int count,
                              int kinds, String mode, String eta, boolean waiting) {}

    /**
     * Holds a partner id as text and a counted list of item strings.
     */
    public record PartnerStock(String uuid, List<String> items) {}

    /** Une licence : technologie, génération, et si elle est autorisée. */
    public record TechOption(String id, String name, int gen, boolean allowed) {}

    /** Commerce : entrepôts, stocks, contrats, envois et offres du marché. */
    public record CommerceView(List<WarehouseRow> warehouses,
                               List<StockRow> stock,
                               List<ContractRow> contracts,
                               List<ShipmentRow> shipments,
                               List<PartnerStock> partners,
                               List<TechOption> licences,
                               List<String> regions,
                               int maxContracts, int regularCount, int maxQty, int quotaPct,
                               boolean canTrade, double periodHours,
                               int whCount, int whMax,
                               List<OfferRow> offers, int offersMax, int offerDays) {
        /**
         * Only one default differs from zero: periodHours is 24. canTrade is false, and every
         * count and list is empty.
         */
        public static final CommerceView EMPTY = new CommerceView(List.of(), List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, false, 24, 0, 0, List.of(), 0, 0);
    }

    /** Une offre du marché. */
    public record OfferRow(String id, boolean mine, boolean buy, String nationName,
                           String flag, int color, String item, int qty, int price,
                           int deliveries, String expires, boolean embargo) {}

    /**
     * The last four components (electionWait, dissolveWait, dissolveCost, ppBonus) are written
     * after the vote lists. read takes them inline in the constructor call, so they depend on that
     * same order.
     */
    public record ParliamentView(boolean exists, boolean active, boolean governs,
                                 boolean dissolved, int seatCount, int electedSeats,
                                 List<Seat> seats, long electionStart, long electionEnd,
                                 List<Candidate> candidates, boolean amDeputy,
                                 List<VoteLine> focusVotes, List<VoteLine> researchVotes,
                                 long electionWait, long dissolveWait, int dissolveCost,
                                 double ppBonus) {
        /**
         * Every flag is false, every count and time is zero, and every list is empty. The explicit
         * type arguments on List.of only fix the element types.
         */
        public static final ParliamentView EMPTY = new ParliamentView(false, false, false, false,
                0, 0, List.<Seat>of(), 0L, 0L, List.<Candidate>of(), false, List.<VoteLine>of(),
                List.<VoteLine>of(), 0L, 0L, 0, 0D);
    }

    /**
     * kind is a VarInt, and this class does not interpret its values.
     */
    public record Seat(String name, int kind, boolean online) {}

    /**
     * The candidate uuid is carried as text, like MemberEntry.
     */
    public record Candidate(String uuid, String name, int votes, boolean mine) {}

    /**
     * Serves both focusVotes and researchVotes, through the shared writeVote and readVote helpers.
     */
    public record VoteLine(String id, String name, int votes, boolean leader, boolean mine) {}

    /**
     * Requirement rows travel nested inside each DecisionEntry. owned, needed, total and percent
     * are VarInts, and color is a fixed int.
     */
    public record ReqLine(String country, String flag, int color,
                          int owned, int needed, int total, int percent) {}

    /** État économique de la nation. */
    public record EconomyView(double account, int mySalary, long nextPayIn,
                              int minWage, int incomeTax, long decreeReadyIn,
                              int payroll, int salChief, int salMinister, int salDeputy,
                              int minWageMax, int taxMax, int decreeCost,
                              int aid,
                              int fiscal,
                              long fleetReadyIn,
                              long fleetActiveFor,
                              boolean fleetCargoGiven,
                              int fleetCostPp, int fleetCostPax,
                              int fleetBonusPct) {
        /**
         * Every value is zero or false except fiscal, which is 1.
         */
        public static final EconomyView EMPTY =
                new EconomyView(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, false, 0, 0, 0);

        /**
         * Writes the 21 components in declaration order with fixed widths: one double, four longs,
         * one boolean and fifteen VarInts. read must take them back in exactly this sequence and
         * with exactly these widths.
         */
        void write(FriendlyByteBuf b) {
            b.writeDouble(account);
            b.writeVarInt(mySalary);
            b.writeLong(nextPayIn);
            b.writeVarInt(minWage);
            b.writeVarInt(incomeTax);
            b.writeLong(decreeReadyIn);
            b.writeVarInt(payroll);
            b.writeVarInt(salChief);
            b.writeVarInt(salMinister);
            b.writeVarInt(salDeputy);
            b.writeVarInt(minWageMax);
            b.writeVarInt(taxMax);
            b.writeVarInt(decreeCost);
            b.writeVarInt(aid);
            b.writeVarInt(fiscal);
            b.writeLong(fleetReadyIn);
            b.writeLong(fleetActiveFor);
            b.writeBoolean(fleetCargoGiven);
            b.writeVarInt(fleetCostPp);
            b.writeVarInt(fleetCostPax);
            b.writeVarInt(fleetBonusPct);
        }

        /**
         * Java evaluates constructor arguments left to right, so each read call fills the
         * component at the position where write emitted it. Inserting a component therefore means
         * inserting a write and a read at the matching place.
         */
        static EconomyView read(FriendlyByteBuf b) {
            return new EconomyView(b.readDouble(), b.readVarInt(), b.readLong(), b.readVarInt(), b.readVarInt(),
                    b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readLong(), b.readLong(),
                    b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readVarInt());
        }
    }

    /**
     * Each decision nests a counted list of ReqLine rows, followed by a counted list of effect
     * strings.
     */
    public record DecisionEntry(String id, String name, String description,
                                int cost, int state,
                                String reason,
                                String focus,
                                List<ReqLine> requirements,
                                List<String> effects,
                                String flag, int color) {}

    /**
     * Ten tab indices, 0 to 9. The tab field is a VarInt, so any of them takes one byte.
     */
    public static final int TAB_NATION = 0;
    public static final int TAB_FOCUS = 1;
    public static final int TAB_DIPLO = 2;
    public static final int TAB_RESEARCH = 3;
    public static final int TAB_COMMERCE = 4;
    public static final int TAB_ARMS = 5;
    public static final int TAB_PARLIAMENT = 6;
    public static final int TAB_DECISIONS = 7;
    public static final int TAB_GUIDE = 8;
    public static final int TAB_MARKET = 9;

    /**
     * The payload id is built from namespace "paxterritoires" and path "nation_view". The
     * receiving side must register the same id with CODEC to decode it.
     */
    public static final Type<NationViewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("paxterritoires", "nation_view"));

    /**
     * Binds the private write and read methods into the codec that encodes and decodes this
     * payload.
     */
    public static final StreamCodec<FriendlyByteBuf, NationViewPayload> CODEC =
            StreamCodec.of(NationViewPayload::write, NationViewPayload::read);

    /**
     * Writes a VarInt count followed by each string. A null list or a null element cannot be
     * encoded.
     */
    private static void writeStrings(FriendlyByteBuf b, List<String> l) {
        b.writeCollection(l, (buf, s) -> buf.writeUtf(s));
    }

    /**
     * Mirrors writeStrings: reads the count, then that many strings, each subject to readUtf's
     * default maximum length.
     */
    private static List<String> readStrings(FriendlyByteBuf b) {
        return b.readList(FriendlyByteBuf::readUtf);
    }

    /**
     * Emits sections in this order: tab and flags, choices and invites, nation header, members and
     * ideas, focus, diplomacy, research, commerce, foreign state count, parliament, decisions,
     * money, economy, then the message. Every nested view and list must be non-null, because each
     * is dereferenced or iterated without a check.
     */
    private static void write(FriendlyByteBuf b, NationViewPayload p) {
        // The tab index leads the packet. Any value from TAB_NATION to TAB_MARKET fits in one
        // VarInt byte.
        b.writeVarInt(p.tab);
        b.writeBoolean(p.open);
        b.writeBoolean(p.hasNation);

        // Each choice is written as fifteen fields. Strings go through writeUtf, so a null string
        // fails, and text longer than the default length limit throws while encoding.
        b.writeCollection(p.choices, (bb, c) -> {
            bb.writeUtf(c.id);
            bb.writeUtf(c.name);
            bb.writeInt(c.color);
            bb.writeUtf(c.flag);
            bb.writeBoolean(c.taken);
            bb.writeUtf(c.capital);
            writeStrings(bb, c.regimeNames);
            // Each Integer is unboxed for writeInt, so a null element in regimeColors would throw
            // here.
            bb.writeCollection(c.regimeColors, (buf, n) -> buf.writeInt(n));
            bb.writeVarInt(c.defaultRegime);
            bb.writeVarInt(c.players);
            bb.writeUtf(c.leader);
            bb.writeUtf(c.regimeLabel);
            bb.writeUtf(c.nationName);
            bb.writeUtf(c.nationFlag);
            bb.writeInt(c.nationColor);
        });
        // Invites follow the choices immediately. An empty list encodes as a single zero count.
        b.writeCollection(p.invites, (bb, c) -> {
            bb.writeUtf(c.countryId);
            bb.writeUtf(c.name);
            bb.writeInt(c.color);
            bb.writeUtf(c.flag);
        });

        // hasNation is not consulted here, so every header field is written whatever its value.
        // These strings must be non-null even when hasNation is false.
        b.writeUtf(p.officialName);
        b.writeUtf(p.countryName);
        b.writeUtf(p.regime);
        // Colors use writeInt, a fixed four bytes. As VarInts, negative values such as colors with
        // the high bit set would take five bytes.
        b.writeInt(p.color);
        b.writeUtf(p.flag);
        b.writeVarInt(p.myRank);
        b.writeUtf(p.leaderName);
        b.writeUtf(p.capitalText);
        b.writeVarInt(p.claims);
        b.writeVarInt(p.cap);
        // pp and ppRate are full doubles, while ppMax is a VarInt. read restores them with the
        // same widths in the same order.
        b.writeDouble(p.pp);
        b.writeDouble(p.ppRate);
        b.writeVarInt(p.ppMax);

        // Members and then ideas are written as two consecutive counted lists.
        b.writeCollection(p.members, (bb, m) -> {
            bb.writeUtf(m.uuid);
            bb.writeUtf(m.name);
            bb.writeVarInt(m.rank);
            bb.writeBoolean(m.online);
        });
        b.writeCollection(p.ideas, (bb, i) -> {
            bb.writeUtf(i.name);
            bb.writeUtf(i.text);
        });

        // The current focus id comes before its timestamps and before the focus tree itself.
        b.writeUtf(p.currentFocus);
        // focusStart, focusEnd and serverNow are 8-byte longs. Sending serverNow with the other
        // two gives the receiver a reference time on the same clock as the start and end values.
        b.writeLong(p.focusStart);
        b.writeLong(p.focusEnd);
        b.writeLong(p.serverNow);
        // Each node writes sixteen fields, and its four string lists each go through writeStrings
        // with their own count.
        b.writeCollection(p.focus, (bb, f) -> {
            bb.writeUtf(f.id);
            bb.writeUtf(f.name);
            bb.writeUtf(f.description);
            bb.writeUtf(f.branch);
            bb.writeVarInt(f.x);
            bb.writeVarInt(f.y);
            bb.writeVarInt(f.cost);
            bb.writeUtf(f.duration);
            bb.writeVarInt(f.state);
            writeStrings(bb, f.effects);
            writeStrings(bb, f.requires);
            writeStrings(bb, f.requiresAny);
            writeStrings(bb, f.exclusive);
            bb.writeUtf(f.detail);
            bb.writeVarInt(f.votes);
            bb.writeBoolean(f.myVote);
        });

        // Each entry writes sixteen fields, ending with the cession strings. These are sent raw
        // and split only by cessionRows.
        b.writeCollection(p.diplomacy, (bb, d) -> {
            bb.writeUtf(d.uuid);
            bb.writeUtf(d.name);
            bb.writeInt(d.color);
            bb.writeUtf(d.flag);
            bb.writeUtf(d.regime);
            bb.writeUtf(d.leader);
            bb.writeVarInt(d.members);
            bb.writeVarInt(d.claims);
            // relation, incoming and outgoing are VarInts: any int round-trips, but negative ones
            // cost five bytes.
            bb.writeVarInt(d.relation);
            bb.writeVarInt(d.incoming);
            bb.writeVarInt(d.outgoing);
            bb.writeBoolean(d.embargoOut);
            bb.writeBoolean(d.embargoIn);
            bb.writeLong(d.warStartsIn);
            bb.writeVarInt(d.warCost);
            writeStrings(bb, d.cessions);
        });
        // The two costs follow the diplomacy list, so read takes them only after every entry has
        // been consumed.
        b.writeVarInt(p.allianceCost);
        b.writeVarInt(p.pactCost);

        // Research fields are flattened into the stream here rather than written by a method of
        // ResearchView. read rebuilds the view from the same seven scalars and two lists.
        ResearchView r = p.research;
        b.writeVarInt(r.slots);
        b.writeDouble(r.seasonDay);
        b.writeVarInt(r.pointsPerDay);
        b.writeVarInt(r.calculators);
        b.writeVarInt(r.genDay2);
        b.writeVarInt(r.genDay3);
        b.writeVarInt(r.genDay4);
        // Lines are written before techs, the order read expects.
        b.writeCollection(r.lines, (bb, l) -> {
            bb.writeUtf(l.id);
            bb.writeUtf(l.name);
        });
        // Each tech writes eighteen fields. early, known and ally are three booleans in a row, so
        // swapping two of them would go unnoticed by the stream.
        b.writeCollection(r.techs, (bb, t) -> {
            bb.writeUtf(t.id);
            bb.writeUtf(t.name);
            bb.writeUtf(t.description);
            bb.writeUtf(t.line);
            bb.writeVarInt(t.gen);
            bb.writeVarInt(t.cost);
            bb.writeVarInt(t.baseCost);
            bb.writeVarInt(t.state);
            bb.writeVarInt(t.progressPct);
            bb.writeBoolean(t.early);
            bb.writeBoolean(t.known);
            bb.writeBoolean(t.ally);
            bb.writeVarInt(t.bonus);
            bb.writeUtf(t.remaining);
            writeStrings(bb, t.effects);
            writeStrings(bb, t.requires);
            bb.writeVarInt(t.votes);
            bb.writeBoolean(t.myVote);
        });

        // commerce must be non-null, and CommerceView.EMPTY supplies a value with no rows.
        CommerceView c = p.commerce;
        // struct identique à {@link WarehouseRow}
        b.writeCollection(c.warehouses, (bb, x) -> {
            bb.writeVarInt(x.type);
            bb.writeVarInt(x.x);
            bb.writeVarInt(x.y);
            bb.writeVarInt(x.z);
            bb.writeVarInt(x.used);
        });
        // struct identique à {@link StockRow}
        b.writeCollection(c.stock, (bb, x) -> {
            bb.writeUtf(x.item);
            bb.writeVarInt(x.count);
            bb.writeVarInt(x.exportable);
            bb.writeBoolean(x.weapon);
            bb.writeVarInt(x.allowance);
        });
        // struct identique à {@link ContractRow}
        b.writeCollection(c.contracts, (bb, x) -> {
            bb.writeUtf(x.id);
            bb.writeUtf(x.partner);
            bb.writeUtf(x.partnerName);
            bb.writeInt(x.partnerColor);
            bb.writeUtf(x.partnerFlag);
            bb.writeVarInt(x.kind);
            bb.writeUtf(x.sendItem);
            bb.writeVarInt(x.sendQty);
            bb.writeUtf(x.recvItem);
            bb.writeVarInt(x.recvQty);
            bb.writeVarInt(x.days);
            bb.writeVarInt(x.deliveries);
            bb.writeVarInt(x.status);
            bb.writeUtf(x.next);
            bb.writeBoolean(x.shortage);
            bb.writeUtf(x.tech);
        });
        // struct identique à {@link ShipmentRow}
        b.writeCollection(c.shipments, (bb, x) -> {
            bb.writeBoolean(x.incoming);
            bb.writeUtf(x.partnerName);
            bb.writeUtf(x.partnerFlag);
            bb.writeInt(x.partnerColor);
            bb.writeUtf(x.label);
            bb.writeUtf(x.item);
            bb.writeVarInt(x.count);
            bb.writeVarInt(x.kinds);
            bb.writeUtf(x.mode);
            bb.writeUtf(x.eta);
            bb.writeBoolean(x.waiting);
        });
        // struct identique à {@link PartnerStock}
        b.writeCollection(c.partners, (bb, x) -> {
            bb.writeUtf(x.uuid);
            writeStrings(bb, x.items);
        });
        // struct identique à {@link TechOption}
        b.writeCollection(c.licences, (bb, x) -> {
            bb.writeUtf(x.id);
            bb.writeUtf(x.name);
            bb.writeVarInt(x.gen);
            bb.writeBoolean(x.allowed);
        });
        // The regions follow the six row lists, and then come the scalar limits. In read these
        // scalars are consumed directly as constructor arguments.
        writeStrings(b, c.regions);
        b.writeVarInt(c.maxContracts);
        b.writeVarInt(c.regularCount);
        b.writeVarInt(c.maxQty);
        b.writeVarInt(c.quotaPct);
        b.writeBoolean(c.canTrade);
        // periodHours is the only double in the commerce block.
        b.writeDouble(c.periodHours);
        b.writeVarInt(c.whCount);
        b.writeVarInt(c.whMax);
        // Offers are written after whCount and whMax, in the middle of the scalars. The
        // CommerceView constructor takes them at the same position.
        b.writeCollection(c.offers, (bb, x) -> {
            bb.writeUtf(x.id);
            bb.writeBoolean(x.mine);
            bb.writeBoolean(x.buy);
            bb.writeUtf(x.nationName);
            bb.writeUtf(x.flag);
            bb.writeInt(x.color);
            bb.writeUtf(x.item);
            bb.writeVarInt(x.qty);
            bb.writeVarInt(x.price);
            bb.writeVarInt(x.deliveries);
            bb.writeUtf(x.expires);
            bb.writeBoolean(x.embargo);
        });
        // offersMax and offerDays close the commerce block.
        b.writeVarInt(c.offersMax);
        b.writeVarInt(c.offerDays);

        // Sits between commerce and parliament, and read consumes it at the same point.
        b.writeVarInt(p.foreignStates);

        // parliament must be non-null. ParliamentView.EMPTY has every flag false and every list
        // empty.
        ParliamentView pv = p.parliament;
        b.writeBoolean(pv.exists);
        b.writeBoolean(pv.active);
        b.writeBoolean(pv.governs);
        b.writeBoolean(pv.dissolved);
        b.writeVarInt(pv.seatCount);
        b.writeVarInt(pv.electedSeats);
        // identique à {@link Seat}
        b.writeCollection(pv.seats, (bb, x) -> {
            bb.writeUtf(x.name);
            bb.writeVarInt(x.kind);
            bb.writeBoolean(x.online);
        });
        b.writeLong(pv.electionStart);
        b.writeLong(pv.electionEnd);
        // struct identique à {@link Candidate}
        b.writeCollection(pv.candidates, (bb, x) -> {
            bb.writeUtf(x.uuid);
            bb.writeUtf(x.name);
            bb.writeVarInt(x.votes);
            bb.writeBoolean(x.mine);
        });
        b.writeBoolean(pv.amDeputy);
        // struct identique à {@link VoteLine}
        b.writeCollection(pv.focusVotes, NationViewPayload::writeVote);
        b.writeCollection(pv.researchVotes, NationViewPayload::writeVote);
        // These four trailing fields are read inline in the ParliamentView constructor call, in
        // this exact order.
        b.writeLong(pv.electionWait);
        b.writeLong(pv.dissolveWait);
        b.writeVarInt(pv.dissolveCost);
        b.writeDouble(pv.ppBonus);

        // struct identique à {@link DecisionEntry}
        b.writeCollection(p.decisions, (bb, x) -> {
            bb.writeUtf(x.id);
            bb.writeUtf(x.name);
            bb.writeUtf(x.description);
            bb.writeVarInt(x.cost);
            bb.writeVarInt(x.state);
            bb.writeUtf(x.reason);
            bb.writeUtf(x.focus);
            // struct identique à {@link ReqLine}
            bb.writeCollection(x.requirements, (buf, rq) -> {
                buf.writeUtf(rq.country);
                buf.writeUtf(rq.flag);
                buf.writeInt(rq.color);
                buf.writeVarInt(rq.owned);
                buf.writeVarInt(rq.needed);
                buf.writeVarInt(rq.total);
                buf.writeVarInt(rq.percent);
            });
            writeStrings(bb, x.effects);
            bb.writeUtf(x.flag);
            bb.writeInt(x.color);
        });

        // ppDetail sits after the decisions rather than beside pp and ppRate, so read takes it at
        // this point too.
        b.writeUtf(p.ppDetail);

        // The money fields come right before the economy view; hasBank is a plain boolean.
        b.writeDouble(p.treasury);
        b.writeDouble(p.moneyRate);
        b.writeUtf(p.moneyDetail);
        b.writeBoolean(p.hasBank);
        // EconomyView encodes itself. economy must be non-null, and EconomyView.EMPTY is available
        // for that.
        p.economy.write(b);

        // The message closes the packet and, like every string here, must be non-null.
        b.writeUtf(p.message);
        b.writeBoolean(p.messageIsError);
    }

    /** struct identique à {@link VoteLine} */
    private static void writeVote(FriendlyByteBuf bb, VoteLine x) {
        // Writes five fields in this order, which readVote mirrors.
        bb.writeUtf(x.id);
        bb.writeUtf(x.name);
        bb.writeVarInt(x.votes);
        bb.writeBoolean(x.leader);
        bb.writeBoolean(x.mine);
    }

    /** struct identique à {@link VoteLine} */
    private static VoteLine readVote(FriendlyByteBuf bb) {
        // Arguments are evaluated left to right, so the two booleans come back as leader then
        // mine, as they were written.
        return new VoteLine(bb.readUtf(), bb.readUtf(), bb.readVarInt(),
                bb.readBoolean(), bb.readBoolean());
    }

    /**
     * Reverses write step by step. Most fields go into locals so the read order stays explicit,
     * and the canonical constructor is called once at the end. Any mismatch in order or width
     * shifts every later field and corrupts or aborts the rest of the decode.
     */
    private static NationViewPayload read(FriendlyByteBuf b) {
        // The tab index is taken as sent, with no check against the TAB_ constants.
        int tab = b.readVarInt();
        boolean open = b.readBoolean();
        boolean hasNation = b.readBoolean();

        // identique à {@link CountryChoice}
        List<CountryChoice> choices = b.readList(bb ->
                new CountryChoice(bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(),
                        bb.readBoolean(), bb.readUtf(),
                        readStrings(bb),
                        bb.readList(buf -> buf.readInt()),
                        bb.readVarInt(), bb.readVarInt(), bb.readUtf(), bb.readUtf(),
                        bb.readUtf(), bb.readUtf(), bb.readInt()));
        // struct identique à {@link InviteEntry}
        List<InviteEntry> invites = b.readList(bb ->
                new InviteEntry(bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf()));

        // Header fields are read in the order and widths they were written: strings, then color as
        // a fixed int, then rank and claim counts as VarInts.
        String officialName = b.readUtf();
        String countryName = b.readUtf();
        String regime = b.readUtf();
        int color = b.readInt();
        String flag = b.readUtf();
        int myRank = b.readVarInt();
        String leaderName = b.readUtf();
        String capitalText = b.readUtf();
        int claims = b.readVarInt();
        int cap = b.readVarInt();
        // pp and ppRate are read as doubles and ppMax as a VarInt, matching write.
        double pp = b.readDouble();
        double ppRate = b.readDouble();
        int ppMax = b.readVarInt();

        // struct identique à {@link MemberEntry}
        List<MemberEntry> members = b.readList(bb ->
                new MemberEntry(bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        // identique à {@link IdeaEntry}
        List<IdeaEntry> ideas = b.readList(bb ->
                new IdeaEntry(bb.readUtf(), bb.readUtf()));
        // The focus id and its three longs come before the focus list, as in write.
        String currentFocus = b.readUtf();
        long focusStart = b.readLong();
        long focusEnd = b.readLong();
        long serverNow = b.readLong();
        // format identique à {@link FocusNode}
        List<FocusNode> focus = b.readList(bb ->
                new FocusNode(bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readUtf(),
                        bb.readVarInt(), bb.readVarInt(), bb.readVarInt(), bb.readUtf(),
                        bb.readVarInt(),
                        readStrings(bb), readStrings(bb), readStrings(bb), readStrings(bb),
                        bb.readUtf(), bb.readVarInt(), bb.readBoolean()));

        // identique à {@link DiploEntry}
        List<DiploEntry> diplomacy = b.readList(bb ->
                new DiploEntry(bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(),
                        bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readVarInt(),
                        bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                        bb.readBoolean(), bb.readBoolean(), bb.readLong(),
                        bb.readVarInt(), readStrings(bb)));
        // Read only after the whole diplomacy list, mirroring their position in write.
        int allianceCost = b.readVarInt();
        int pactCost = b.readVarInt();

        // struct identique à {@link ResearchView}
        int slots = b.readVarInt();
        // seasonDay is the only double among the research scalars.
        double seasonDay = b.readDouble();
        int pointsPerDay = b.readVarInt();
        int calculators = b.readVarInt();
        int genDay2 = b.readVarInt();
        int genDay3 = b.readVarInt();
        int genDay4 = b.readVarInt();
        // Lines are read before techs, as in write.
        List<Line> lines = b.readList(bb -> new Line(bb.readUtf(), bb.readUtf()));
        // Argument order here must follow the TechNode component order. The three consecutive
        // booleans map to early, known and ally.
        List<TechNode> techs = b.readList(bb -> new TechNode(
                bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readUtf(),
                bb.readVarInt(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                bb.readVarInt(), bb.readBoolean(), bb.readBoolean(), bb.readBoolean(),
                bb.readVarInt(), bb.readUtf(),
                readStrings(bb), readStrings(bb),
                bb.readVarInt(), bb.readBoolean()));
        // Rebuilt from the locals above, so research is never null after decoding.
        ResearchView research = new ResearchView(
                slots, seasonDay, pointsPerDay, calculators, genDay2, genDay3, genDay4,
                lines, techs);

        // struct identique à {@link WarehouseRow}
        List<WarehouseRow> warehouses = b.readList(bb ->
                new WarehouseRow(bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                        bb.readVarInt(), bb.readVarInt()));
        // struct identique à {@link StockRow}
        List<StockRow> stock = b.readList(bb ->
                new StockRow(bb.readUtf(), bb.readVarInt(), bb.readVarInt(),
                        bb.readBoolean(), bb.readVarInt()));
        // struct identique à {@link ContractRow}
        List<ContractRow> contracts = b.readList(bb ->
                new ContractRow(bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readInt(),
                        bb.readUtf(), bb.readVarInt(), bb.readUtf(), bb.readVarInt(),
                        bb.readUtf(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                        bb.readVarInt(), bb.readUtf(), bb.readBoolean(), bb.readUtf()));
        // struct identique à {@link ShipmentRow}
        List<ShipmentRow> shipments = b.readList(bb ->
                new ShipmentRow(bb.readBoolean(), bb.readUtf(), bb.readUtf(), bb.readInt(),
                        bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readVarInt(),
                        bb.readUtf(), bb.readUtf(), bb.readBoolean()));
        // identique à {@link PartnerStock}
        List<PartnerStock> partners = b.readList(bb ->
                new PartnerStock(bb.readUtf(), readStrings(bb)));
        // identique à {@link TechOption}
        List<TechOption> licences = b.readList(bb ->
                new TechOption(bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        // Regions are read before the scalars that the constructor call below consumes.
        List<String> regions = readStrings(b);
        // The remaining commerce scalars and the offer list are read directly as constructor
        // arguments. This stays aligned only because Java evaluates arguments left to right,
        // matching the order write used from maxContracts to offerDays.
        CommerceView commerce = new CommerceView(warehouses, stock, contracts, shipments,
                partners, licences, regions,
                b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                b.readBoolean(), b.readDouble(),
                b.readVarInt(), b.readVarInt(),
                b.readList(bb -> new OfferRow(
                        bb.readUtf(), bb.readBoolean(), bb.readBoolean(),
                        bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(),
                        bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                        bb.readUtf(), bb.readBoolean())),
                b.readVarInt(), b.readVarInt());

        // foreignStates follows commerce and precedes parliament, as in write.
        int foreignStates = b.readVarInt();

        // Lecture miroir de l'écriture ci-dessus.
        boolean exists = b.readBoolean();
        boolean active = b.readBoolean();
        boolean governs = b.readBoolean();
        boolean dissolved = b.readBoolean();
        int seatCount = b.readVarInt();
        int electedSeats = b.readVarInt();
        // Seats come right after the two seat counts.
        List<Seat> seats = b.readList(bb -> new Seat(bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        long electionStart = b.readLong();
        long electionEnd = b.readLong();
        List<Candidate> candidates = b.readList(bb -> new Candidate(
                bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        boolean amDeputy = b.readBoolean();
        // Focus votes are read before research votes, matching the two writeVote calls.
        List<VoteLine> focusVotes = b.readList(bb -> readVote(bb));
        List<VoteLine> researchVotes = b.readList(bb -> readVote(bb));
        // electionWait, dissolveWait, dissolveCost and ppBonus are read inline, in the order write
        // placed them after the vote lists.
        ParliamentView parliament = new ParliamentView(exists, active, governs, dissolved,
                seatCount, electedSeats, seats, electionStart, electionEnd, candidates, amDeputy,
                focusVotes, researchVotes, b.readLong(), b.readLong(), b.readVarInt(),
                b.readDouble());

        // The nested readList for ReqLine runs inside each decision, so its requirement rows are
        // consumed before that decision's effects, flag and color.
        List<DecisionEntry> decisions = b.readList(bb -> new DecisionEntry(
                bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readVarInt(),
                bb.readUtf(), bb.readUtf(),
                bb.readList(rb -> new ReqLine(rb.readUtf(), rb.readUtf(), rb.readInt(),
                        rb.readVarInt(), rb.readVarInt(), rb.readVarInt(), rb.readVarInt())),
                readStrings(bb), bb.readUtf(), bb.readInt()));

        // ppDetail is read here, after decisions, because that is where write placed it.
        String ppDetail = b.readUtf();

        // treasury and moneyRate are doubles, followed by moneyDetail and hasBank.
        double treasury = b.readDouble();
        double moneyRate = b.readDouble();
        String moneyDetail = b.readUtf();
        boolean hasBank = b.readBoolean();
        // EconomyView.read consumes exactly the 21 components that its write produced.
        EconomyView economy = EconomyView.read(b);

        // The message and its error flag are the last bytes read.
        String message = b.readUtf();
        boolean messageIsError = b.readBoolean();

        // The argument order in this call must follow the record header.
        return new NationViewPayload(tab, open, hasNation, choices, invites,
                officialName, countryName, regime, color, flag,
                myRank, leaderName, capitalText, claims, cap, pp, ppRate, ppMax,
                members, ideas, currentFocus, focusStart, focusEnd, serverNow,
                focus, diplomacy, allianceCost, pactCost, research, commerce,
                foreignStates, parliament, decisions, ppDetail,
                treasury, moneyRate, moneyDetail, hasBank,
                economy, message, messageIsError);
    }

    /**
     * Returns the shared TYPE, so the network layer can match this payload with the codec
     * registered under the same id.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
