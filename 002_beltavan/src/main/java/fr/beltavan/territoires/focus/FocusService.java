/*
 * Decides where a nation stands on each focus of a focus tree, starts, cancels and completes the
 * current focus, and applies focus effects to the nation. The `state` function checks conditions
 * in a fixed order, and `start` relies on that order to choose its error message. A nation runs at
 * most one focus at a time, held in `currentFocus`, where an empty string means none.
 * `checkCompletion` moves that focus into `completedFocus` and then sends each effect through
 * `apply`. Every method that changes the nation also calls `setDirty` on the `NationData` so that
 * the change is saved.
 */
package fr.beltavan.territoires.focus;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.commerce.Gifts;
import fr.beltavan.territoires.nation.Nation;
import fr.beltavan.territoires.nation.NationData;
import fr.beltavan.territoires.research.ResearchTree;

import java.util.Map;

/** Logique des focus : disponibilité, démarrage, annulation, achèvement, effets. */
public final class FocusService {

  private FocusService() {}

  /**
   * Each constant carries the text shown to players. `start` lowercases this label when it builds
   * its "Impossible : …" message.
   */
  public enum State {
    DONE("Terminé"),
    CURRENT("En cours"),
    AVAILABLE("Disponible"),
    LOCKED("Prérequis manquants"),
    EXCLUSIVE("Bloqué par un choix exclusif"),
    REGIME("Pas disponible avec ce régime"),
    MEMBERS("Pas assez de joueurs dans la nation"),
    RESEARCH("Recherche requise manquante"),
    WORLD("Condition non remplie");

    public final String label;

    State(String label) {
      this.label = label;
    }
  }

  /**
   * Returns the first state that matches, in this order: done, current, exclusive, locked, regime,
   * members, research, world. For example, a focus whose prerequisites are missing and whose
   * regime is also wrong reports LOCKED, not REGIME.
   */
  public static State state(Nation n, FocusTree tree, FocusDef f) {
    if (n.completedFocus.contains(f.id())) {
      return State.DONE;
    }
    if (f.id().equals(n.currentFocus)) {
      return State.CURRENT;
    }
    if (isExcluded(n, tree, f)) {
      return State.EXCLUSIVE;
    }
    for (String r : f.requires()) {
      if (!n.completedFocus.contains(r)) return State.LOCKED;
    }
    // An empty `requiresAny` list imposes nothing. Otherwise at least one of its foci must be
    // completed.
    if (!f.requiresAny().isEmpty()
        && f.requiresAny().stream().noneMatch(n.completedFocus::contains)) {
      return State.LOCKED;
    }
    for (String r : f.requiresDecision()) {
      if (!n.decisionsDone.contains(r)) return State.LOCKED;
    }
    // When `regimes` is non-empty it acts as an allow list, and `regimesNot` is always checked as
    // a block list.
    if (!f.regimes().isEmpty() && !f.regimes().contains(n.regime)) {
      return State.REGIME;
    }
    if (f.regimesNot().contains(n.regime)) {
      return State.REGIME;
    }
    if (n.members.size() < minMembers(f)) {
      return State.MEMBERS;
    }
    for (String r : f.requiresResearch()) {
      if (!n.researchDone.contains(r)) return State.RESEARCH;
    }
    for (String w : f.requiresWorld()) {
      if (!worldMet(n, w)) return State.WORLD;
    }
    return State.AVAILABLE;
  }

  /** Branche cachée tant que ses conditions MONDE ne sont pas remplies. */
  public static boolean hidden(Nation n, FocusDef f) {
    // A focus is hidden only when it is flagged hidden, is neither done nor running, and at least
    // one world condition fails.
    if (!f.hidden() || n.completedFocus.contains(f.id()) || f.id().equals(n.currentFocus)) {
      return false;
    }
    for (String w : f.requiresWorld()) {
      if (!worldMet(n, w)) return true;
    }
    return false;
  }

