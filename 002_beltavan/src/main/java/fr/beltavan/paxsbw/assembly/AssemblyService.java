/*
 * Runs the server-side flow that turns a click on a vehicle assembling table into a timed build
 * site, and later either spawns the finished vehicle or refunds part of the materials.
 * handleAssemble is the entry point: it validates table, recipe, vehicle type, zone size and zone
 * contents, and only then removes ingredients. Each site is recorded in the level's SiteData,
 * synced to clients through PaxNetwork and given visuals; finish and cancel remove it the same
 * way. Duration comes from config overrides or from a category base time scaled by vehicle health
 * and ingredient count, and the formatting helpers turn ticks and progress into chat text.
 */
package fr.beltavan.paxsbw.assembly;

import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.property.BlockPart;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingIngredient;
import com.atsuishio.superbwarfare.recipe.vehicle.VehicleAssemblingRecipe;

import fr.beltavan.paxsbw.Lang;
import fr.beltavan.paxsbw.PaxSbw;
import fr.beltavan.paxsbw.PaxSbwConfig;
import fr.beltavan.paxsbw.network.PaxNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Cœur du système : démarrage d'un chantier, consommation des ingrédients, durée,
 * fin de chantier (apparition du véhicule), annulation (remboursement).
 */
public final class AssemblyService {

    /**
     * Twenty game ticks per second times sixty seconds; every minute-to-tick conversion and the
     * tick-based formatters depend on this factor.
     */
    public static final int TICKS_PER_MINUTE = 1200;

    private AssemblyService() {
    }

    // ------------------------------------------------------------------ démarrage

    /**
     * Tente de lancer un chantier pour la recette demandée au clic sur « ASSEMBLER ».
     *
     * @return {@code false} pour laisser SBW assembler normalement, {@code true}
     * si l'action est prise en charge (chantier lancé ou refus signalé au joueur).
     */
    public static boolean handleAssemble(VehicleAssemblingMenu menu, ContainerLevelAccess access, boolean isMobileAssembling,
                                         ResourceLocation recipeId, ServerPlayer player) {
        // When the feature is off or a creative player has bypass enabled, returning false lets
        // the original table assemble instantly with no site.
        if (!PaxSbwConfig.ASSEMBLY_ENABLED.get()) {
            return false;
        }
        if (player.isCreative() && PaxSbwConfig.CREATIVE_BYPASS.get()) {
            return false;
        }
        // Any exception during validation is logged and reported, and true is returned so the
        // original assembly does not run after a half-finished attempt.
        try {
            return start(menu, access, isMobileAssembling, recipeId, player);
        } catch (Exception ex) {
            PaxSbw.LOGGER.error("[PaxSbw] Erreur au lancement d'un chantier", ex);
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.internal")));
            return true;
        }
    }

