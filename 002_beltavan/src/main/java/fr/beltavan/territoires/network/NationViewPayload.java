/*
 * Carries the whole state of the nation screen as one custom network payload: the player's
 * country, focus tree, diplomacy, research, commerce, parliament, decisions, economy and a status
 * message. Nested records group the data by tab. The static write and read pair, wrapped in CODEC,
 * turns a payload into bytes and back by walking every field in one fixed order. DiploExtra and
 * EconomyView encode themselves and are called from the middle of that sequence, so their position
 * must match in both write and read. The EMPTY constants give ready-made section values with empty
 * lists and zero counts, and type() reports TYPE as the payload's channel.
 */
package fr.beltavan.territoires.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Données du dossier pays affichées par l'écran de nation ; {@code tab} désigne l'onglet
 * (constantes TAB_*), {@code hasNation} indique si le joueur a déjà un pays.
 */
public record NationViewPayload(
        int tab,
        boolean open,
        boolean hasNation,
        List<CountryChoice> choices,
        List<InviteEntry> invites,
        String officialName,
        String countryName,
        String regime,
        int color,
        String flag,
        int myRank,
        String leaderName,
        String capitalText,
        int claims,
        int cap,
        double pp,
        double ppRate,
        int ppMax,
        List<MemberEntry> members,
        List<IdeaEntry> ideas,
        String currentFocus,
        long focusStart,
        long focusEnd,
        long serverNow,
        List<FocusNode> focus,
        List<DiploEntry> diplomacy,
        int allianceCost,
        int pactCost,
        ResearchView research,
        CommerceView commerce,
        int foreignStates,
        fr.beltavan.territoires.network.NationViewPayload.ParliamentView parliament,
        List<DecisionEntry> decisions,
        /** Détail du calcul des PP. */
        String ppDetail,
        /** Trésor et flux net d'argent, pour la rubrique Économie. */
        double treasury,
        double moneyRate,
        /** Détail du flux d'argent. */
        String moneyDetail,
        /** Le pays possède une banque. */
        boolean hasBank,
        /** Tableau de bord économie (solde, salaires, taxes, décret). */
        EconomyView economy,
        /** Relations entre autres pays : unions, garanties, marionnettes... */
        List<WorldRelation> world,
        /** Diplomatie étendue : coalitions, courrier, baux, garanties, unions. */
        DiploExtra extra,
        /** TNT autorisée. */
        boolean allowTnt,
        String message,
        boolean messageIsError) implements CustomPacketPayload {

    /**
     * Tab indices carried in tab and sent as a VarInt, so each of the values 0 to 9 takes one
     * byte. The screen that reads tab must use these same numbers, because the codec passes any
     * received value through unchanged.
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

    /** Ligne de la matrice des relations globales. */
    public record WorldRelation(int type, String a, String aFlag, int aColor,
                                String b, String bFlag, int bColor) {
        /**
         * Values for type, sent as a VarInt. They are distinct from the CoalCall kind values 0 to
         * 2, although the two sets live in different fields.
         */
        public static final int UNION = 100;
        public static final int GUARANTEE = 101;
        public static final int PUPPET = 102;
    }

    /** Diplomatie étendue : coalitions, lettres, baux, garanties, unions. */
    public record DiploExtra(List<CoalitionView> coalitions, String myCoalition, boolean founder,
                             List<CoalInvite> invites, List<CoalCall> calls, List<LetterView> letters,
                             int unread, int coalitionCost, int coalitionMax,
                             List<LeaseView> leases, List<fr.beltavan.territoires.network.NationViewPayload.TechOption> leasable,
                             String licenceCycle,
                             List<GuarView> guarantees, List<String> unionProposals,
                             List<String> unionTargets, int guaranteeCost, String self) {
        /**
         * All lists are empty, strings empty, flags false and counts zero. It goes through write
         * like any other value: each empty collection costs a single zero count byte and each
         * empty string a single zero length byte.
         */
        public static final DiploExtra EMPTY = new DiploExtra(List.of(), "", false, List.of(),
                List.of(), List.of(), 0, 0, 0, List.of(), List.of(), "", List.of(), List.of(), List.of(), 0, "");
        /** Garantie entre ces deux pays, ou null si elle n'existe pas. */
        public GuarView guarantee(String guarantor, String protege) {
            // Scans guarantees in order and returns the first entry whose guarantor and protégé
            // ids both match by equals. Direction matters, so guarantee("A", "B") does not find an
            // entry stored as B guaranteeing A. Returns null when the list is empty or nothing
            // matches.
            for (GuarView g : guarantees) {
                if (g.guarantorId().equals(guarantor) && g.protegeId().equals(protege)) return g;
            }
            return null;
        }
        /** L'union from→to a déjà été proposée. */
        public boolean unionProposed(String from, String to) {
            // Proposals are stored as single strings keyed "from|to", so unionProposed("A", "B")
            // looks for the exact entry "A|B" and returns false when only "B|A" is present.
            return unionProposals.contains(from + "|" + to);
        }

        /**
         * Shared encoder for CoalMember, used for both the members and the invited lists of a
         * coalition: id, name, flag, then colour as a fixed four-byte int. The read overload below
         * must consume the same four fields in the same order.
         */
        private static void member(FriendlyByteBuf b, CoalMember m) {
            b.writeUtf(m.id()); b.writeUtf(m.name()); b.writeUtf(m.flag()); b.writeInt(m.color());
        }

        /**
         * Reads one CoalMember. Java evaluates constructor arguments left to right, so the three
         * strings and the int come off the buffer in the order the write overload put them there.
         */
        private static CoalMember member(FriendlyByteBuf b) {
            return new CoalMember(b.readUtf(), b.readUtf(), b.readUtf(), b.readInt());
        }

        /**
         * Writes every component in declaration order, each list as a VarInt count followed by its
         * elements. read must mirror this sequence exactly: the format has no field tags, so any
         * mismatch shifts every later value. The main write calls it between the world relations
         * and allowTnt.
         */
        void write(FriendlyByteBuf b) {
            b.writeCollection(coalitions, (bb, c) -> {
                bb.writeUtf(c.id()); bb.writeUtf(c.name()); bb.writeInt(c.color());
                bb.writeUtf(c.founderId());
                // Members and invited share the member encoder, so each coalition costs four
                // header fields, two counts, and four fields per listed country.
                bb.writeCollection(c.members(), (buf, m) -> member(buf, m));
                bb.writeCollection(c.invited(), (buf, m) -> member(buf, m));
            });
            b.writeUtf(myCoalition);
            b.writeBoolean(founder);
            b.writeCollection(invites, (bb, i) -> {
                bb.writeUtf(i.coalitionId()); bb.writeUtf(i.coalition());
                bb.writeUtf(i.founderId()); bb.writeUtf(i.founderName());
            });
            b.writeCollection(calls, (bb, c) -> {
                bb.writeUtf(c.aggressorId()); bb.writeUtf(c.aggressor());
                // The victim comes before victimId here, the reverse of the aggressor pair. The
                // CoalCall components and the reader use the same order, so the pairing stays
                // consistent across encode and decode.
                bb.writeUtf(c.victim()); bb.writeUtf(c.victimId());
                bb.writeVarInt(c.kind());
            });
            b.writeCollection(letters, (bb, l) -> {
                bb.writeUtf(l.id()); bb.writeUtf(l.fromId()); bb.writeUtf(l.fromName());
                bb.writeUtf(l.toId()); bb.writeUtf(l.toName());
                // The body is capped at 4096 characters on write and on read. FriendlyByteBuf
                // rejects a longer string when encoding, and the reader's limit must equal this
                // one or a body that was accepted here would be refused there.
                bb.writeUtf(l.signer()); bb.writeUtf(l.subject()); bb.writeUtf(l.body(), 4096);
                bb.writeLong(l.at()); bb.writeBoolean(l.unread()); bb.writeBoolean(l.outgoing());
                bb.writeUtf(l.replyTo());
            });
            // unread, coalitionCost and coalitionMax are VarInts, one byte each for values below
            // 128. A negative value would still round-trip, but it takes five bytes.
            b.writeVarInt(unread);
            b.writeVarInt(coalitionCost);
            b.writeVarInt(coalitionMax);
            b.writeCollection(leases, (bb, l) -> {
                bb.writeUtf(l.id()); bb.writeUtf(l.otherId());
                bb.writeUtf(l.tech()); bb.writeUtf(l.techName());
                bb.writeVarLong(l.price()); bb.writeBoolean(l.active());
                // price is a VarLong. nextPayIn is clamped first, so a value such as -3000 goes
                // out as 0 and the reader never receives a negative number for it.
                bb.writeBoolean(l.outgoing()); bb.writeVarLong(Math.max(0L, l.nextPayIn()));
            });
            // leasable reuses the TechOption layout that CommerceView licences also use: id, name,
            // gen as a VarInt, then the allowed flag.
            b.writeCollection(leasable, (bb, t) -> {
                bb.writeUtf(t.id()); bb.writeUtf(t.name());
                bb.writeVarInt(t.gen()); bb.writeBoolean(t.allowed());
            });
            b.writeUtf(licenceCycle);
            b.writeCollection(guarantees, (bb, g) -> {
                bb.writeUtf(g.guarantorId()); bb.writeUtf(g.guarantor());
                bb.writeUtf(g.protegeId()); bb.writeUtf(g.protege());
                bb.writeBoolean(g.union());
            });
            // Proposal keys and union targets are plain string lists, each written as a count
            // followed by one UTF string per entry.
            b.writeCollection(unionProposals, (bb, s) -> bb.writeUtf(s));
            b.writeCollection(unionTargets, (bb, s) -> bb.writeUtf(s));
            b.writeVarInt(guaranteeCost);
            b.writeUtf(self);
        }

        /**
         * Rebuilds the record by reading in exactly the order write used. The nested reads inside
         * constructor calls rely on Java's left-to-right argument evaluation. Reordering arguments
         * or record components without changing write therefore breaks decoding.
         */
        static DiploExtra read(FriendlyByteBuf b) {
            // Each coalition reads id, name, colour and founder id, then its members and invited
            // lists through the member reader.
            List<CoalitionView> co = b.readList(bb -> new CoalitionView(bb.readUtf(), bb.readUtf(),
                    bb.readInt(), bb.readUtf(), bb.readList(x -> member(x)), bb.readList(x -> member(x))));
            String my = b.readUtf();
            boolean founder = b.readBoolean();
            List<CoalInvite> inv = b.readList(bb -> new CoalInvite(bb.readUtf(), bb.readUtf(),
                    bb.readUtf(), bb.readUtf()));
            List<CoalCall> calls = b.readList(bb -> new CoalCall(bb.readUtf(), bb.readUtf(),
                    bb.readUtf(), bb.readUtf(), bb.readVarInt()));
            List<LetterView> letters = b.readList(bb -> new LetterView(bb.readUtf(), bb.readUtf(),
                    bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readUtf(),
                    bb.readUtf(4096), bb.readLong(), bb.readBoolean(), bb.readBoolean(), bb.readUtf()));
            int unread = b.readVarInt();
            int cost = b.readVarInt();
            int max = b.readVarInt();
            List<LeaseView> leases = b.readList(bb -> new LeaseView(bb.readUtf(), bb.readUtf(),
                    bb.readUtf(), bb.readUtf(), bb.readVarLong(), bb.readBoolean(),
                    bb.readBoolean(), bb.readVarLong()));
            // Same wire shape as the licences in CommerceView, so both lists build the same
            // TechOption record.
            List<fr.beltavan.territoires.network.NationViewPayload.TechOption> leasable = b.readList(bb -> new fr.beltavan.territoires.network.NationViewPayload.TechOption(
                    bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
            String cycle = b.readUtf();
            List<GuarView> gs = b.readList(bb -> new GuarView(bb.readUtf(), bb.readUtf(),
                    bb.readUtf(), bb.readUtf(), bb.readBoolean()));
            List<String> props = b.readList(bb -> bb.readUtf());
            List<String> targets = b.readList(bb -> bb.readUtf());
            // guaranteeCost and self are read as the last two arguments instead of into locals.
            // Left-to-right evaluation takes guaranteeCost first, matching its position in write.
            return new DiploExtra(co, my, founder, inv, calls, letters, unread, cost, max,
                    leases, leasable, cycle, gs, props, targets, b.readVarInt(), b.readUtf());
        }
    }

    /** Une garantie existante. */
    public record GuarView(String guarantorId, String guarantor,
                           String protegeId, String protege, boolean union) {}

    /** Une coalition, ses membres et ses invités. */
    public record CoalitionView(String id, String name, int color, String founderId,
                                List<CoalMember> members, List<CoalMember> invited) {}

    /**
     * Country shown inside a coalition. The same four-field record serves both members and pending
     * invitees.
     */
    public record CoalMember(String id, String name, String flag, int color) {}

    /**
     * Pending invitation to a coalition, with the coalition's id and name and its founder's id and
     * name.
     */
    public record CoalInvite(String coalitionId, String coalition,
                             String founderId, String founderName) {}

    /** Appel à entrer en guerre contre un agresseur ; {@code kind} vaut COALITION, GUARANTEE ou UNION. */
    public record CoalCall(String aggressorId, String aggressor, String victim, String victimId, int kind) {
        /**
         * Values for kind, sent as a VarInt, so each takes one byte.
         */
        public static final int COALITION = 0;
        public static final int GUARANTEE = 1;
        public static final int UNION = 2;
    }

    /** Une lettre du courrier diplomatique. */
    public record LetterView(String id, String fromId, String fromName, String toId, String toName,
                             String signer, String subject, String body, long at,
                             boolean unread, boolean outgoing, String replyTo) {}

    /** Un bail de techno. */
    public record LeaseView(String id, String otherId, String tech, String techName,
                            long price, boolean active, boolean outgoing, long nextPayIn) {}

    /** Tableau de bord de l'onglet Économie. */
    public record EconomyView(double account, int mySalary, long nextPayIn,
                              int minWage, int incomeTax, long decreeReadyIn, int payroll,
                              int salChief, int salMinister, int salDeputy, int minWageMax, int taxMax, int decreeCost,
                              int aid, int fiscal, long fleetReadyIn, long fleetActiveFor,
                              boolean fleetCargoGiven, int fleetCostPp, int fleetCostPax, int fleetBonusPct) {
        /**
         * Every value is zero or false except fiscal, which is 1. Like the other EMPTY values, it
         * writes and reads back unchanged.
         */
        public static final EconomyView EMPTY = new EconomyView(0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 1, 0, 0, false, 0, 0, 0);

        /**
         * Writes the 21 components in declaration order. account is a double; nextPayIn,
         * decreeReadyIn, fleetReadyIn and fleetActiveFor are fixed eight-byte longs;
         * fleetCargoGiven is one byte; the rest are VarInts. read must use the same type at each
         * position, since reading a long where a VarInt was written would misalign the rest of the
         * payload.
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
         * Relies on left-to-right argument evaluation to pull the 21 values in component order.
         * Each read's type matches the write call at the same position.
         */
        static EconomyView read(FriendlyByteBuf b) {
            return new EconomyView(b.readDouble(), b.readVarInt(), b.readLong(), b.readVarInt(), b.readVarInt(),
                    b.readLong(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                    b.readLong(), b.readLong(), b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readVarInt());
        }
    }


    /** Exigence d'une décision : part des claims d'un pays à détenir. */
    public record ReqLine(String country, String flag, int color, int owned, int needed, int total, int percent) {}

    /** Décision nationale, avec ses exigences et ses effets. */
    public record DecisionEntry(String id, String name, String description, int cost, int state,
                                String reason, String focus, List<ReqLine> requirements,
                                List<String> effects, String flag, int color) {}

    /** Un siège du parlement : nom, type et si le joueur est connecté. */
    public record Seat(String name, int kind, boolean online) {}

    /** Candidat à l'élection avec ses voix. */
    public record Candidate(String uuid, String name, int votes, boolean mine) {}

    /** Une ligne de vote du parlement : voix, en tête, et si j'ai voté. */
    public record VoteLine(String id, String name, int votes, boolean leader, boolean mine) {}

    /** Vue du parlement : composition, élection, votes. */
    public record ParliamentView(boolean exists, boolean active, boolean governs, boolean dissolved,
                                 int seatCount, int electedSeats, List<Seat> seats,
                                 long electionStart, long electionEnd, List<Candidate> candidates,
                                 boolean amDeputy,
                                 /** Votes du parlement sur les focus et les recherches. */
                                 List<VoteLine> focusVotes, List<VoteLine> researchVotes,
                                 /** Attentes avant élection et dissolution, coût de la dissolution. */
                                 long electionWait, long dissolveWait, int dissolveCost,
                                 /** Bonus de PP apporté par le parlement. */
                                 double ppBonus) {
        /**
         * Parliament section with every flag false, every count and time zero, and every list
         * empty.
         */
        public static final ParliamentView EMPTY =
                new ParliamentView(false, false, false, false, 0, 0, List.of(), 0, 0, List.of(),
                        false, List.of(), List.of(), 0, 0, 0, 0);
    }

    /** Un pays proposé au choix. */
    public record CountryChoice(String id, String name, int color, String flag,
                                boolean taken, String capital,
                                List<String> regimeNames, List<Integer> regimeColors,
                                int defaultRegime, int players,
                                String leader, String regimeLabel,
                                String nationName, String nationFlag, int nationColor,
                                String note, String start) {}

    /**
     * Invitation to join a country, identified by countryId, with its display name, colour and
     * flag.
     */
    public record InviteEntry(String countryId, String name, int color, String flag) {}

    /** Membre du pays et son rang. */
    public record MemberEntry(String uuid, String name, int rank, boolean online) {}

    public record IdeaEntry(String name, String text) {}

    /** Un focus de l'arbre national. */
    public record FocusNode(String id, String name, String description, String branch,
                            int x, int y, int cost, String duration, int state,
                            List<String> effects, List<String> requires, List<String> requiresAny,
                            List<String> exclusive, String detail, int votes, boolean myVote) {}

    /** Un autre pays vu depuis l'onglet diplomatie. */
    public record DiploEntry(String uuid, String name, int color, String flag,
                             String regime, String leader, int members, int claims,
                             int relation, int incoming, int outgoing,
                             boolean embargoOut, boolean embargoIn,
                             long warStartsIn, int warCost,
                             List<String> cessions) {
        /** Les cessions découpées sur « | », quatre champs au plus par ligne. */
        public List<String[]> cessionRows() {
            // Splits each cession on a literal bar (escaped because split takes a regex) with a
            // limit of 4. So "a|b|c|d|e" gives [a, b, c, d|e] and "a|b" gives only two cells, and
            // callers must check the array length. A positive limit keeps trailing empty fields,
            // so "a||" yields three cells.
            List<String[]> out = new ArrayList<>();
            for (String s : cessions) out.add(s.split("\\|", 4));
            return out;
        }
    }
    public record Line(String id, String name) {}

    /** Une technologie de l'arbre de recherche. */
    public record TechNode(String id, String name, String description, String line,
                           int gen, int cost, int baseCost, int state, int progressPct,
                           boolean early, boolean known, boolean ally, int bonus, String remaining,
                           List<String> effects, List<String> requires,
                           int votes, boolean myVote) {}

    /** État de recherche du pays : emplacements, points par jour, calculateurs, générations. */
    public record ResearchView(int slots, double seasonDay, int pointsPerDay,
                               int calculators, int genDay2, int genDay3, int genDay4,
                               List<Line> lines, List<TechNode> techs) {
        /**
         * Research section with zero slots, zero counts, and no lines or techs.
         */
        public static final ResearchView EMPTY = new ResearchView(0, 0, 0, 0, 0, 0, 0, List.of(), List.of());
    }

    /** Entrepôt : type, position et occupation. */
    public record WarehouseRow(int type, int x, int y, int z, int used) {}

    /** Réserve : produit, quantité, part exportable, arme, autorisation. */
    public record StockRow(String item, int count, int exportable, boolean weapon, int allowance) {}

    /** Contrat commercial existant. */
    public record ContractRow(String id, String partner, String partnerName,
                              int partnerColor, String partnerFlag, int kind,
                              String sendItem, int sendQty, String recvItem, int recvQty,
                              int days, int deliveries, int status, String next, boolean shortage,
                              String tech) {}

    /** Livraison en cours, entrante ou sortante. */
    public record ShipmentRow(boolean incoming, String partnerName, String partnerFlag,
                              int partnerColor, String label, String item, int count, int kinds,
                              String mode, String eta, boolean waiting) {}

    /** Produits disponibles chez un partenaire. */
    public record PartnerStock(String uuid, List<String> items) {}

    /** Une techno et si elle est autorisée. */
    public record TechOption(String id, String name, int gen, boolean allowed) {}

    /** Onglet commerce : entrepôts, stocks, contrats, livraisons, licences, offres. */
    public record CommerceView(List<WarehouseRow> warehouses, List<StockRow> stock,
                               List<ContractRow> contracts, List<ShipmentRow> shipments,
                               List<PartnerStock> partners, List<TechOption> licences,
                               List<String> regions,
                               int maxContracts, int regularCount, int maxQty,
                               int quotaPct, boolean canTrade, double periodHours,
                               int whCount, int whMax,
                               /** Offres du marché mondial. */
                               List<OfferRow> offers, int offersMax, int offerDays) {
        /**
         * Commerce section with empty lists, zero limits and canTrade false. The exception is
         * periodHours, which is 24.
         */
        public static final CommerceView EMPTY = new CommerceView(List.of(), List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), 0, 0, 0, 0, false, 24, 0, 0,
                List.of(), 0, 0);
    }

    /** Offre du marché mondial ; {@code buy} : offre d'achat, sinon de vente. */
    public record OfferRow(String id, boolean mine, boolean buy, String nationName,
                           String flag, int color, String item, int qty, int price,
                           int deliveries, String expires, boolean embargo) {}

    /**
     * Identifier of the payload channel. Both ends must register this same namespace and path for
     * the packet to be matched to this codec.
     */
    public static final CustomPacketPayload.Type<NationViewPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("paxterritoires", "nation_view"));

    /**
     * Binds the private write and read pair into the codec for this payload. StreamCodec.of takes
     * the encoder first, and its encoder receives the buffer before the value, matching write's
     * parameter order.
     */
    public static final StreamCodec<FriendlyByteBuf, NationViewPayload> CODEC =
            StreamCodec.of(NationViewPayload::write, NationViewPayload::read);

    /**
     * Shared by every plain string list: a VarInt count, then each entry under the default UTF
     * length limit.
     */
    private static void writeStrings(FriendlyByteBuf b, List<String> l) {
        b.writeCollection(l, (bb, s) -> bb.writeUtf(s));
    }

    /**
     * Counterpart of writeStrings; builds a new list from the count it reads first.
     */
    private static List<String> readStrings(FriendlyByteBuf b) {
        return b.readList(bb -> bb.readUtf());
    }

    /**
     * Encodes the payload as one flat, untagged sequence: header flags, country choices and
     * invites, the country summary, members and ideas, focus timing and tree, diplomacy, research,
     * commerce, parliament, decisions, economy, world relations, extended diplomacy, and finally
     * the message. read walks the same sequence, so any field added, removed or moved here must
     * change at the same point there.
     */
    private static void write(FriendlyByteBuf b, NationViewPayload p) {
        // tab goes first as a VarInt, followed by the open and hasNation flags.
        b.writeVarInt(p.tab);
        b.writeBoolean(p.open);
        b.writeBoolean(p.hasNation);
        b.writeCollection(p.choices, (bb, c) -> {
            bb.writeUtf(c.id);
            bb.writeUtf(c.name);
            bb.writeInt(c.color);
            bb.writeUtf(c.flag);
            bb.writeBoolean(c.taken);
            bb.writeUtf(c.capital);
            // Regime names and regime colours are two separate lists, each with its own count. The
            // reader gets back exactly the lengths that were sent.
            writeStrings(bb, c.regimeNames);
            // Regime colours are fixed four-byte ints, so a colour with the high bit set costs the
            // same as any other. A VarInt would need five bytes for it.
            bb.writeCollection(c.regimeColors, (buf, v) -> buf.writeInt(v) );
            bb.writeVarInt(c.defaultRegime);
            bb.writeVarInt(c.players);
            bb.writeUtf(c.leader);
            bb.writeUtf(c.regimeLabel);
            bb.writeUtf(c.nationName);
            bb.writeUtf(c.nationFlag);
            bb.writeInt(c.nationColor);
            // note is capped at 1024 characters here and in read. The other strings keep the
            // default limit.
            bb.writeUtf(c.note, 1024);
            bb.writeUtf(c.start);
        });
        b.writeCollection(p.invites, (bb, c) -> {
            bb.writeUtf(c.countryId);
            bb.writeUtf(c.name);
            bb.writeInt(c.color);
            bb.writeUtf(c.flag);
        });
        b.writeUtf(p.officialName);
        b.writeUtf(p.countryName);
        b.writeUtf(p.regime);
        // Colours go out with writeInt throughout the payload, while counts, ranks and costs use
        // VarInt.
        b.writeInt(p.color);
        b.writeUtf(p.flag);
        b.writeVarInt(p.myRank);
        b.writeUtf(p.leaderName);
        b.writeUtf(p.capitalText);
        b.writeVarInt(p.claims);
        b.writeVarInt(p.cap);
        // pp and ppRate are doubles and ppMax is a VarInt. read takes them back in the same three
        // slots.
        b.writeDouble(p.pp);
        b.writeDouble(p.ppRate);
        b.writeVarInt(p.ppMax);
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
        b.writeUtf(p.currentFocus);
        // focusStart, focusEnd and serverNow are three fixed eight-byte longs in a row, read back
        // in the same order.
        b.writeLong(p.focusStart);
        b.writeLong(p.focusEnd);
        b.writeLong(p.serverNow);
        // Each focus node goes out in component order, with its four string lists between state
        // and detail. A negative x or y still round-trips as a five-byte VarInt.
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
        // Diplomacy rows keep component order. warStartsIn is the only long, and cessions is the
        // trailing string list that cessionRows later splits.
        b.writeCollection(p.diplomacy, (bb, d) -> {
            bb.writeUtf(d.uuid);
            bb.writeUtf(d.name);
            bb.writeInt(d.color);
            bb.writeUtf(d.flag);
            bb.writeUtf(d.regime);
            bb.writeUtf(d.leader);
            bb.writeVarInt(d.members);
            bb.writeVarInt(d.claims);
            bb.writeVarInt(d.relation);
            bb.writeVarInt(d.incoming);
            bb.writeVarInt(d.outgoing);
            bb.writeBoolean(d.embargoOut);
            bb.writeBoolean(d.embargoIn);
            bb.writeLong(d.warStartsIn);
            bb.writeVarInt(d.warCost);
            writeStrings(bb, d.cessions);
        });
        // allianceCost and pactCost sit between the diplomacy list and the research block, and
        // read takes them at the same point.
        b.writeVarInt(p.allianceCost);
        b.writeVarInt(p.pactCost);
        // ResearchView and CommerceView are written inline, field by field. EconomyView and
        // DiploExtra instead go through their own write methods.
        ResearchView r = p.research;
        b.writeVarInt(r.slots);
        b.writeDouble(r.seasonDay);
        b.writeVarInt(r.pointsPerDay);
        b.writeVarInt(r.calculators);
        b.writeVarInt(r.genDay2);
        b.writeVarInt(r.genDay3);
        b.writeVarInt(r.genDay4);
        // Lines are id and name pairs. Each tech then follows with its two string lists near the
        // end of its fields.
        b.writeCollection(r.lines, (bb, l) -> { bb.writeUtf(l.id); bb.writeUtf(l.name); });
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
        // Commerce lists are written in component order, then the scalar limits, then offers, with
        // offersMax and offerDays last.
        CommerceView c = p.commerce;
        b.writeCollection(c.warehouses, (bb, x) -> {
            bb.writeVarInt(x.type);
            bb.writeVarInt(x.x);
            bb.writeVarInt(x.y);
            bb.writeVarInt(x.z);
            bb.writeVarInt(x.used);
        });
        b.writeCollection(c.stock, (bb, x) -> {
            bb.writeUtf(x.item);
            bb.writeVarInt(x.count);
            bb.writeVarInt(x.exportable);
            bb.writeBoolean(x.weapon);
            bb.writeVarInt(x.allowance);
        });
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
        b.writeCollection(c.partners, (bb, x) -> {
            bb.writeUtf(x.uuid);
            writeStrings(bb, x.items);
        });
        b.writeCollection(c.licences, (bb, x) -> {
            bb.writeUtf(x.id);
            bb.writeUtf(x.name);
            bb.writeVarInt(x.gen);
            bb.writeBoolean(x.allowed);
        });
        writeStrings(b, c.regions);
        b.writeVarInt(c.maxContracts);
        b.writeVarInt(c.regularCount);
        b.writeVarInt(c.maxQty);
        b.writeVarInt(c.quotaPct);
        b.writeBoolean(c.canTrade);
        // periodHours is the only double in the commerce block, written between canTrade and the
        // warehouse counts.
        b.writeDouble(c.periodHours);
        b.writeVarInt(c.whCount);
        b.writeVarInt(c.whMax);
        b.writeCollection(c.offers, (bb, x) -> {
            bb.writeUtf(x.id); bb.writeBoolean(x.mine); bb.writeBoolean(x.buy);
            bb.writeUtf(x.nationName); bb.writeUtf(x.flag); bb.writeInt(x.color);
            bb.writeUtf(x.item); bb.writeVarInt(x.qty); bb.writeVarInt(x.price);
            bb.writeVarInt(x.deliveries); bb.writeUtf(x.expires); bb.writeBoolean(x.embargo);
        });
        b.writeVarInt(c.offersMax);
        b.writeVarInt(c.offerDays);
        // foreignStates sits between the commerce and parliament blocks, outside both.
        b.writeVarInt(p.foreignStates);
        // Parliament fields go out in component order, and both vote lists share writeVote.
        ParliamentView pv = p.parliament;
        b.writeBoolean(pv.exists);
        b.writeBoolean(pv.active);
        b.writeBoolean(pv.governs);
        b.writeBoolean(pv.dissolved);
        b.writeVarInt(pv.seatCount);
        b.writeVarInt(pv.electedSeats);
        b.writeCollection(pv.seats, (bb, x) -> {
            bb.writeUtf(x.name);
            bb.writeVarInt(x.kind);
            bb.writeBoolean(x.online);
        });
        b.writeLong(pv.electionStart);
        b.writeLong(pv.electionEnd);
        b.writeCollection(pv.candidates, (bb, x) -> {
            bb.writeUtf(x.uuid);
            bb.writeUtf(x.name);
            bb.writeVarInt(x.votes);
            bb.writeBoolean(x.mine);
        });
        b.writeBoolean(pv.amDeputy);
        b.writeCollection(pv.focusVotes, (bb, x) -> writeVote(bb, x));
        b.writeCollection(pv.researchVotes, (bb, x) -> writeVote(bb, x));
        b.writeLong(pv.electionWait);
        b.writeLong(pv.dissolveWait);
        b.writeVarInt(pv.dissolveCost);
        // ppBonus closes the parliament block as a double.
        b.writeDouble(pv.ppBonus);
        b.writeCollection(p.decisions, (bb, x) -> {
            bb.writeUtf(x.id);
            bb.writeUtf(x.name);
            bb.writeUtf(x.description);
            bb.writeVarInt(x.cost);
            bb.writeVarInt(x.state);
            bb.writeUtf(x.reason);
            bb.writeUtf(x.focus);
            // Each decision nests its own requirement list: country and flag strings, colour as an
            // int, then four VarInt counts. Java forbids a lambda parameter from reusing the name
            // of an enclosing local or lambda parameter, hence b2.
            bb.writeCollection(x.requirements, (b2, rq) -> {
                b2.writeUtf(rq.country); b2.writeUtf(rq.flag); b2.writeInt(rq.color);
                b2.writeVarInt(rq.owned); b2.writeVarInt(rq.needed);
                b2.writeVarInt(rq.total); b2.writeVarInt(rq.percent);
            });
            writeStrings(bb, x.effects);
            bb.writeUtf(x.flag);
            bb.writeInt(x.color);
        });
        b.writeUtf(p.ppDetail);
        b.writeDouble(p.treasury);
        b.writeDouble(p.moneyRate);
        b.writeUtf(p.moneyDetail);
        b.writeBoolean(p.hasBank);
        // EconomyView writes itself at this point, and read calls EconomyView.read at the same
        // point.
        p.economy.write(b);
        // World relations use accessor calls instead of field access. The wire order is type, then
        // name, flag and colour for a, then the same three for b.
        b.writeCollection(p.world, (bb, w) -> {
            bb.writeVarInt(w.type()); bb.writeUtf(w.a()); bb.writeUtf(w.aFlag()); bb.writeInt(w.aColor());
            bb.writeUtf(w.b()); bb.writeUtf(w.bFlag()); bb.writeInt(w.bColor());
        });
        // DiploExtra writes itself next, and only allowTnt and the message fields follow it.
        p.extra.write(b);
        b.writeBoolean(p.allowTnt);
        // message and messageIsError end the payload.
        b.writeUtf(p.message);
        b.writeBoolean(p.messageIsError);
    }

    /**
     * Shared by focusVotes and researchVotes: id, name, votes, then the leader flag and the
     * own-vote flag.
     */
    private static void writeVote(FriendlyByteBuf bb, VoteLine x) {
        bb.writeUtf(x.id);
        bb.writeUtf(x.name);
        bb.writeVarInt(x.votes);
        bb.writeBoolean(x.leader);
        bb.writeBoolean(x.mine);
    }

    /**
     * Inverse of writeVote. Left-to-right argument evaluation reads leader before mine.
     */
    private static VoteLine readVote(FriendlyByteBuf bb) {
        return new VoteLine(bb.readUtf(), bb.readUtf(), bb.readVarInt(),
                bb.readBoolean(), bb.readBoolean());
    }

    /**
     * Decodes in the same order write encodes. Most top-level fields go into locals, while list
     * elements are built with nested reads inside constructor calls. Java's left-to-right argument
     * evaluation makes those nested reads consume the buffer in component order.
     */
    private static NationViewPayload read(FriendlyByteBuf b) {
        int tab = b.readVarInt();
        boolean open = b.readBoolean();
        boolean hasNation = b.readBoolean();
        // Regime colours come back as boxed Integers through readList, matching the fixed-width
        // ints written. note uses the same 1024-character limit as write.
        List<CountryChoice> choices = b.readList(bb -> new CountryChoice(bb.readUtf(), bb.readUtf(),
                bb.readInt(), bb.readUtf(), bb.readBoolean(), bb.readUtf(), readStrings(bb),
                bb.readList(x -> x.readInt()),
                bb.readVarInt(), bb.readVarInt(), bb.readUtf(), bb.readUtf(),
                bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(1024), bb.readUtf()));
        List<InviteEntry> invites = b.readList(bb -> new InviteEntry(bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf()));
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
        double pp = b.readDouble();
        double ppRate = b.readDouble();
        int ppMax = b.readVarInt();
        List<MemberEntry> members = b.readList(bb -> new MemberEntry(bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        List<IdeaEntry> ideas = b.readList(bb -> new IdeaEntry(bb.readUtf(), bb.readUtf()));
        String currentFocus = b.readUtf();
        long focusStart = b.readLong();
        long focusEnd = b.readLong();
        long serverNow = b.readLong();
        List<FocusNode> focus = b.readList(bb -> new FocusNode(bb.readUtf(), bb.readUtf(),
                bb.readUtf(), bb.readUtf(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                bb.readUtf(), bb.readVarInt(), readStrings(bb), readStrings(bb),
                readStrings(bb), readStrings(bb), bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        List<DiploEntry> diplo = b.readList(bb -> new DiploEntry(bb.readUtf(), bb.readUtf(),
                bb.readInt(), bb.readUtf(), bb.readUtf(), bb.readUtf(), bb.readVarInt(),
                bb.readVarInt(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                bb.readBoolean(), bb.readBoolean(), bb.readLong(), bb.readVarInt(),
                readStrings(bb)));
        int allianceCost = b.readVarInt();
        int pactCost = b.readVarInt();
        // Research scalars are read into locals first because the record takes its lines and techs
        // last, and those lists come after them on the wire.
        int slots = b.readVarInt(); double seasonDay = b.readDouble(); int ppd = b.readVarInt();
        int calcs = b.readVarInt(); int g2 = b.readVarInt(); int g3 = b.readVarInt(); int g4 = b.readVarInt();
        List<Line> lines = b.readList(bb -> new Line(bb.readUtf(), bb.readUtf()));
        List<TechNode> techs = b.readList(bb -> new TechNode(bb.readUtf(), bb.readUtf(), bb.readUtf(),
                bb.readUtf(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                bb.readVarInt(), bb.readBoolean(), bb.readBoolean(), bb.readBoolean(),
                bb.readVarInt(), bb.readUtf(), readStrings(bb), readStrings(bb),
                bb.readVarInt(), bb.readBoolean()));
        ResearchView research = new ResearchView(slots, seasonDay, ppd, calcs, g2, g3, g4, lines, techs);
        List<WarehouseRow> wh = b.readList(bb -> new WarehouseRow(bb.readVarInt(), bb.readVarInt(),
                bb.readVarInt(), bb.readVarInt(), bb.readVarInt()));
        List<StockRow> stock = b.readList(bb -> new StockRow(bb.readUtf(), bb.readVarInt(), bb.readVarInt(),
                bb.readBoolean(), bb.readVarInt()));
        List<ContractRow> contracts = b.readList(bb -> new ContractRow(bb.readUtf(), bb.readUtf(),
                bb.readUtf(), bb.readInt(), bb.readUtf(), bb.readVarInt(), bb.readUtf(),
                bb.readVarInt(), bb.readUtf(), bb.readVarInt(), bb.readVarInt(), bb.readVarInt(),
                bb.readVarInt(), bb.readUtf(), bb.readBoolean(), bb.readUtf()));
        List<ShipmentRow> ships = b.readList(bb -> new ShipmentRow(bb.readBoolean(), bb.readUtf(),
                bb.readUtf(), bb.readInt(), bb.readUtf(), bb.readUtf(), bb.readVarInt(),
                bb.readVarInt(), bb.readUtf(), bb.readUtf(), bb.readBoolean()));
        List<PartnerStock> partners = b.readList(bb -> new PartnerStock(bb.readUtf(), readStrings(bb)));
        List<TechOption> licences = b.readList(bb -> new TechOption(bb.readUtf(), bb.readUtf(),
                bb.readVarInt(), bb.readBoolean()));
        List<String> regions = readStrings(b);
        int cMax = b.readVarInt(); int cReg = b.readVarInt(); int cQty = b.readVarInt();
        int cQuota = b.readVarInt(); boolean cTrade = b.readBoolean(); double cPeriod = b.readDouble();
        int cWh = b.readVarInt();
        int cWhMax = b.readVarInt();
        List<OfferRow> offers = b.readList(bb -> new OfferRow(bb.readUtf(), bb.readBoolean(), bb.readBoolean(),
                bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(), bb.readVarInt(), bb.readVarInt(),
                bb.readVarInt(), bb.readUtf(), bb.readBoolean()));
        // offersMax and offerDays are read as the last two constructor arguments, after offers,
        // matching where write placed them.
        CommerceView commerce = new CommerceView(wh, stock, contracts, ships, partners, licences,
                regions, cMax, cReg, cQty, cQuota, cTrade, cPeriod, cWh, cWhMax, offers,
                b.readVarInt(), b.readVarInt());
        int foreign = b.readVarInt();
        // The four parliament flags are read in declaration order: exists, active, governs,
        // dissolved. Java initialises the declarators left to right.
        boolean pe = b.readBoolean(), pa = b.readBoolean(), pg = b.readBoolean(), pd = b.readBoolean();
        int seatCount = b.readVarInt();
        int elected = b.readVarInt();
        List<Seat> seats = b.readList(bb -> new Seat(bb.readUtf(), bb.readVarInt(), bb.readBoolean()));
        long es = b.readLong(); long ee = b.readLong();
        List<Candidate> cands = b.readList(bb -> new Candidate(bb.readUtf(), bb.readUtf(),
                bb.readVarInt(), bb.readBoolean()));
        boolean amDep = b.readBoolean();
        List<VoteLine> fv = b.readList(bb -> readVote(bb));
        List<VoteLine> rv = b.readList(bb -> readVote(bb));
        // electionWait, dissolveWait, dissolveCost and ppBonus are read inline as the last four
        // arguments, in that order.
        ParliamentView parl = new ParliamentView(pe, pa, pg, pd, seatCount, elected, seats, es, ee, cands, amDep,
                fv, rv, b.readLong(), b.readLong(), b.readVarInt(), b.readDouble());
        // Decisions decode their nested requirement list inside the constructor call, between
        // focus and effects.
        List<DecisionEntry> decisions = b.readList(bb -> new DecisionEntry(bb.readUtf(), bb.readUtf(),
                bb.readUtf(), bb.readVarInt(), bb.readVarInt(), bb.readUtf(), bb.readUtf(),
                bb.readList(b2 -> new ReqLine(b2.readUtf(), b2.readUtf(), b2.readInt(),
                        b2.readVarInt(), b2.readVarInt(), b2.readVarInt(), b2.readVarInt())),
                readStrings(bb), bb.readUtf(), bb.readInt()));
        String ppDetail = b.readUtf();
        double treasury = b.readDouble();
        double moneyRate = b.readDouble();
        String moneyDetail = b.readUtf();
        boolean hasBank = b.readBoolean();
        // EconomyView and DiploExtra decode themselves at the same points where write called their
        // write methods.
        EconomyView economy = EconomyView.read(b);
        List<WorldRelation> world = b.readList(bb -> new WorldRelation(bb.readVarInt(),
                bb.readUtf(), bb.readUtf(), bb.readInt(), bb.readUtf(), bb.readUtf(), bb.readInt()));
        DiploExtra extra = DiploExtra.read(b);
        boolean allowTnt = b.readBoolean();
        String message = b.readUtf();
        boolean err = b.readBoolean();
        // Passes all 44 components in declaration order. Every value has already been read, so
        // nothing here touches the buffer.
        return new NationViewPayload(tab, open, hasNation, choices, invites, officialName, countryName, regime, color, flag,
                myRank, leaderName, capitalText, claims, cap, pp, ppRate, ppMax,
                members, ideas, currentFocus, focusStart, focusEnd, serverNow, focus,
                diplo, allianceCost, pactCost, research, commerce, foreign,
                parl, decisions, ppDetail, treasury, moneyRate, moneyDetail, hasBank, economy, world, extra, allowTnt, message, err);
    }

    /**
     * Returns the shared TYPE, which identifies this payload's channel and so its codec.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