  /** {@code "nation:id"} = ce pays a une nation ; {@code "home:id"} = tous ses États sont acquis. */
  public static boolean worldMet(Nation n, String cond) {
    // A condition with no colon counts as met, and so does an unknown kind in the default branch.
    int i = cond.indexOf(':');
    if (i < 0) return true;
    String kind = cond.substring(0, i);
    String country = cond.substring(i + 1);
    net.minecraft.server.MinecraftServer server =
        net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
    // With no running server, no nation data can be read, so every world condition with a prefix
    // fails.
    if (server == null) return false;
    NationData d = NationData.get(server);
    switch (kind) {
      case "nation" -> {
        Nation o = d.byCountry(country);
        // This is met only when the country is held by a nation other than the one being checked.
        // Owning the country yourself does not count.
        return o != null && !o.id.equals(n.id);
      }
      case "home" -> {
        fr.beltavan.territoires.country.CountryDef c =
            fr.beltavan.territoires.country.CountryRegistry.get(country);
        // When the state data is not loaded yet, the condition fails rather than passing by
        // default.
        if (c == null || !fr.beltavan.territoires.etats.Etats.estCharge()) return false;
        java.util.List<fr.beltavan.territoires.etats.Etat> list =
            c.secondary()
                ? fr.beltavan.territoires.nation.NationData.homeEtats(c)
                : fr.beltavan.territoires.etats.Etats.get().etatsDuPays(country);
        // An empty list of states fails, so a country with no known states can never be fully
        // held.
        if (list.isEmpty()) return false;
        for (fr.beltavan.territoires.etats.Etat e : list) {
          if (!n.states.contains(e.id())) return false;
        }
        return true;
      }
      default -> {
        return true;
      }
    }
  }

  /** Description lisible d'une condition MONDE. */
  private static String worldText(String cond) {
    int i = cond.indexOf(':');
    if (i < 0) return cond;
    fr.beltavan.territoires.country.CountryDef c =
        fr.beltavan.territoires.country.CountryRegistry.get(cond.substring(i + 1));
    // Falls back to the raw id when the country is not in the registry. Any prefix other than
    // "nation:" gets the wording about owning every state.
    String name = c == null ? cond.substring(i + 1) : c.name();
    return cond.startsWith("nation:")
        ? fr.beltavan.territoires.util.Tr.f("Requiert que la nation %s existe", name)
        : fr.beltavan.territoires.util.Tr.f("Requiert de posséder tous les États de %s", name);
  }

  /** Effectif requis : celui du focus, relevé au seuil du Parlement si le focus modifie « parlement ». */
  public static int minMembers(FocusDef f) {
    // Starts from the focus's own minimum and raises it to the parliament threshold for each "mod
    // parlement" effect. For example, a minimum of 3 with a configured threshold of 5 gives 5.
    int m = f.minMembers();
    for (FocusEffect e : f.effects()) {
      if ("mod".equals(e.type()) && "parlement".equals(e.value())) {
        m = Math.max(m, Config.get(Config.PARLIAMENT_MIN_MEMBERS));
      }
    }
    return m;
  }

  /** Choix conseillés pour débuter. */
  public static final java.util.Set<String> RECOMMENDED =
      java.util.Set.of(
          "plan_industriel",
          "reforme_monetaire",
          "cadastre_national",
          "universites",
          "reforme_armee");

  /** Nouveau régime imposé par le focus, ou null s'il n'en change pas. */
  public static fr.beltavan.territoires.country.RegimeType regimeChange(Nation n, FocusDef f) {
    // Returns the first "regime" effect whose id resolves and differs from the current regime. Ids
    // that do not resolve are skipped.
    for (FocusEffect e : f.effects()) {
      if (e.type().equals("regime")) {
        var r = fr.beltavan.territoires.country.RegimeType.byId(e.value());
        if (r == null) continue;
        // rétablir la monarchie sur un Empire : pas de changement de régime
        if (e.amount() == 1.0
            && r == fr.beltavan.territoires.country.RegimeType.MONARCHIE
            && n.regime == fr.beltavan.territoires.country.RegimeType.EMPIRE) {
          return null;
        }
        if (r != n.regime) return r;
      }
    }
    return null;
  }

