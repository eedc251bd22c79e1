/*
 * Draws nation territories as BlueMap shape markers. register keeps the BlueMap API handle in the
 * static api field through BlueMap's enable and disable callbacks, and on server ticks it calls
 * refresh now and then. refresh builds a signature of which nation owns each state. It returns
 * early when that signature matches lastSig and every claim-showing map already has the borders
 * set. Otherwise it rebuilds the nations set, and the borders set only when some map lacks it,
 * then puts them on every map that passes showsClaims. shape and marker turn outline point arrays
 * into BlueMap shapes.
 */
package fr.beltavan.territoires.map;

import com.flowpowered.math.vector.Vector2d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import fr.beltavan.territoires.etats.Etat;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.etats.StateOutlines;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** BlueMap – zones des nations.
 *
 *  Un set « Nations » : un polygone par morceau de chaque État possédé,
 *  aux couleurs de la nation, avec une infobulle HTML (nom de l'État,
 *  nom officiel de la nation, mention de la capitale). Un set « États »
 *  trace les frontières de tous les États, masqué par défaut. Les cartes
 *  du Nether et de l'End sont ignorées. */
public final class BlueMapHook {
  private BlueMapHook() {}

  /**
   * Written by the BlueMap enable and disable callbacks and read by the tick handler and refresh.
   * volatile makes a write from the callback's thread visible there, and refresh copies it to a
   * local once.
   */
  private static volatile BlueMapAPI api;
  /**
   * Counts server ticks so the periodic refresh can be scheduled.
   */
  private static int ticks;
  /**
   * Ownership signature last published. An empty string never matches a built signature that has
   * at least one owned state, so it forces a rebuild.
   */
  private static String lastSig = "";

  public static void register(IEventBus bus) {
    // A newly enabled API gets lastSig cleared, so the next refresh puts the markers on its maps
    // even if ownership has not changed.
    BlueMapAPI.onEnable(a -> { api = a; lastSig = ""; });
    BlueMapAPI.onDisable(a -> api = null);
    bus.addListener((ServerTickEvent.Post e) -> {
      if (api == null) return;
      // ticks starts at 0, so refresh runs at tick 20, then 1220, 2420 and so on. That is every
      // 1200 ticks, or 60 s on the same 20-ticks-per-second basis as ClaimSync's 600 = 30 s.
      if (++ticks % 1_200 != 20) return;
      refresh(e.getServer());
    });
  }

  /**
   * pts is a flat x,z list: {0,0, 16,0, 16,16} gives (0,0), (16,0), (16,16). The i + 1 < length
   * check drops an odd trailing value.
   */
  static Shape shape(int[] pts) {
    List<Vector2d> v = new ArrayList<>(pts.length / 2);
    for (int i = 0; i + 1 < pts.length; i += 2) {
      v.add(new Vector2d(pts[i], pts[i + 1]));
    }
    return new Shape(v);
  }

  /**
   * Places the shape at height 64 with depth testing off, so the outline is drawn over terrain.
   * Holes are set only when the piece has some. centerPosition() is called before build so the
   * marker's position comes from its shape.
   */
  static ShapeMarker marker(StateOutlines.Piece p, String label, String detail,
                            Color line, Color fill, int width) {
    var b = ShapeMarker.builder()
        .label(label)
        .detail(detail)
        .shape(shape(p.outer()), 64f)
        .lineColor(line).fillColor(fill).lineWidth(width)
        .depthTestEnabled(false);
    if (!p.holes().isEmpty()) {
      b.holes(p.holes().stream().map(BlueMapHook::shape).toArray(Shape[]::new));
    }
    return b.centerPosition().build();
  }

  /**
   * Escapes the five HTML-special characters because names are inserted into the HTML detail, so
   * "A<B" shows as text "A&lt;B". String.valueOf turns a null name into "null" instead of
   * throwing.
   */
  private static String html(String s) {
    String t = String.valueOf(s);
    StringBuilder b = new StringBuilder(t.length() + 16);
    for (int i = 0; i < t.length(); i++) {
      char ch = t.charAt(i);
      switch (ch) {
        case '&' -> b.append("&amp;");
        case '<' -> b.append("&lt;");
        case '>' -> b.append("&gt;");
        case '"' -> b.append("&quot;");
        case '\'' -> b.append("&#39;");
        default -> b.append(ch);
      }
    }
    return b.toString();
  }

