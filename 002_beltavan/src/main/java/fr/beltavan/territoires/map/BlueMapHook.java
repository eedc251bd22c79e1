/*
 * Publishes nation territories, ongoing fighting and, as an option, control points as BlueMap
 * marker layers. register keeps the API handle while BlueMap is enabled and calls refresh about
 * once a minute from the server tick. refresh packs every displayed value (state owners, popup
 * sheets, war targets, combat zones, points) into a signature string and rebuilds the marker sets
 * only when it differs from lastSig or a map lacks the borders set. Shapes come from StateOutlines
 * pieces through marker and shape, and popup HTML comes from fiche, which caches uploaded flag
 * images in FLAG_URLS.
 */
package fr.beltavan.territoires.map;

import com.flowpowered.math.vector.Vector2d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.api.WarHooks;
import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.etats.StateOutlines;
import fr.beltavan.territoires.nation.Diplomacy;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.rating.Ratings;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Hook BlueMap : rend les nations comme contours colorés des États,
 * à partir de {@link StateOutlines}, ainsi que les combats en cours et,
 * en option, tous les points de contrôle.
 */
public final class BlueMapHook {

    private BlueMapHook() {}

    /**
     * volatile so the tick thread sees the handle that the BlueMap enable and disable callbacks
     * write; refresh copies it to a local once, so a disable during a refresh cannot null it
     * halfway.
     */
    private static volatile BlueMapAPI api;
    /**
     * Server tick counter; only the tick listener increments it.
     */
    private static int ticks;

    public static void register(IEventBus bus) {
        // Clearing lastSig on enable makes the next refresh compare against an empty signature, so
        // a freshly enabled BlueMap gets its markers rebuilt.
        BlueMapAPI.onEnable(a -> { api = a; lastSig = ""; });
        BlueMapAPI.onDisable(a -> api = null);
        bus.addListener((ServerTickEvent.Post e) -> {
            if (api == null) return;
            // Fires at ticks 20, 1220, 2420 and so on: first refresh about one second in at 20
            // ticks per second, then every 1200 ticks.
            if (++ticks % 1200 == 20) refresh(e.getServer()); // ~toutes les 60 s
        });
    }

    /** Blocs → repère 2D BlueMap (X horizontal, Z vertical carte). */
    static Shape shape(int[] pts) {
        // pts is a flat x,z sequence; the i + 1 bound drops a trailing odd value, e.g.
        // {0,0,16,0,16,16,5} gives three vertices.
        List<Vector2d> v = new ArrayList<>(pts.length / 2);
        for (int i = 0; i + 1 < pts.length; i += 2) v.add(new Vector2d(pts[i], pts[i + 1]));
        return new Shape(v);
    }

    /** Résout une clé de traduction via la langue du serveur (texte inchangé en cas d'erreur). */
    static String en(String text) {
        // getOrDefault gives back the key itself when there is no translation; any runtime failure
        // also falls back to the raw text so popups still render.
        try { return Language.getInstance().getOrDefault(text); }
        catch (RuntimeException ex) { return text; }
    }

    /** Forme d'une pièce → marqueur BlueMap (extérieur + trous via holes()). */
    static ShapeMarker marker(StateOutlines.Piece p, String label, String detail,
                               Color line, Color fill, int width) {
        // 64f is the Y height at which the flat shape is drawn.
        var b = ShapeMarker.builder()
                .label(label)
                .detail(detail)
                .shape(shape(p.outer()), 64f)
                .lineColor(line)
                .fillColor(fill)
                .lineWidth(width)
                // visible à travers le terrain
                .depthTestEnabled(false);
        // Holes are only set when the piece has some; each hole goes through the same x,z
        // conversion as the outline.
        if (!p.holes().isEmpty()) {
            b.holes(p.holes().stream().map(BlueMapHook::shape).toArray(Shape[]::new));
        }
        // centerPosition sets the marker position from the shape before building.
        return b.centerPosition().build();
    }

    /** Drapeaux extraits du jar → image BlueMap : 1 upload par clé par session. */
    private static final Map<String, String> FLAG_URLS = new HashMap<>();