  /** Détails lisibles des conditions et conséquences d'un focus. */
  public static String detail(Nation n, FocusDef f, ResearchTree rt) {
    // Builds a list of readable fragments joined with " · ". A check mark is added to each
    // condition that is already met.
    java.util.List<String> parts = new java.util.ArrayList<>();
    if (RECOMMENDED.contains(f.id()) && !n.completedFocus.contains(f.id())) {
      parts.add("★ Conseillé pour débuter");
    }
    var change = regimeChange(n, f);
    // The regime warning appears only while the focus is not yet completed. It also notes that the
    // parliament will disappear when the new regime is not a democracy.
    if (change != null && !n.completedFocus.contains(f.id())) {
      parts.add(
          fr.beltavan.territoires.util.Tr.f(
              "⚠ Votre nation deviendra : %s%s",
              change.label,
              n.parliamentActive()
                      && change != fr.beltavan.territoires.country.RegimeType.DEMOCRATIE
                  ? " (le Parlement disparaîtra)"
                  : ""));
    }
    if (!f.regimes().isEmpty() && !f.regimes().contains(n.regime)) {
      java.util.List<String> labels = new java.util.ArrayList<>();
      for (var r : f.regimes()) labels.add(r.label);
      parts.add(
          fr.beltavan.territoires.util.Tr.f(
              "Régime requis : %s (vous êtes %s ; changez de régime dans la branche Politique)",
              String.join(" ou ", labels), n.regime.label));
    }
    if (f.regimesNot().contains(n.regime)) {
      parts.add(
          fr.beltavan.territoires.util.Tr.f("Impossible sous le régime actuel (%s)", n.regime.label));
    }
    for (String dId : f.requiresDecision()) {
      fr.beltavan.territoires.decision.DecisionDef dd =
          fr.beltavan.territoires.decision.DecisionRegistry.get(dId);
      parts.add(
          fr.beltavan.territoires.util.Tr.f(
              "Après la décision « %s »%s",
              dd == null ? dId : dd.name().replace("Proclamer : ", ""),
              n.decisionsDone.contains(dId) ? " ✔" : ""));
    }
    int m = minMembers(f);
    if (m > 0) {
      parts.add(
          fr.beltavan.territoires.util.Tr.f(
              "Requiert %s joueurs dans la nation (%s actuellement)", m, n.members.size()));
    }
    for (String r : f.requiresResearch()) {
      parts.add(
          fr.beltavan.territoires.util.Tr.f(
              "Requiert la recherche « %s »%s",
              rt.nameOf(r), n.researchDone.contains(r) ? " ✔" : ""));
    }
    for (String w : f.requiresWorld()) {
      parts.add(worldText(w) + (worldMet(n, w) ? " ✔" : ""));
    }
    return String.join(" · ", parts);
  }

  private static boolean isExcluded(Nation n, FocusTree tree, FocusDef f) {
    // Counts the completed foci and the running one. Exclusivity is checked in both directions, so
    // it is enough for either focus to list the other.
    java.util.List<String> taken = new java.util.ArrayList<>(n.completedFocus);
    if (!n.currentFocus.isEmpty()) taken.add(n.currentFocus);
    for (String t : taken) {
      if (f.exclusive().contains(t)) return true;
      FocusDef other = tree.get(t);
      if (other != null && other.exclusive().contains(f.id())) return true;
    }
    return false;
  }

  /** Démarre un focus. Retourne un message d'erreur, ou null si OK. */
  public static String start(NationData d, Nation n, FocusTree tree, String focusId, long now) {
    FocusDef f = tree.get(focusId);
    if (f == null) return "Focus inconnu.";
    // Refuses to start a second focus before any state check or payment happens.
    if (!n.currentFocus.isEmpty()) return fr.beltavan.territoires.util.Tr.f("Un focus est déjà en cours : %s.", tree.nameOf(n.currentFocus));
    State s = state(n, tree, f);
    if (s == State.MEMBERS) {
      return fr.beltavan.territoires.util.Tr.f("Impossible : il faut au moins %s joueurs dans la nation (%s actuellement).", minMembers(f), n.members.size());
    }
    if (s == State.RESEARCH) return "Impossible : recherche requise manquante.";
    if (s != State.AVAILABLE)
      return fr.beltavan.territoires.util.Tr.f("Impossible : %s.", s.label.toLowerCase());
    // Political power is spent only after every check has passed. If spending fails, the nation is
    // left unchanged.
    if (!n.spendPp(f.cost(), now)) {
      return fr.beltavan.territoires.util.Tr.f("Puissance politique insuffisante (%s nécessaires).", f.cost());
    }
    n.currentFocus = f.id();
    n.focusStart = now;
    // The end time comes from the focus duration scaled by the configured focus speed.
    n.focusEnd = now + f.durationMillis(Config.get(Config.FOCUS_SPEED));
    d.setDirty();
    return null;
  }

  public static String cancel(NationData d, Nation n, FocusTree tree, long now) {
    if (n.currentFocus.isEmpty()) return "Aucun focus en cours.";
    FocusDef f = tree.get(n.currentFocus);
    // Refunds half the cost, so a cost of 70 gives back 35. An id that is not in the tree is
    // cleared with no refund.
    if (f != null) n.addPp(f.cost() / 2.0, now); // remboursement moitié
    n.currentFocus = "";
    d.setDirty();
    return null;
  }