  // Nether et End n'affichent pas les territoires.
  private static boolean showsClaims(BlueMapMap m) {
    // Compares case-insensitively: an id such as "world_the_end" or one containing "nether" is
    // excluded, and "world" is kept.
    String w = m.getWorld().getId().toLowerCase(Locale.ROOT);
    return !(w.contains("nether") || w.contains("the_end") || w.endsWith("_end"));
  }

  public static void forceRefresh(MinecraftServer server) {
    lastSig = ""; // garantit la reconstruction même à États inchangés
    refresh(server);
  }

  public static void refresh(MinecraftServer server) {
    BlueMapAPI a = api;
    if (a == null || !Etats.estCharge()) return;
    NationData d = NationData.get(server);
    Etats g = Etats.get();

    // One entry per owned state, made of the state id, nation id, colour and official name. Any
    // change to these produces a different signature and a rebuild. Unowned states are left out of
    // both the signature and owners.
    StringBuilder sig = new StringBuilder();
    Map<Integer, Nation> owners = new HashMap<>();
    for (Etat e : g.tous()) {
      Nation n = d.ownerOfState(e.id());
      if (n == null) continue;
      owners.put(e.id(), n);
      sig.append(e.id()).append(':').append(n.id).append(n.color())
         .append(n.officialName()).append(';');
    }

    // Rebuild aussi when a fresh map was (re)created without the set.
    boolean bordersMissing = a.getMaps().stream()
        .filter(BlueMapHook::showsClaims)
        .anyMatch(m -> !m.getMarkerSets().containsKey("pax_etats"));
    // Skips the rebuild only if ownership is unchanged and no claim-showing map is missing the
    // borders set.
    if (sig.toString().equals(lastSig) && !bordersMissing) return;
    lastSig = sig.toString();

    MarkerSet nations = MarkerSet.builder()
        .label("Nations (Pax Imperia)").toggleable(true).defaultHidden(false).build();
    for (var en : owners.entrySet()) {
      Etat e = g.parId(en.getKey());
      Nation n = en.getValue();
      // Masks off the alpha byte, so the same RGB is used fully opaque for the outline and at 35%
      // for the fill.
      int c = n.color() & 0x00FFFFFF;
      Color line = new Color(c, 1.0f);
      Color fill = new Color(c, 0.35f);
      String detail = "<b>" + html(e.nom()) + "</b><br>" + html(n.officialName())
          + (n.capitalState == e.id() ? " · capitale" : "");
      // Numbers the pieces of each state so that keys such as etat_5_0 and etat_5_1 stay distinct
      // within the set.
      int i = 0;
      for (StateOutlines.Piece p : StateOutlines.of(g, e.id())) {
        nations.put("etat_" + e.id() + "_" + (i++),
            marker(p, e.nom() + " (" + n.shortName() + ")", detail, line, fill, 2));
      }
    }

    // Set 2: ALL territories with official borders (neutral style).
    MarkerSet borders = null;
    // The borders set does not depend on ownership, so it is built only when some map lacks it.
    // Otherwise borders stays null and the sets already on the maps are left as they are.
    if (bordersMissing) {
      borders = MarkerSet.builder()
          .label("États (frontières)").toggleable(true).defaultHidden(true).build();
      Color line = new Color(0xFFFFFF, 0.35f);
      Color fill = new Color(0x000000, 0.0f);
      for (Etat e : g.tous()) {
        int i = 0;
        for (StateOutlines.Piece p : StateOutlines.of(g, e.id())) {
          borders.put("b_" + e.id() + "_" + (i++),
              marker(p, e.nom(), "<b>" + html(e.nom()) + "</b>", line, fill, 1));
        }
      }
    }

    for (BlueMapMap m : a.getMaps()) {
      if (!showsClaims(m)) continue;
      // Putting under the fixed key replaces the previous nations set on that map.
      m.getMarkerSets().put("pax_nations", nations);
      if (borders != null) m.getMarkerSets().put("pax_etats", borders);
    }
  }
}