    private static boolean start(VehicleAssemblingMenu menu, ContainerLevelAccess access, boolean isMobileAssembling,
                                 ResourceLocation recipeId, ServerPlayer player) {
        // Mobile tables never create sites: depending on config they either fall back to the
        // original behaviour or are refused outright.
        if (isMobileAssembling) {
            // Tables mobiles : pas de chantier ; soit SBW assemble directement, soit on refuse.
            if (PaxSbwConfig.ALLOW_MOBILE_TABLE.get()) {
                return false; // comportement d'origine
            }
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.mobile_table")));
            return true;
        }

        ServerLevel level = player.serverLevel();
        RecipeManager rm = level.getRecipeManager();
        VehicleAssemblingRecipe recipe = menu.getRecipeById(recipeId, rm);
        // An unknown recipe id is passed back to the original handler rather than being refused
        // here.
        if (recipe == null) {
            return false;
        }

        // Yields the table position if the access is bound to one; otherwise the attempt ends
        // without consuming anything.
        BlockPos clicked = access.evaluate((lvl, pos) -> pos).orElse(null);
        if (clicked == null) {
            return true; // table disparue : on s'arrête sans rien débiter
        }
        BlockState state = level.getBlockState(clicked);
        if (!(state.getBlock() instanceof VehicleAssemblingTableBlock)) {
            return true; // idem
        }

        Direction facing = state.getValue(VehicleAssemblingTableBlock.FACING);
        BlockPart part = state.getValue(VehicleAssemblingTableBlock.BLOCK_PART);
        // Converts whichever part of the multi-block table was clicked into its anchor block, so
        // every part of one table maps to the same site key in SiteData.
        BlockPos origin = part.relativeNegative(clicked, facing);

        SiteData data = SiteData.get(level);
        long now = level.getGameTime();

        // Une table de montage ne sert qu'à un chantier à la fois.
        BuildSite existing = data.byTable(origin);
        if (existing != null) {
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.table_busy",
                    vehicleName(existing), percent(existing, now, Lang.of(player)),
                    formatDuration(existing.remainingTicks(now)))));
            return true;
        }

        int max = PaxSbwConfig.MAX_SITES_PER_PLAYER.get();
        // The limit is counted across all dimensions; a configured maximum of zero or less
        // disables it.
        if (max > 0 && countAllSites(player) >= max) {
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.max_sites", max)));
            return true;
        }

        // Résultat : copie fraîche pour ne rien partager avec la recette SBW.
        ItemStack result = recipe.getResultItem(level.registryAccess()).copy();
        String entityString = recipe.result.entityTypeString;
        // A blank or unparsable entity string leaves entityId null, and the recipe then counts as
        // having no vehicle to spawn.
        ResourceLocation entityId = (entityString == null || entityString.isEmpty())
                ? null : ResourceLocation.tryParse(entityString);
        EntityType<?> type = entityId == null ? null : EntityType.byString(entityId.toString()).orElse(null);
        // A parsable id that names no registered entity type is refused and logged, rather than
        // falling back to the original assembly.
        if (entityId != null && type == null) {
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.unknown_vehicle", entityString)));
            PaxSbw.LOGGER.warn("[PaxSbw] Recette {} : véhicule {} introuvable", recipeId, entityString);
            return true;
        }
        // Pas d'entité à faire apparaître : on laisse SBW procéder normalement.
        if (type == null) {
            return false;
        }

        // Dimensions du véhicule.
        VehicleSize.Size size = VehicleSize.of(level.getServer(), entityId, type);

        BoundingBox zone = computeZone(origin, facing, size);
        if (zone == null) {
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.too_big", PaxSbwConfig.ZONE_MAX_SIZE.get())));
            return true;
        }
        // Recipes in the WATER category are checked as naval, which changes what ZoneChecker
        // accepts inside the zone.
        boolean naval = recipe.category == VehicleAssemblingRecipe.Category.WATER;
        ZoneChecker.Problem problem = ZoneChecker.check(level, zone, data, naval);
        if (problem != null) {
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.zone",
                    Lang.msg(player, problem.key(), problem.args()),
                    zone.getXSpan() + "×" + zone.getZSpan() + "×" + zone.getYSpan())));
            ZoneChecker.showOutline(level, player, zone);
            return true;
        }

        // Tout est validé : maintenant seulement on retire les ingrédients.
        List<ItemStack> consumed = consumeIngredients(player, recipe);
        if (consumed == null) {
            player.sendSystemMessage(red(Lang.msg(player, "paxsbw.error.materials")));
            return true;
        }

        // Blocks that ZoneChecker treats as clearable are removed only now, once materials are
        // taken and the site is certain to be created.
        ZoneChecker.clearSoftBlocks(level, zone);

        long duration = durationTicks(level.getServer(), recipe, entityId);
        // The consumed stacks are stored with the site so that cancel can refund them later.
        BuildSite site = new BuildSite(UUID.randomUUID(), origin, facing, zone, recipeId, entityId, result,
                size.width(), size.length(), size.height(),
                now, duration, player.getUUID(), player.getGameProfile().getName(), consumed);
        data.add(site);
        if (PaxSbwConfig.VISUALS.get()) {
            SiteVisuals.spawn(level, site, now);
        }
        // Clients receive the updated site list right after the site is added.
        PaxNetwork.sendSites(level);

        level.playSound(null, clicked, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.8f, 0.8f);
        player.sendSystemMessage(Lang.msg(player, "paxsbw.started", vehicleName(site).copy().withStyle(ChatFormatting.WHITE),
                formatDuration(duration), zone.getXSpan() + "×" + zone.getZSpan() + "×" + zone.getYSpan())
                .withStyle(ChatFormatting.GOLD));

        // Resynchronise l'inventaire du joueur, puis ferme l'écran de la table.
        player.inventoryMenu.broadcastFullState();
        player.closeContainer();
        return true;
    }

    // ------------------------------------------------------------------ géométrie

    static BoundingBox computeZone(BlockPos origin, Direction facing, VehicleSize.Size size) {
        // Builds a box next to the table on the side it faces: width runs across the facing
        // direction and is centred on the table, depth runs outward, and gap blocks separate it
        // from the table. Example with margin 1, gap 1 and a 2.5 × 4.0 × 2.2 vehicle: width
        // ceil(2.49)+2 = 5, depth ceil(3.99)+2 = 6, height ceil(2.19)+1 = 4. The 0.01 subtraction
        // keeps an exact 4.0 at 4 instead of rounding up to 5. Only width and depth are checked
        // against ZONE_MAX_SIZE.
        int margin = PaxSbwConfig.ZONE_MARGIN.get();
        int gap = PaxSbwConfig.ZONE_GAP.get();
        // Empreinte au sol = empattement/voie (marges incluses), sans hauteur.
        int width = (int) Math.ceil(size.width() - 0.01) + 2 * margin;
        int depth = (int) Math.ceil(size.length() - 0.01) + 2 * margin;
        // Hauteur du véhicule, plus un bloc au-dessus.
        int height = (int) Math.ceil(size.height() - 0.01) + 1;
        if (width > PaxSbwConfig.ZONE_MAX_SIZE.get() || depth > PaxSbwConfig.ZONE_MAX_SIZE.get()) {
            return null;
        }
        // Emprise de la table : on encadre toutes ses parties.
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Takes the min and max X and Z over every table part placed from the anchor, so the zone
        // sits beside the whole multi-block footprint.
        for (BlockPart p : BlockPart.values()) {
            BlockPos b = p.relative(origin, facing);
            minX = Math.min(minX, b.getX());
            maxX = Math.max(maxX, b.getX());
            minZ = Math.min(minZ, b.getZ());
            maxZ = Math.max(maxZ, b.getZ());
        }
        int minY = origin.getY();
        int maxY = minY + height - 1;
        // Centre de la table, sur lequel la zone est alignée latéralement.
        final double cx = (minX + maxX + 1) / 2.0;
        final double cz = (minZ + maxZ + 1) / 2.0;
        final int latMinX = (int) Math.floor(cx - width / 2.0);
        final int latMinZ = (int) Math.floor(cz - width / 2.0);

        switch (facing) {
            case EAST: // la zone s'étend vers +X
                // With maxX = 12, gap 1 and depth 6, the zone runs from X 14 to 19, exactly depth
                // blocks; the other three facings mirror this arithmetic.
                return new BoundingBox(maxX + 1 + gap, minY, latMinZ, maxX + gap + depth, maxY, latMinZ + width - 1);
            case WEST:
                return new BoundingBox(minX - gap - depth, minY, latMinZ, minX - 1 - gap, maxY, latMinZ + width - 1);
            case SOUTH:
                return new BoundingBox(latMinX, minY, maxZ + 1 + gap, latMinX + width - 1, maxY, maxZ + gap + depth);
            default: // NORTH
                return new BoundingBox(latMinX, minY, minZ - gap - depth, latMinX + width - 1, maxY, minZ - 1 - gap);
        }
    }

    // ------------------------------------------------------------------ ingrédients

    /**
     * Retire les ingrédients de la recette de l'inventaire. Tout-ou-rien :
     * retourne {@code null} (et ne touche à rien) si un ingrédient manque.
     */
    static List<ItemStack> consumeIngredients(ServerPlayer player, VehicleAssemblingRecipe recipe) {
        // Works in two passes: the first only plans removals against a copy of each slot's count,
        // and the second removes items, so a missing ingredient returns null before the inventory
        // is touched.
        Inventory inv = player.getInventory();
        int size = inv.getContainerSize();
        int[] available = new int[size];
        for (int i = 0; i < size; i++) {
            available[i] = inv.getItem(i).getCount();
        }
        int[] take = new int[size];
        for (VehicleAssemblingIngredient ing : recipe.inputs) {
            int need = ing.count;
            // Slots are scanned in inventory order and each ingredient claims what it needs
            // greedily; because available is shared, items claimed by an earlier ingredient cannot
            // count toward a later one.
            for (int i = 0; i < size && need > 0; i++) {
                ItemStack s = inv.getItem(i);
                if (s.isEmpty() || available[i] <= 0 || !ing.getIngredient().test(s)) {
                    continue;
                }
                int n = Math.min(need, available[i]);
                available[i] -= n;
                take[i] += n;
                need -= n;
            }
            if (need > 0) {
                return null;
            }
        }
        List<ItemStack> removed = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (take[i] > 0) {
                // Each removed stack goes into the returned list, so the result can contain
                // several stacks of the same item.
                removed.add(inv.removeItem(i, take[i]));
            }
        }
        inv.setChanged();
        return removed;
    }

    // ------------------------------------------------------------------ durée

    /** Score de valeur de référence, par catégorie. */
    private static double referenceScore(VehicleAssemblingRecipe.Category c) {
        // Returns the square root of a per-category constant; LAND and any unlisted category use
        // the default branch. durationTicks divides by this value, so a vehicle whose health times
        // ingredient count equals the constant keeps exactly the base minutes.
        return Math.sqrt(switch (c) {
            case AIRCRAFT -> 5250;
            case WATER -> 1400;
            case DEFENSE -> 2800;
            case CIVILIAN -> 1575;
            default -> 3900;
        });
    }

    /**
     * Base minutes for each category, read from config on every call.
     */
    public static int baseMinutes(VehicleAssemblingRecipe.Category c) {
        return switch (c) {
            case AIRCRAFT -> PaxSbwConfig.DUR_AIRCRAFT.get();
            case LAND -> PaxSbwConfig.DUR_LAND.get();
            case WATER -> PaxSbwConfig.DUR_WATER.get();
            case DEFENSE -> PaxSbwConfig.DUR_DEFENSE.get();
            case CIVILIAN -> PaxSbwConfig.DUR_CIVILIAN.get();
            default -> PaxSbwConfig.DUR_MISC.get();
        };
    }

    /**
     * Durée du chantier en ticks : durée imposée par la config pour ce véhicule si elle
     * existe, sinon durée de base de la catégorie, corrigée selon le score
     * (√(vie max × pièces)), arrondie au pas de 5 mn, bornée.
     * Pas de vie ou de pièces connues = pas de mise à l'échelle.
     */
    public static long durationTicks(MinecraftServer server, VehicleAssemblingRecipe recipe, ResourceLocation entityId) {
        if (entityId != null) {
            // A negative override means none is set; zero or more replaces all scaling and
            // clamping below.
            int override = PaxSbwConfig.durationOverrideMinutes(entityId);
            if (override >= 0) {
                return override * (long) TICKS_PER_MINUTE;
            }
        }
        double minutes = baseMinutes(recipe.category);
        if (PaxSbwConfig.AUTO_SCALE.get() && entityId != null) {
            EntityType<?> type = EntityType.byString(entityId.toString()).orElse(null);
            float hp = type == null ? -1F : VehicleSize.shape(server, entityId, type).maxHealth();
            int items = 0;
            for (VehicleAssemblingIngredient ing : recipe.inputs) {
                items += ing.count;
            }
            // Scaling needs both a positive max health and at least one ingredient. Example: LAND
            // base 60 min, health 400 and 25 items give sqrt(10000) = 100 and 60 × 100 /
            // sqrt(3900) ≈ 96.1. Rounding to a 5-minute step gives 95, which is then clamped to
            // the configured range.
            if (hp > 0 && items > 0) {
                minutes = minutes * Math.sqrt(hp * items) / referenceScore(recipe.category);
                minutes = Math.round(minutes / 5.0) * 5.0; // pas de 5 minutes pile
                minutes = Math.max(PaxSbwConfig.MIN_MINUTES.get(), Math.min(PaxSbwConfig.MAX_MINUTES.get(), minutes));
            }
        }
        // The MIN and MAX clamp applies only on the scaled path; an unscaled category base time is
        // returned as configured.
        return (long) minutes * TICKS_PER_MINUTE;
    }

    /**
     * Each dimension keeps its own SiteData, so the player's sites are summed across all loaded
     * levels.
     */
    private static int countAllSites(ServerPlayer player) {
        int n = 0;
        for (ServerLevel l : player.server.getAllLevels()) {
            n += SiteData.get(l).countOwnedBy(player.getUUID());
        }
        return n;
    }

    // ------------------------------------------------------------------ fin / annulation

    public static void finish(ServerLevel level, BuildSite site) {
        // Removing the site first keeps the table free even if visuals, syncing or spawning fail
        // below.
        SiteData data = SiteData.get(level);
        // On libère d'abord la table : une erreur visuelle ne doit jamais figer le chantier.
        data.remove(site);
        try {
            SiteVisuals.remove(level, site);
        } catch (Exception ex) {
            PaxSbw.LOGGER.error("[PaxSbw] Retrait des visuels du chantier {} impossible" +
                    " (le nettoyage automatique s'en chargera)", site.id, ex);
        }
        try {
            PaxNetwork.sendSites(level);
        } catch (Exception ex) {
            PaxSbw.LOGGER.error("[PaxSbw] Envoi de la liste des chantiers impossible", ex);
        }

        // The vehicle appears at the horizontal centre of the zone, standing on its floor, and
        // faces the same way as the table.
        double x = (site.zone.minX() + site.zone.maxX() + 1) / 2.0;
        double z = (site.zone.minZ() + site.zone.maxZ() + 1) / 2.0;
        double y = site.zone.minY();
        float yaw = site.facing.toYRot();

        boolean spawned = false;
        if (site.entityId != null) {
            try {
                EntityType<?> type = EntityType.byString(site.entityId.toString()).orElse(null);
                Entity entity = type == null ? null : type.create(level);
                if (entity != null) {
                    // État de l'entité éventuellement enregistré dans l'objet résultat.
                    CustomData beData = site.result.get(DataComponents.BLOCK_ENTITY_DATA);
                    if (beData != null) {
                        CompoundTag tag = beData.copyTag();
                        // Entity state from the result item's block-entity data is loaded before
                        // moveTo, so the position and yaw set afterwards take precedence over any
                        // stored in that tag.
                        if (tag.contains("Entity")) {
                            entity.load(tag.getCompound("Entity"));
                        }
                    }
                    entity.moveTo(x, y, z, yaw, 0);
                    entity.setYRot(yaw);
                    if (entity instanceof VehicleEntity v) {
                        v.setServerYaw(yaw);
                    }
                    // If the type can't be created, addFreshEntity returns false, or anything
                    // throws, the result is dropped as an item at the same spot, provided it is
                    // not empty.
                    spawned = level.addFreshEntity(entity);
                }
            } catch (Exception ex) {
                PaxSbw.LOGGER.error("[PaxSbw] Apparition du véhicule {} impossible : il est rendu sous forme d'objet", site.entityId, ex);
            }
        }
        if (!spawned && !site.result.isEmpty()) {
            Containers.dropItemStack(level, x, y + 0.5, z, site.result.copy());
        }

        // Twelve explosion particles, spread over a third of the zone's span on each horizontal
        // axis.
        level.sendParticles(ParticleTypes.EXPLOSION, x, y + 1, z, 12,
                site.zone.getXSpan() / 3.0, 1.0, site.zone.getZSpan() / 3.0, 0);
        level.playSound(null, BlockPos.containing(x, y, z), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1f, 0.6f);

        // Prévient le propriétaire s'il est connecté, dans sa langue.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(site.owner);
        if (owner != null) {
            owner.sendSystemMessage(Lang.msg(owner, "paxsbw.finished",
                    vehicleName(site).copy().withStyle(ChatFormatting.WHITE),
                    site.zone.getCenter().toShortString(), level.dimension().location().toString())
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Unlike finish, these three steps are not wrapped, so a failure here stops cancel before the
     * refund.
     */
    public static void cancel(ServerLevel level, BuildSite site, String reasonKey, Object... reasonArgs) {
        SiteData.get(level).remove(site);
        SiteVisuals.remove(level, site);
        PaxNetwork.sendSites(level);

        int pct = PaxSbwConfig.REFUND_PERCENT.get();
        double x = (site.zone.minX() + site.zone.maxX() + 1) / 2.0;
        double z = (site.zone.minZ() + site.zone.maxZ() + 1) / 2.0;
        double y = site.zone.minY() + 0.5;
        // A refund percentage of zero or less drops nothing, but the message below still runs.
        if (pct > 0) {
            // Regroupe les piles identiques avant d'appliquer le pourcentage remboursé.
            List<ItemStack> merged = new ArrayList<>();
            for (ItemStack s : site.consumed) {
                ItemStack same = null;
                for (ItemStack m : merged) {
                    if (ItemStack.isSameItemSameComponents(m, s)) {
                        same = m;
                        break;
                    }
                }
                if (same != null) {
                    same.grow(s.getCount());
                } else {
                    // Merging grows copies, so the stacks stored in site.consumed are left
                    // unchanged.
                    merged.add(s.copy());
                }
            }
            for (ItemStack m : merged) {
                int n = (int) Math.floor(m.getCount() * pct / 100.0);
                // Refunds larger than the item's max stack size are dropped as several stacks.
                while (n > 0) {
                    int c = Math.min(n, m.getMaxStackSize());
                    Containers.dropItemStack(level, x, y, z, m.copyWithCount(c));
                    n -= c;
                }
            }
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(site.owner);
        if (owner != null) {
            owner.sendSystemMessage(red(Lang.msg(owner, "paxsbw.cancelled",
                    Lang.msg(owner, reasonKey, reasonArgs), vehicleName(site), pct)));
        }
    }

    /**
     * Prefers the entity type's display name, then the result item's name, then the raw recipe id
     * when the result is empty.
     */
    public static Component vehicleName(BuildSite site) {
        if (site.entityId != null) {
            EntityType<?> type = EntityType.byString(site.entityId.toString()).orElse(null);
            if (type != null) {
                return type.getDescription();
            }
        }
        return site.result.isEmpty() ? Component.literal(site.recipeId.toString()) : site.result.getHoverName();
    }

    /**
     * « 12,5 % » — au dixième, arrondi vers le bas : l'affichage ne dépasse
     * jamais l'avancement réel.
     */
    public static String percent(BuildSite site, long now, String lang) {
        // Progress 0.12549 becomes floor(125.49) / 10 = 12.5. English uses a dot and no space
        // before the percent sign; every other language uses the French format, "12,5 %".
        double p = Math.floor(site.progress(now) * 1000) / 10.0;
        return "en".equals(lang) ? String.format(Locale.ROOT, "%.1f%%", p)
                : String.format(Locale.FRANCE, "%.1f %%", p);
    }

    /**
     * Uses the server's language, for callers that have no player.
     */
    public static String percent(BuildSite site, long now) {
        return percent(site, now, Lang.server());
    }

    /** Durée de chantier, en heures et minutes (5 h 30 plutôt que 330 min). */
    public static String formatDuration(long ticks) {
        // Rounds up to whole minutes, so 1201 ticks shows as 2 min, and 396000 ticks (330 min)
        // shows as "5 h 30".
        long totalMin = (long) Math.ceil(ticks / (double) TICKS_PER_MINUTE);
        long h = totalMin / 60, m = totalMin % 60;
        if (h == 0) {
            return m + " min";
        }
        return m == 0 ? h + " h" : h + " h " + String.format("%02d", m);
    }

    /** Temps restant, à la seconde près. */
    public static String formatRemaining(long ticks) {
        // Rounds up to whole seconds: 73210 ticks is 3660.5 s, becomes 3661, and prints as "1 h 01
        // min 01 s"; zero-valued leading units are omitted.
        long total = (long) Math.ceil(ticks / 20.0);
        long h = total / 3600, m = total % 3600 / 60, sec = total % 60;
        if (h > 0) {
            return String.format("%d h %02d min %02d s", h, m, sec);
        }
        if (m > 0) {
            return String.format("%d min %02d s", m, sec);
        }
        return sec + " s";
    }

    /**
     * Applies red styling to the given component and returns it for chaining.
     */
    static MutableComponent red(MutableComponent c) {
        return c.withStyle(ChatFormatting.RED);
    }
}
