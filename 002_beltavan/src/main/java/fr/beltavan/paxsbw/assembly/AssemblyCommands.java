/*
 * Registers the /paxsbw command tree and runs its handlers: listing build sites, listing
 * configured assembly durations per recipe, cancelling or finishing the nearest site, and removing
 * visuals around the caller. The site handlers read SiteData for a level and pick a target with
 * nearest(). They then pass the change to AssemblyService or SiteVisuals and report back through
 * messages translated by Lang. Permission level 2 gates finish and cleanup when the commands are
 * registered, while list and cancel check it inside the handler to widen what the caller may see
 * or touch.
 */
package fr.beltavan.paxsbw.assembly;

import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import fr.beltavan.paxsbw.Lang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Commandes {@code /paxsbw} : liste des chantiers, durées configurées, annulation,
 * fin forcée et nettoyage des visuels.
 */
public final class AssemblyCommands {
    /** Rayon (blocs) autour du joueur utilisé par "annuler/terminer" pour cibler le site. */
    private static final double NEAR = 12.0D;
    /** Rayon (blocs) du nettoyage "nettoyer" autour du joueur. */
    private static final double CLEANUP_RADIUS = 64.0D;

    /**
     * Each subcommand is registered twice, as a French literal and an English alias, both pointing
     * at the same handler so the two forms cannot drift apart.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();

        d.register(Commands.literal("paxsbw")
            .then(Commands.literal("chantiers").executes(AssemblyCommands::list))
            .then(Commands.literal("sites").executes(AssemblyCommands::list))                            // alias
            .then(Commands.literal("durees").executes(AssemblyCommands::durations))
            .then(Commands.literal("durations").executes(AssemblyCommands::durations))                   // alias
            .then(Commands.literal("annuler").executes(AssemblyCommands::cancelNearest))
            .then(Commands.literal("cancel").executes(AssemblyCommands::cancelNearest))                  // alias
            .then(Commands.literal("terminer").requires(s -> s.hasPermission(2)).executes(AssemblyCommands::finishNearest))
            .then(Commands.literal("finish").requires(s -> s.hasPermission(2)).executes(AssemblyCommands::finishNearest)) // alias
            .then(Commands.literal("nettoyer").requires(s -> s.hasPermission(2)).executes(AssemblyCommands::cleanup))
            .then(Commands.literal("cleanup").requires(s -> s.hasPermission(2)).executes(AssemblyCommands::cleanup))      // alias
        );
    }

    // ===== /paxsbw chantiers : liste les assemblages (les miens, ou tous si OP) =====

    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.getPlayer();
        // Admins see every site with the owner name appended; other callers see only sites whose
        // owner matches their UUID.
        boolean admin = src.hasPermission(2);
        String lang = Lang.of(src);
        int n = 0;
        // Sites are stored per level, so every server level is scanned, and game time is read per
        // level because progress and remaining time are measured against that level's clock.
        for (ServerLevel level : src.getServer().getAllLevels()) {
            long now = level.getGameTime();
            for (BuildSite s : SiteData.get(level).all()) {
                // A non-player source without permission 2 has no UUID to compare, so it matches
                // no site.
                if (!admin && (player == null || !s.owner.equals(player.getUUID()))) continue;
                n++;
                MutableComponent line = Component.literal("• ").withStyle(ChatFormatting.GOLD)
                    .append(AssemblyService.vehicleName(s).copy().withStyle(ChatFormatting.WHITE))
                    .append(" ")
                    .append(Lang.msg(lang, "paxsbw.cmd.line",
                            AssemblyService.percent(s, now, lang),
                            AssemblyService.formatDuration(s.remainingTicks(now)),
                            s.zone.getCenter().toShortString(),
                            level.dimension().location().getPath()).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(admin ? " — " + s.ownerName : "").withStyle(ChatFormatting.GRAY));
                src.sendSystemMessage(line);
            }
        }
        if (n == 0) src.sendSystemMessage(Lang.msg(lang, "paxsbw.cmd.none").withStyle(ChatFormatting.GRAY));
        // The result is the number of listed sites; at zero the "none" message was sent instead.
        return n;
    }

    // ===== /paxsbw durees : durées configurées par recette d'assemblage =====

    private static int durations(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String lang = Lang.of(src);
        // Local record used only to sort and group the output by category.
        record Row(VehicleAssemblingRecipe.Category cat, Component name, long ticks) {}
        List<Row> rows = new ArrayList<>();
        List<String> broken = new ArrayList<>();
        for (RecipeHolder<?> h : src.getServer().getRecipeManager().getRecipes()) {
            if (!(h.value() instanceof VehicleAssemblingRecipe r)) continue;
            String e = r.result.entityTypeString;
            // Recipes without an entity type string are skipped silently and are not reported as
            // broken.
            if (e == null || e.isEmpty()) continue;
            ResourceLocation id = ResourceLocation.tryParse(e);
            // A malformed id (tryParse gives null) and a well-formed id with no registered entity
            // both end with a null type and go to the broken list together with the recipe id.
            EntityType<?> type = id == null ? null : EntityType.byString(e).orElse(null);
            if (type == null) {
                broken.add(Lang.str(lang, "paxsbw.cmd.broken_line", e, h.id()));
                continue;
            }
            rows.add(new Row(r.category, type.getDescription(),
                AssemblyService.durationTicks(src.getServer(), r, id)));
        }
        // Enums compare by declaration order, so rows are grouped by category and then sorted by
        // ascending ticks; for example (B,300),(A,600),(A,200) becomes (A,200),(A,600),(B,300).
        // The grouping lets each header below be printed once.
        rows.sort(Comparator.comparing(Row::cat).thenComparingLong(Row::ticks));
        VehicleAssemblingRecipe.Category last = null;
        for (Row row : rows) {
            // Reference comparison is enough for enum constants; a header is emitted whenever the
            // category changes, including for the first row, because last starts as null.
            if (row.cat() != last) {
                last = row.cat();
                src.sendSystemMessage(Lang.msg(lang, "paxsbw.cmd.durations_header",
                    Lang.str(lang, "paxsbw.category." + last.typeName),
                    AssemblyService.baseMinutes(last)).withStyle(ChatFormatting.GOLD));
            }
            src.sendSystemMessage(Component.literal("  ")
                .append(row.name().copy().withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" : " + AssemblyService.formatDuration(row.ticks()))
                    .withStyle(ChatFormatting.GRAY)));
        }
        if (!broken.isEmpty()) {
            src.sendSystemMessage(Lang.msg(lang, "paxsbw.cmd.broken").withStyle(ChatFormatting.RED));
            for (String b : broken)
                src.sendSystemMessage(Component.literal("  " + b).withStyle(ChatFormatting.GRAY));
        }
        // Only valid rows are counted; broken recipes do not add to the result.
        return rows.size();
    }

    // ===== /paxsbw annuler : annule le chantier le plus proche (par son propriétaire/OP) =====

    private static int cancelNearest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // With no player, the owner filter is null, which means nearest() accepts any site; the
        // ownership check below then rejects such a caller unless it has permission 2.
        BuildSite site = src.hasPermission(2) && src.getPlayer() != null
            ? nearest(src, null)                                          // OP : ignore le propriétaire
            : nearest(src, src.getPlayer() != null ? src.getPlayer().getUUID() : null);
        String lang = Lang.of(src);
        if (site == null) {
            // NEAR is shown as a whole number of blocks (12).
            src.sendFailure(Lang.msg(lang, "paxsbw.cmd.nearest_none", (int) NEAR));
            return 0;
        }
        ServerPlayer player = src.getPlayer();
        // This check is needed because the no-player branch searched without an owner filter.
        boolean allowed = src.hasPermission(2)
            || (player != null && site.owner.equals(player.getUUID()));
        if (!allowed) {
            src.sendFailure(Lang.msg(lang, "paxsbw.cmd.not_owner", site.ownerName));
            return 0;
        }
        AssemblyService.cancel(src.getLevel(), site, "paxsbw.reason.cancelled_by", src.getTextName());
        // Passing true also broadcasts the success message to operators.
        src.sendSuccess(() -> Lang.msg(lang, "paxsbw.cmd.cancelled").withStyle(ChatFormatting.YELLOW), true);
        return 1;
    }

    // ===== /paxsbw terminer (admin) : assemble le véhicule du site le plus proche =====

    private static int finishNearest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // No owner filter is applied; the permission check was enforced at registration.
        BuildSite site = nearest(src, null);
        String lang = Lang.of(src);
        if (site == null) {
            src.sendFailure(Lang.msg(lang, "paxsbw.cmd.nearest_none", (int) NEAR));
            return 0;
        }
        AssemblyService.finish(src.getLevel(), site);
        src.sendSuccess(() -> Lang.msg(lang, "paxsbw.cmd.finished").withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    // ===== /paxsbw nettoyer (admin) : purge des visuels autour du joueur =====

    private static int cleanup(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String lang = Lang.of(src);
        // The count returned by SiteVisuals.cleanup is both shown to the caller and used as the
        // command result.
        int n = SiteVisuals.cleanup(src.getLevel(), src.getPosition(), CLEANUP_RADIUS);
        src.sendSuccess(() -> Lang.msg(lang, "paxsbw.cmd.cleaned", n, (int) CLEANUP_RADIUS)
            .withStyle(ChatFormatting.GREEN), true);
        return n;
    }

    // ===== site le plus proche du joueur =====

    /** Site le plus proche (dist² min avec table/zone) ; filtré par propriétaire si non null. null si aucun à moins de NEAR. */
    private static BuildSite nearest(CommandSourceStack src, UUID owner) {
        Vec3 pos = src.getPosition();
        BuildSite best = null;
        // Starting at NEAR² (144) keeps only sites within 12 blocks and avoids any square root.
        double bestDist = NEAR * NEAR;
        for (BuildSite s : SiteData.get(src.getLevel()).all()) {
            if (owner != null && !s.owner.equals(owner)) continue;
            // The squared distance to the zone box is 0 when the caller stands inside the zone;
            // taking the minimum with the table-centre distance lets standing near either one
            // count.
            double d = s.zoneAabb().distanceToSqr(pos);
            double dt = s.tableOrigin.getCenter().distanceToSqr(pos);
            double m = Math.min(d, dt);
            // With <=, a tie goes to the site iterated later. For example, a zone at 200 and a
            // table at 100 gives m=100, which is within 144 and is chosen, until another site with
            // m=50 replaces it.
            if (m <= bestDist) { bestDist = m; best = s; }
        }
        return best;
    }

    /**
     * Private constructor: the class only holds static handlers.
     */
    private AssemblyCommands() {}
}