    /** Échappe le texte inséré dans le HTML des popups. */
    static String esc(String t) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again; null becomes an empty string.
        return t == null ? "" : t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Candidates are tried in order: the nation's flag key, then the country id with the
     * democratie suffix, the republique suffix, then the bare country id. The first bundled PNG
     * that exists and decodes is uploaded.
     */
    static String flagUrl(BlueMapAPI api, Nation n) {
        String key = n.flagKey();
        // containsKey rather than a null check because null results are cached too, so a nation
        // without a flag is not searched again.
        if (FLAG_URLS.containsKey(key)) return FLAG_URLS.get(key);
        String url = null;
        for (String k : new String[]{key, n.countryId + "_democratie",
                                     n.countryId + "_republique", n.countryId}) {
            try (var in = BlueMapHook.class.getResourceAsStream(
                    "/assets/paxterritoires/textures/flags/" + k + ".png")) {
                // A missing resource or an undecodable image moves on to the next candidate, but
                // any exception ends the search and caches null.
                if (in == null) continue;
                BufferedImage img = ImageIO.read(in);
                if (img == null) continue;
                // Uploads the image to the BlueMap web app under
                // paxterritoires/drapeaux/<candidate> and keeps the returned URL.
                url = api.getWebApp().createImage(img, "paxterritoires/drapeaux/" + k);
                break;
            } catch (Exception ex) { break; }
        }
        FLAG_URLS.put(key, url);
        return url;
    }

    /** Fiche nation pour les popups de marqueurs. */
    static String fiche(MinecraftServer server, BlueMapAPI api,
                         NationData d, Nation n, long now) {
        // Builds the popup HTML as one string; refresh hashes it into the signature, so any change
        // in the text below triggers a rebuild.
        var sb = new StringBuilder();
        String url = flagUrl(api, n);
        if (url != null) {
            // drapeau uploadé via l'API, affiché en 96x64
            sb.append("<img src='").append(url).append("' style='width:96px;height:64px;border:1px solid #444;image-rendering:pixelated;display:block;margin:2px 0 4px 0'>");
        }
        // double nom : nom officiel / traduction
        String off = n.officialName();
        String offEn = en(off);
        sb.append("<b>").append(esc(off)).append("</b>");
        // The translated name is only shown when the language lookup actually changed the text.
        if (!offEn.equals(off)) sb.append("<br><i>").append(esc(offEn)).append("</i>");
        sb.append("<br>Régime / regime : ").append(esc(n.regime.label));
        sb.append("<br>Chef / leader : ").append(esc(n.leaderName()));
        sb.append("<br>Citoyens / citizens : ").append(n.members.size());
        Etat cap = Etats.get().parId(n.capitalState);
        if (cap != null) sb.append("<br>Capitale / capital : ").append(esc(cap.nom()));
        sb.append("<br>États / states : ").append(n.states.size());
        Diplomacy dip = d.diplomacy();
        List<String> allies = new ArrayList<>();
        List<String> wars = new ArrayList<>();
        List<String> puppets = new ArrayList<>();
        // Scans every other nation once; a nation can appear in both the allies and wars lists if
        // both checks hold.
        for (Nation o : d.all()) {
            if (o.id.equals(n.id)) continue;
            if (dip.relation(n.id, o.id) == Diplomacy.Relation.ALLIANCE) allies.add(o.shortName());
            if (dip.atWar(n.id, o.id, now)) wars.add(o.shortName());
        }
        // lignes compactes : seulement les liens qui EXISTENT
        for (UUID p : dip.vassals().puppetsOf(n.id)) {
            Nation o = d.byId(p);
            if (o != null) puppets.add(o.shortName());
        }
        // The overlord line appears only when the overlord id resolves to a nation.
        Nation over = d.byId(dip.vassals().overlord(n.id));
        if (over != null) sb.append("<br>Fantoche de / puppet of : ").append(esc(over.shortName()));
        if (!puppets.isEmpty()) sb.append("<br>Fantoches / puppets : ").append(esc(String.join(", ", puppets)));
        if (!allies.isEmpty()) sb.append("<br>Alliés / allies : ").append(esc(String.join(", ", allies)));
        if (!wars.isEmpty()) sb.append("<br><b style='color:#e05a4a'>En guerre / at war : ")
                .append(esc(String.join(", ", wars))).append("</b>");
        // Rating failures are swallowed so the rest of the sheet is still returned.
        try {
            Ratings.Rating r = Ratings.get(server).of(n.id);
            if (r != null && r.average() >= 0) {
                // A negative average is skipped. The stars are rounded: an average of 3.6 gives 4
                // filled stars, 1 empty star and " (3.6/5)". max(0, …) keeps repeat from getting a
                // negative count above 5, and Locale.ROOT keeps the decimal point.
                int st = (int) Math.round(r.average());
                sb.append("<br>Note / rating : ").append("★".repeat(st))
                        .append("☆".repeat(Math.max(0, 5 - st)))
                        .append(String.format(Locale.ROOT, " (%.1f/5)", r.average()));
            }
        } catch (RuntimeException ignored) {}
        return sb.toString();
    }