  /** Achève le focus courant si l'échéance est atteinte. Retourne le focus achevé ou null. */
  public static FocusDef checkCompletion(NationData d, Nation n, FocusTree tree, long now) {
    // Does nothing until `now` reaches `focusEnd`.
    if (n.currentFocus.isEmpty() || now < n.focusEnd) return null;
    FocusDef f = tree.get(n.currentFocus);
    // The focus is cleared before any checks, so every path below leaves the nation with no focus
    // running.
    n.currentFocus = "";
    if (f == null) {
      d.setDirty();
      return null;
    }
    // un focus ne TERMINE qu'une fois ses conditions MONDE réellement remplies
    for (String w : f.requiresWorld()) {
      if (!worldMet(n, w)) {
        // condition non remplie : PP remboursés
        n.addPp(f.cost(), now);
        d.setDirty();
        return null;
      }
    }
    // The focus is recorded as completed before its effects are applied.
    n.completedFocus.add(f.id());
    for (FocusEffect e : f.effects()) apply(d, n, e, now);
    d.setDirty();
    return f;
  }

  /** Termine immédiatement le focus courant. */
  public static FocusDef forceComplete(NationData d, Nation n, FocusTree tree) {
    if (n.currentFocus.isEmpty()) return null;
    // Setting the end to 0 and passing 1 as the clock makes the deadline check pass. The world
    // conditions are still checked.
    n.focusEnd = 0;
    return checkCompletion(d, n, tree, 1);
  }

  /**
   * Déblocages (effet "unlock") reliés à la recherche : débloquer ces clés accorde ces technologies
   * (gratuites).
   */
  public static final Map<String, String> UNLOCK_RESEARCH = Map.ofEntries(
      Map.entry("pax_naval_1", "patrouilleur"),
      Map.entry("pax_naval_2", "destroyer"),
      Map.entry("pax_naval_3", "croiseur"),
      Map.entry("aviation", "avion_reco"),
      Map.entry("avion_reco", "avion_reco"),
      Map.entry("avion_chasseur", "chasseur"),
      Map.entry("armement_national", "fusil_verrou"),
      Map.entry("tacz_semi_auto", "fusil_semi_auto"),
      Map.entry("optiques_precision", "fusil_semi_auto"),
      // véhicules
      Map.entry("sbw_dca", "lance_roquettes"),
      Map.entry("sbw_automitrailleuse", "automitrailleuse"),
      Map.entry("sbw_char_leger", "char_leger"),
      Map.entry("sbw_char_moyen", "char_moyen"),
      // artillerie lourde
      Map.entry("sbw_obusier", "obusier"),
      Map.entry("caesar", "obusier"),
      // infrastructures
      Map.entry("train_supplementaire", "locomotive_vapeur"));

  /**
   * Accorde une recherche gratuitement avec ses effets, sans consommer de slot.
   */
  public static void grantResearch(NationData d, Nation n, String techId, long now) {
    fr.beltavan.territoires.research.ResearchDef t =
        fr.beltavan.territoires.research.ResearchRegistry.treeFor(n.countryId).get(techId);
    // Does nothing for an id that is not in the nation's country tree, or for research that is
    // already done.
    if (t == null || n.researchDone.contains(techId)) return;
    // The research is marked done before its effects run. An effect that unlocks the same
    // technology again therefore returns at the check above instead of recursing.
    n.researchDone.add(techId);
    // `putIfAbsent` keeps any earlier completion time.
    n.researchDoneAt.putIfAbsent(techId, now);
    n.researchStartedAt.remove(techId);
    // se détache de tout créneau (recherche automatique, hors créneau)
    n.researchSlots.remove(techId);
    n.researchProgress.remove(techId);
    for (FocusEffect e : t.effects()) apply(d, n, e, now);
  }

