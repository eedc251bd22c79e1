package fr.beltavan.territoires.event;

import fr.beltavan.territoires.Config;
import fr.beltavan.territoires.util.Tr;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Effets des mods Kaleidoscope : leurs effets sont annulés (sauf ceux que la
 *  config conserve), un repas près d'un restaurant rassasie mieux, et les
 *  boissons alcoolisées rendent ivre selon le nombre de verres bus dans une
 *  fenêtre glissante (seuils en config). */
public final class KaleidoscopeEffects {
    private KaleidoscopeEffects() {}

    // Joueurs en pleine absorption d'un objet (manger/boire)
    private static final Set<UUID> CONSUMING = new HashSet<>();
    // Joueurs qui viennent d'interagir avec un bloc Kaleidoscope (ce tick)
    private static final Set<UUID> CLICKED = new HashSet<>();
    /**
     * Counts server ticks only while the feature is on, to pace the once-per-second sweep.
     */
    private static int ticks;

    public static void register(IEventBus bus) {
        // HIGHEST, so the denial is set before lower-priority Applicable listeners run.
        bus.addListener(EventPriority.HIGHEST, KaleidoscopeEffects::onApplicable);

        // Début d'absorption d'un objet Kaleidoscope : on marque le joueur.
        bus.addListener((LivingEntityUseItemEvent.Start e) -> {
            if (!on() || !(e.getEntity() instanceof ServerPlayer sp)) return;
            if (kaleido(e.getItem())) CONSUMING.add(sp.getUUID());
        });
        // On lâche la marque si l'absorption est interrompue.
        bus.addListener((LivingEntityUseItemEvent.Stop e) -> CONSUMING.remove(e.getEntity().getUUID()));
        // Runs after the other Finish listeners. A consumption counts if it was marked at Start or
        // the item itself is from a listed mod.
        bus.addListener(EventPriority.LOWEST, (LivingEntityUseItemEvent.Finish e) -> {
            if (!(e.getEntity() instanceof ServerPlayer sp)) return;
            // The mark is dropped before the on() check, so it is cleared even when the feature is
            // off.
            boolean was = CONSUMING.remove(sp.getUUID());
            if (!on() || !(was || kaleido(e.getItem()))) return;
            restaurant(sp);
            if (!alcohol(e.getItem())) return;
            // The count includes this glass. With a drunk threshold of 4, glasses 1–3 give a bonus
            // and the 4th does not.
            int glasses = glass(sp);
            drunk(sp);
            // Une fois ivre, plus aucun bonus de boisson.
            if (glasses < Config.get(Config.KALEIDO_DRUNK_DRINKS))
                bonus(sp, e.getItem());
            drunkLevel(sp, glasses);
        });

        // Interaction avec un bloc Kaleidoscope.
        bus.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!on() || e.getLevel().isClientSide()
                    || !(e.getEntity() instanceof ServerPlayer sp)) return;
            var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(
                    e.getLevel().getBlockState(e.getPos()).getBlock());
            // Block namespaces match listed mods by prefix, as items do.
            if (kaleidoNs(id.getNamespace())) CLICKED.add(sp.getUUID());
        });

        // Toutes les secondes : retrait des effets interdits encore actifs.
        bus.addListener((ServerTickEvent.Post e) -> {
            // Cleared every tick, even when off, so a click mark lasts only until the end of its
            // tick.
            CLICKED.clear();
            if (!on() || ++ticks % 20 != 0) return;
            for (ServerPlayer sp : e.getServer().getPlayerList().getPlayers()) {
                // Effects are collected first, then removed, so the active-effect map is not
                // changed while it is iterated.
                java.util.List<net.minecraft.core.Holder<MobEffect>> remove = new java.util.ArrayList<>();
                for (MobEffectInstance i : sp.getActiveEffects())
                    if (forbidden(i.getEffect())) remove.add(i.getEffect());
                for (var h : remove) sp.removeEffect(h);
                // Plus d'objet en cours d'usage : on lâche la marque.
                if (!sp.isUsingItem()) CONSUMING.remove(sp.getUUID());
            }
        });
    }

    /** Un restaurant à portée (16 blocs) sert son repas : +3 faim. */
    static void restaurant(ServerPlayer sp) {
        fr.beltavan.territoires.company.Companies cs =
                fr.beltavan.territoires.company.Companies.get(sp.getServer());
        // Le resto à portée doit être DANS la dimension du joueur : sinon un
        // plat mangé au Nether servirait ses combles (coordonnées communes).
        String dim = sp.level().dimension().location().toString();
        for (fr.beltavan.territoires.company.Companies.Company co : cs.all())
            if (co.category == fr.beltavan.territoires.company.Companies.Category.RESTAURANT
                    && co.siege != null && dim.equals(co.siegeDim) && co.siege.distSqr(sp.blockPosition()) <= 256) {
                sp.getFoodData().eat(3, 0.6f);
                // Le plat est servi tout chaud : régénération de 5 s.
                force(sp, net.minecraft.world.effect.MobEffects.REGENERATION, 5, 0);
                sp.displayClientMessage(
                        Tr.c(Tr.f("Servi chez %s : le repas rassasie mieux.", co.name))
                                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
                return;
            }
    }

    // --- Ivresse : verres de la fenêtre glissante, un par joueur --------------
    // Pur compteur en mémoire, rien n'est persisté.
    private static final java.util.Map<UUID, java.util.ArrayDeque<Long>> GLASSES = new java.util.HashMap<>();

    /** Enregistre une absorption et renvoie le nombre de verres dans la
     *  fenêtre (ce verre-ci compris). */
    static int glass(ServerPlayer sp) {
        long now = System.currentTimeMillis();
        // The window is configured in minutes: 5 gives 300 000 ms. It uses wall-clock time, so
        // glasses age out while offline too.
        long window = Config.get(Config.KALEIDO_DRINK_WINDOW) * 60_000L;
        java.util.ArrayDeque<Long> q = GLASSES.computeIfAbsent(sp.getUUID(), k -> new java.util.ArrayDeque<>());
        while (!q.isEmpty() && now - q.peekFirst() > window) q.pollFirst();
        q.addLast(now);
        return q.size();
    }

    /** Applique les malus du niveau d'ivresse atteint selon le nombre de
     *  verres de la fenêtre (éméché, ivre, ivre mort). */
    static void drunkLevel(ServerPlayer sp, int glasses) {
        // Checked highest first, assuming tipsy ≤ drunk ≤ wasted. With 2/4/6, five glasses give
        // the drunk level.
        int tipsy = Config.get(Config.KALEIDO_TIPSY_DRINKS);
        int drunk = Config.get(Config.KALEIDO_DRUNK_DRINKS);
        int wasted = Config.get(Config.KALEIDO_WASTED_DRINKS);
        if (glasses >= wasted) {
            // The amplifier is zero-based: 2 is level III.
            force(sp, MobEffects.MOVEMENT_SLOWDOWN, 120, 2);
            force(sp, MobEffects.WEAKNESS, 120, 1);
            force(sp, MobEffects.DIG_SLOWDOWN, 120, 1);
            force(sp, MobEffects.BLINDNESS, 6, 0);
            add(sp, MobEffects.CONFUSION, 800);
            sp.displayClientMessage(Tr.c("Ivre mort : vous ne tenez plus debout.").withStyle(ChatFormatting.DARK_RED),
                    true);
        } else if (glasses >= drunk) {
            force(sp, MobEffects.MOVEMENT_SLOWDOWN, 90, 1);
            force(sp, MobEffects.WEAKNESS, 90, 0);
            force(sp, MobEffects.DIG_SLOWDOWN, 90, 0);
            add(sp, MobEffects.CONFUSION, 500);
            sp.displayClientMessage(Tr.c("Vous \u00eates ivre : plus aucun bonus, et la t\u00eate tourne.")
                    .withStyle(ChatFormatting.RED), true);
        } else if (glasses >= tipsy) {
            force(sp, MobEffects.MOVEMENT_SLOWDOWN, 60, 0);
            add(sp, MobEffects.CONFUSION, 200);
            sp.displayClientMessage(Tr.c("Vous \u00eates \u00e9m\u00e9ch\u00e9 : doucement sur la bouteille.")
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Pose un effet sans jamais affaiblir un effet plus fort ou plus long déjà
     *  actif ; les marques CONSUMING/CLICKED sont levées le temps de l'ajout
     *  pour qu'onApplicable ne le refuse pas. */
    private static void force(LivingEntity le, net.minecraft.core.Holder<MobEffect> h, int seconds, int amp) {
        MobEffectInstance cur = le.getEffect(h);
        if (cur != null && cur.getAmplifier() > amp) return;
        // On n'affaiblit en rien ce qui existe déjà.
        int d = Math.max(seconds * 20, cur != null && cur.getAmplifier() >= amp
                ? cur.getDuration() : 0);
        boolean was = CONSUMING.remove(le.getUUID());
        boolean clicked = CLICKED.remove(le.getUUID());
        le.addEffect(new MobEffectInstance(h, d, amp, false, true, true));
        if (was) CONSUMING.add(le.getUUID());
        if (clicked) CLICKED.add(le.getUUID());
    }

    // --- Sources d'effets (listes lues dans la config) ---------------------------

static boolean on() { return Config.get(Config.KALEIDO_CANCEL); }
    static boolean kaleidoNs(String ns) {
        for (String p : Config.strings(Config.KALEIDO_MODS))
            if (!p.isBlank() && ns.startsWith(p.trim())) return true;
        return false;
    }
    static boolean kaleido(ItemStack st) {
        if (st.isEmpty()) return false;
        return kaleidoNs(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace());
    }
    static String id(net.minecraft.core.Holder<MobEffect> h) {
        return h.unwrapKey().map(k -> k.location().toString()).orElse("");
    }
    /** Effet conservé malgré l'annulation (liste de la config). */
    static boolean kept(net.minecraft.core.Holder<MobEffect> h) {
        // Kept effects need the exact full id, e.g. "namespace:path".
        return Config.strings(Config.KALEIDO_KEPT).contains(id(h));
    }
    static boolean forbidden(net.minecraft.core.Holder<MobEffect> h) {
        String s = id(h); int c = s.indexOf(':');
        // The id needs a non-empty namespace before ':' to be forbidden.
        return c > 0 && kaleidoNs(s.substring(0, c)) && !kept(h);
    }
    /** Boisson alcoolisée : espace de noms listé en config, aucun mot « doux »
     *  dans l'identifiant, et l'objet se boit. */
    static boolean alcohol(ItemStack st) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem());
        // Alcohol mods need an exact namespace match, unlike kaleidoNs. Soft words are compared as
        // written against the lowercased path.
        if (!Config.strings(Config.KALEIDO_ALCOHOL_MODS).contains(id.getNamespace())) return false;
        // Boissons sans alcool : reconnues par les mots-clés de la config.
        String p = id.getPath().toLowerCase(java.util.Locale.ROOT);
        for (String w : Config.strings(Config.KALEIDO_SOFT_WORDS))
            if (!w.isBlank() && p.contains(w)) return false;
        return st.getUseAnimation() == net.minecraft.world.item.UseAnim.DRINK;
    }

    // --- Annulations d'effets ---------------------------------------------------

    private static void onApplicable(MobEffectEvent.Applicable e) {
        if (!on()) return;
        net.minecraft.core.Holder<MobEffect> h = e.getEffectInstance().getEffect();
        boolean deny = forbidden(h);
        // While eating or just after clicking a listed block, every non-kept effect is refused,
        // vanilla ones included.
        if (!deny && e.getEntity() instanceof ServerPlayer sp
                && (CONSUMING.contains(sp.getUUID()) || CLICKED.contains(sp.getUUID())))
            deny = !kept(h); // seuls les effets conservés passent
        if (deny) e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    // --- Ivresse ---------------------------------------------------------------

    /** Chaque verre : nausée, plus l'effet éméché de kaleidoscope_tavern s'il existe. */
    static void drunk(LivingEntity le) {
        int nausea = Config.get(Config.KALEIDO_NAUSEA_SECONDS) * 20;
        // On prolonge sur la durée existante.
        add(le, MobEffects.CONFUSION, nausea);
        java.util.Optional<net.minecraft.core.Holder.Reference<MobEffect>> tipsy = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
                .getHolder(net.minecraft.resources.ResourceLocation.parse("kaleidoscope_tavern:slightly_tipsy"));
        tipsy.ifPresent(t -> add(le, t, Config.get(Config.KALEIDO_TIPSY_SECONDS) * 20));
    }

    /** Bonus de boisson : règles « mot=effet,secondes,niveau » de la config,
     *  « * » servant de règle par défaut. */
    static void bonus(LivingEntity le, ItemStack st) {
        String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).getPath().toLowerCase(java.util.Locale.ROOT);
        String chosen = null, fallback = null;
        java.util.List<? extends String> rules;
        // If reading the configured list throws, the default list is used.
        try { rules = Config.KALEIDO_BONUS.get(); } catch (RuntimeException ex) { rules = Config.KALEIDO_BONUS.getDefault(); }
        for (Object o : rules) {
            String rule = String.valueOf(o); int eq = rule.indexOf('=');
            if (eq <= 0) continue;
            String key = rule.substring(0, eq).trim().toLowerCase(java.util.Locale.ROOT);
            // Only the first "*" rule is kept. The first key contained in the path wins, in list
            // order.
            if (key.equals("*")) { if (fallback == null) fallback = rule.substring(eq + 1); }
            else if (path.contains(key)) { chosen = rule.substring(eq + 1); break; }
        }
        if (chosen == null) chosen = fallback;
        if (chosen == null) return;
        String[] p = chosen.split(",");
        try {
            java.util.Optional<net.minecraft.core.Holder.Reference<MobEffect>> h = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(net.minecraft.resources.ResourceLocation.parse(p[0].trim()));
            if (h.isEmpty()) return;
            // Defaults are 30 s and level I. "speed,20,3" gives 400 ticks with the amplifier
            // clamped to 1, i.e. level II.
            int ticks = (p.length > 1 ? Integer.parseInt(p[1].trim()) : 30) * 20;
            int amp = Math.max(0, Math.min(1, (p.length > 2 ? Integer.parseInt(p[2].trim()) : 1) - 1)); // niveau I ou II
            if (ticks <= 0) return;
            // Un effet du même type déjà au moins aussi long et aussi fort reste intact.
            MobEffectInstance cur = le.getEffect(h.get());
            if (cur != null && cur.getDuration() >= ticks && cur.getAmplifier() >= amp) return;
            // Marques levées le temps de l'ajout, sinon onApplicable le refuserait.
            boolean was = CONSUMING.remove(le.getUUID());
            boolean clicked = CLICKED.remove(le.getUUID());
            le.addEffect(new MobEffectInstance(h.get(), ticks, amp, false, true, true));
            if (was) CONSUMING.add(le.getUUID());
            if (clicked) CLICKED.add(le.getUUID());
        } catch (RuntimeException ignored) { }
    }

    /**
     * Always amplifier 0, with the total capped at 3600 ticks: 3000 left plus 800 gives 3600.
     */
    private static void add(LivingEntity le, net.minecraft.core.Holder<MobEffect> h, int ticks) {
        // Prolonge la durée existante, plafonnée à 3600 ticks.
        MobEffectInstance cur = le.getEffect(h);
        int d = Math.min(3600, ticks + (cur == null ? 0 : cur.getDuration()));
        boolean was = CONSUMING.remove(le.getUUID());
        le.addEffect(new MobEffectInstance(h, d, 0, false, true, true));
        if (was) CONSUMING.add(le.getUUID());
    }
}