    /** Signature du dernier rendu : la carte n'est reconstruite que si elle change. */
    private static String lastSig = "";

    /** Rafraîchissement immédiat, sans comparaison de signature. */
    public static void forceRefresh(MinecraftServer server) {
        // Emptying lastSig means any non-empty signature counts as changed.
        lastSig = "";
        refresh(server);
    }

    public static void refresh(MinecraftServer server) {
        BlueMapAPI a = api;
        // Nothing is drawn until BlueMap is enabled and the state registry is loaded.
        if (a == null || !Etats.estCharge()) return;
        NationData d = NationData.get(server);
        Etats g = Etats.get();

        // ── signature : les marqueurs ne sont reposés que si une donnée
        //    affichée a changé (fiches incluses via leur hash).
        StringBuilder sig = new StringBuilder();
        // Maps state id to owning nation; unowned states are left out and get no nation marker.
        Map<Integer, Nation> owners = new HashMap<>();
        for (Etat e : g.tous()) {
            Nation n = d.ownerOfState(e.id());
            if (n == null) continue;
            owners.put(e.id(), n);
            // One entry per owned state: id, owner, colour, official name and occupier, so any of
            // these changing forces a rebuild.
            sig.append(e.id()).append(':').append(n.id).append(n.color()).append(n.officialName())
                    .append(WarHooks.occupier(e.id())).append(';');
        }
        long now = System.currentTimeMillis();
        Map<UUID, String> fiches = new HashMap<>();
        // The HashSet removes duplicates, so a nation owning several states gets its sheet built
        // once.
        for (Nation n : new HashSet<>(owners.values())) {
            String f = fiche(server, a, d, n, now);
            fiches.put(n.id, f);
            sig.append('F').append(n.id).append(f.hashCode()).append(';');
        }
        List<WarHooks.ControlPoint> points = WarHooks.points();
        boolean allPoints = Config.get(Config.BLUEMAP_ALL_POINTS);
        // Also prunes expired zones from CombatZones.
        List<CombatZones.Zone> zones = CombatZones.active(now);
        if (allPoints) for (var p : points)
            sig.append('P').append(p.state()).append(',').append(p.x()).append(',').append(p.z()).append(';');
        // marqueurs « combats » : actifs uniquement (la signature suit aussi
        // l'âge du combat en minutes)
        List<GuerreCibles.Cible> cibles = ModList.get().isLoaded("paxguerre") ? GuerreCibles.lire() : List.of();
        // War targets are only read when the paxguerre mod is loaded; otherwise the list is empty.
        for (var c : cibles)
            sig.append('C').append(c.state()).append(',').append(c.attaquant()).append(',')
                    .append(c.defenseur()).append(c.figee()).append(';');
        // The zone age in whole minutes is part of the signature so the "min ago" popup text is
        // refreshed: a hit 150 s ago gives 2.
        for (var z : zones)
            sig.append('Z').append(z.state()).append(',').append(z.side1()).append(',').append(z.side2())
                    .append(',').append((now - z.last()) / 60000L).append(';');

        // The geographic borders layer is built only when at least one map lacks the pax_etats
        // set.
        boolean bordersMissing = a.getMaps().stream()
                .anyMatch(m -> !m.getMarkerSets().containsKey("pax_etats"));
        // Unchanged data with borders present means nothing is rebuilt.
        if (sig.toString().equals(lastSig) && !bordersMissing) return;
        lastSig = sig.toString();

        // ── couche : nations (États possédés, couleur mêlée si occupés)
        MarkerSet nations = MarkerSet.builder()
                .label("Nations (Pax Imperia)")
                .toggleable(true)
                .defaultHidden(false)
                .build();

        for (var en : owners.entrySet()) {
            Etat e = g.parId(en.getKey());
            Nation n = en.getValue();
            // Keeps the 24-bit RGB part because Color takes opacity as its own argument.
            int c = n.color() & 0xFFFFFF;
            Nation occ = d.byId(WarHooks.occupier(e.id()));
            // An occupier equal to the owner counts as no occupation.
            if (occ != null && occ.id.equals(n.id)) occ = null;   // 'reconquis'
            if (occ != null)
                c = WarHooks.occupiedColor(c, occ.color()) & 0xFFFFFF;
            Color line = new Color(c, 1f);
            Color fill = new Color(c, occ != null ? 0.35f : 0.35f);
            // Numbers the outline pieces of one state so marker ids stay unique, e.g. etat_12_0
            // and etat_12_1.
            int i = 0;
            String off = n.officialName();
            String offEn = en(off);
            // popup : État + fiche nation précalculée
            String detail = "<b>" + esc(e.nom()) + "</b>"
                    + (n.capitalState == e.id() ? " · capitale / capital" : "")
                    + (occ != null ? "<br><b>Occupé par / occupied by " + esc(occ.shortName()) + "</b>" : "")
                    + "<hr style='margin:4px 0'>"
                    + fiches.getOrDefault(n.id, esc(off) + (offEn.equals(off) ? "" : "<br><i>" + esc(offEn) + "</i>"));
            // Every outline piece of the state becomes its own marker, sharing the label and
            // popup.
            for (StateOutlines.Piece p : StateOutlines.of(g, e.id())) {
                nations.put("etat_" + e.id() + "_" + i++,
                        marker(p, e.nom() + " (" + n.shortName() + ")", detail, line, fill, 2));
            }
        }

        // ── couche : contours d'États géographiques (masquée par défaut)
        MarkerSet borders = null;
        // White line at 35% opacity with a fully transparent fill; when no map lacks the set,
        // borders stays null and the existing sets are left in place.
        if (bordersMissing) {
        borders = MarkerSet.builder()
                .label("États / States (frontières / borders)")
                .toggleable(true)
                .defaultHidden(true)
                .build();
        Color line = new Color(0xFFFFFF, 0.35f);
        Color fill = new Color(0x000000, 0f);
        for (Etat e : g.tous()) {
            int i = 0;
            for (StateOutlines.Piece p : StateOutlines.of(g, e.id()))
                borders.put("b_" + e.id() + "_" + i++,
                        marker(p, e.nom(), "<b>" + esc(e.nom()) + "</b>", line, fill, 1));
        }
        }

        // ── couche « Combats en cours » : zones de combat (⚔) et États
        //    ciblés (🎯), avec les infos du combat
        Map<Integer, WarHooks.ControlPoint> cpOf = new HashMap<>();
        // Indexes control points by state; a later point for the same state replaces an earlier
        // one.
        for (var p : points) cpOf.put(p.state(), p);
        MarkerSet war = null;
        // The layer is only built when something is happening; otherwise it is removed from each
        // map further down.
        if (!zones.isEmpty() || !cibles.isEmpty()) {
            war = MarkerSet.builder()
                    .label("Combats en cours / Ongoing fighting")
                    .toggleable(true)
                    .defaultHidden(false)
                    .build();
            // Insertion order puts target states first, in target order, then states that only
            // have a zone.
            Map<Integer, StringBuilder> detail = new LinkedHashMap<>();
            Map<Integer, Boolean> combat = new HashMap<>();
            for (var c : cibles) {
                Nation at = d.byId(c.attaquant()), df = d.byId(c.defenseur());
                // Targets whose attacker or defender no longer resolves are skipped.
                if (at == null || df == null) continue;
                detail.computeIfAbsent(c.state(), k -> new StringBuilder())
                        .append("<br><b>🎯 Cible de / target of ").append(esc(at.shortName()))
                        .append("</b> contre / against ").append(esc(df.shortName()))
                        .append(c.figee() ? " · ce créneau / this slot" : " · prochain créneau / next slot");
            }
            for (var z : zones) {
                // Null sides are not looked up; the text is "A ⚔ B" with both, the single name
                // with one, or empty with neither.
                Nation s1 = z.side1() == null ? null : d.byId(z.side1());
                Nation s2 = z.side2() == null ? null : d.byId(z.side2());
                String sides = s1 != null && s2 != null ? s1.shortName() + " ⚔ " + s2.shortName()
                        : s1 != null ? s1.shortName() : s2 != null ? s2.shortName() : "";
                // Under one minute reads "just now"; otherwise the whole number of minutes.
                long min = (now - z.last()) / 60000L;
                String ago = min < 1 ? "à l'instant / just now"
                        : "il y a " + min + " min / " + min + " min ago";
                // insert(0) puts the fighting block before any target lines already collected for
                // the same state.
                detail.computeIfAbsent(z.state(), k -> new StringBuilder())
                        .insert(0, "<br><b>Combats en cours / Ongoing fighting</b>"
                                + (sides.isEmpty() ? "" : "<br>" + esc(sides)) + "<br>" + ago);
                // A state with a zone gets the ⚔ icon instead of 🎯.
                combat.put(z.state(), true);
            }
            for (var en : detail.entrySet()) {
                Etat e = g.parId(en.getKey());
                // States no longer in the registry are skipped.
                if (e == null) continue;
                var cp = cpOf.get(e.id());
                // Places the POI at the centre of the control point block, or at the state capital
                // when the state has no point; Y is fixed at 64.
                double x = cp != null ? cp.x() + 0.5 : e.capitaleX() + 0.5;
                double zz = cp != null ? cp.z() + 0.5 : e.capitaleZ() + 0.5;
                String icon = combat.containsKey(e.id()) ? "⚔ " : "🎯 ";
                war.put("cb_" + e.id(), POIMarker.builder()
                        .label(icon + e.nom())
                        .detail("<b>" + esc(e.nom()) + "</b>" + en.getValue()
                                + (cp != null ? "<br>" + esc(cp.label()) + " · " + cp.x() + " " + cp.z() : ""))
                        .position(x, 64, zz)
                        .maxDistance(100_000)
                        .build());
            }
        }

        // ── couche : points de contrôle (option « voir tous »)
        MarkerSet pts = null;
        // Built only when the option is on and there are points.
        if (allPoints && !points.isEmpty()) {
            pts = MarkerSet.builder()
                    .label("Points de contrôle / Control points")
                    .toggleable(true)
                    .defaultHidden(false)
                    .build();
            for (var p : points) {
                Etat e = g.parId(p.state());
                // A point whose state is unknown is labelled "?".
                String nom = e == null ? "?" : e.nom();
                // One marker per state id, so several points in one state keep only the last.
                pts.put("pt_" + p.state(), POIMarker.builder()
                        .label("⚑ " + nom)
                        .detail("<b>Point de contrôle / Control point</b><br>" + esc(nom)
                                + "<br>" + esc(p.label()) + "<br>" + p.x() + " " + p.z())
                        .position(p.x() + 0.5, 64, p.z() + 0.5)
                        .maxDistance(100_000)
                        .build());
            }
        }

        // ── pose : toutes les couches uniquement sur les cartes hors Nether / End
        for (BlueMapMap m : a.getMaps()) {
            // Maps whose world id contains nether or the_end, or ends with _end, receive no
            // layers.
            String w = m.getWorld().getId().toLowerCase(Locale.ROOT);
            if (w.contains("nether") || w.contains("the_end") || w.endsWith("_end")) continue;
            // Put-or-remove makes a layer disappear from the map once it is disabled or empty.
            if (pts != null) m.getMarkerSets().put("pax_points", pts);
            else m.getMarkerSets().remove("pax_points");
            if (war != null) m.getMarkerSets().put("pax_combats", war);
            else m.getMarkerSets().remove("pax_combats");
            // The nations layer is replaced on every rebuild.
            m.getMarkerSets().put("pax_nations", nations);
            // Borders are only replaced when they were rebuilt.
            if (borders != null) m.getMarkerSets().put("pax_etats", borders);
        }
    }
}