  /** Applique un effet de focus à la nation. */
  public static void apply(NationData d, Nation n, FocusEffect e, long now) {
    switch (e.type()) {
      case "idea" -> n.ideas.put(e.name(), e.text());
      // Numeric effects are truncated to int where the field is an integer. For example, an amount
      // of 2.9 adds 2.
      case "cap" -> n.capBonus += (int) e.amount();
      case "pp" -> n.addPp(e.amount(), now);
      case "pp_rate" -> {
        // Accrued power is settled before the rate changes, so time already passed accrues at the
        // old rate.
        n.updatePp(now);
        n.ppRateBonus += e.amount();
      }
      case "regime" -> {
        var r = fr.beltavan.territoires.country.RegimeType.byId(e.value());
        // "amount = 1" = rétablir la monarchie sur un Empire : le régime reste inchangé
        boolean keep =
            e.amount() == 1.0
                && r == fr.beltavan.territoires.country.RegimeType.MONARCHIE
                && n.regime == fr.beltavan.territoires.country.RegimeType.EMPIRE;
        if (r != null && !keep) d.setRegime(n, r);
      }
      case "unlock" -> {
        n.unlocks.add(e.value());
        // déblocage = attribution GRATUITE de la technologie associée, avec son contenu
        String tech = UNLOCK_RESEARCH.get(e.value());
        // An unlock key with a mapped technology grants that research. Only unmapped keys with a
        // name add an idea instead.
        if (tech != null) grantResearch(d, n, tech, now);
        else if (!e.name().isEmpty()) n.ideas.put(e.name(), e.text());
      }
      case "production" -> n.productionBonus += e.amount();
      // The amount is passed to `Gifts.queue` as an int, with the value and name.
      case "give" -> Gifts.queue(n, e.value(), (int) e.amount(), e.name());
      case "research_boost" -> {
        // e.value = catégorie (ou ALL), e.amount = %, e.text = nb de recherches (défaut 1)
        int count = 1;
        try {
          count = Integer.parseInt(e.text());
        } catch (NumberFormatException ignored) {
        }
        // Stored as "category|percent|count". For example, value ALL, amount 20 and text "3" give
        // "ALL|20|3".
        n.researchBoosts.add(e.value() + "|" + (int) e.amount() + "|" + count);
      }
      case "region" -> {
        n.activeRegions.add(e.value()); // région activée
      }
      case "claim_discount" -> {
        // e.value : "pays:id1,id2" ou "etats:id1,id2" ou un id de pays seul
        if (e.value().startsWith("pays:")) {
          for (String id : e.value().substring(5).split(",")) {
            // Discounts are added up per key, so two effects of 10 on "pays:x" give 20. The plural
            // "etats:" prefix is stored as the singular "etat:".
            n.claimDiscounts.merge("pays:" + id.trim(), (int) e.amount(), Integer::sum);
          }
        } else if (e.value().startsWith("etats:")) {
          for (String id : e.value().substring(6).split(",")) {
            n.claimDiscounts.merge("etat:" + id.trim(), (int) e.amount(), Integer::sum);
          }
        } else {
          n.claimDiscounts.merge(e.value(), (int) e.amount(), Integer::sum);
        }
      }
      case "research_slot" -> n.researchSlotBonus += (int) e.amount();
      case "contract_slot" -> n.contractSlotBonus += (int) e.amount();
      case "mod" -> {
        n.updatePp(now); // la PP cumulée avant s'accumule à l'ancien taux
        n.mods.merge(e.value(), e.amount(), Double::sum); // modificateurs (parlement, idées…)
        // e.name = nom du modificateur, e.text = description
        if (!e.name().isEmpty()) n.ideas.put(e.name(), e.text());
      }
      case "formable" -> {
        // The colour is taken from the amount cast to int. The short name falls back to the full
        // name when the text is empty.
        n.formable = e.value();
        n.formableName = e.name();
        n.formableShort = e.text().isEmpty() ? e.name() : e.text();
        n.formableColor = (int) e.amount();
      }
      case "core" -> {
        // Only the "pays:" and "etats:" forms are handled here. A value with no prefix adds
        // nothing.
        if (e.value().startsWith("pays:")) {
          for (String id : e.value().substring(5).split(",")) n.coreCountries.add(id.trim());
        } else if (e.value().startsWith("etats:")) {
          for (String id : e.value().substring(6).split(",")) {
            n.coreCountries.add("etat:" + id.trim());
          }
        }
      }
      // Uses the same prefixes as `claim_discount`. A value with no prefix is stored as it is.
      case "claim_right" -> {
        if (e.value().startsWith("pays:")) {
          for (String id : e.value().substring(5).split(",")) {
            n.claimRights.add("pays:" + id.trim());
          }
        } else if (e.value().startsWith("etats:")) {
          for (String id : e.value().substring(6).split(",")) {
            n.claimRights.add("etat:" + id.trim());
          }
        } else {
          n.claimRights.add(e.value());
        }
      }
      // Effect types not listed above are ignored.
      default -> {}
    }
  }
}
