package fr.beltavan.paxsbw.assembly;

import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.block.property.BlockPart;

import fr.beltavan.paxsbw.Lang;
import fr.beltavan.paxsbw.PaxSbw;
import fr.beltavan.paxsbw.PaxSbwConfig;
import fr.beltavan.paxsbw.network.PaxNetwork;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Événements des chantiers : avancement, visuels (zone chargée uniquement) et protection.
 *
 * <ul>
 *   <li>LevelTickEvent : flux réseau, nettoyage périodique, avancement des chantiers.</li>
 *   <li>EntityPlaceEvent : aucun bloc ne peut être posé dans une zone de chantier.</li>
 *   <li>Clic droit sur la table : message d'état dans le chat.</li>
 *   <li>PlayerContainerEvent.Open : envoi du flux d'état.</li>
 *   <li>EntityJoinLevelEvent : suivi des Display visuels.</li>
 *   <li>AddReloadListenerEvent : purge du cache taille véhicule au /reload.</li>
 *   <li>ServerStoppingEvent : purge du cache des visuels à l'arrêt.</li>
 *   <li>PlayerLoggedOut/ChangedDimension : oubli de l'état réseau du joueur.</li>
 * </ul>
 */
public final class AssemblyEvents {

    // ===== tick global : flux réseau, nettoyage, avancement et visuels =====

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();

        // Tout le traitement n'a lieu qu'une fois par seconde (20 ticks).
        if (now % 20L != 0L) return;

        for (ServerPlayer p : level.players()) PaxNetwork.sendIfViewing(p);
        // 100 and 200 are multiples of 20, so these branches are reached despite the early return
        // above.
        if (now % 100L == 0L) PaxNetwork.sendSites(level); // liste globale des chantiers toutes les 5 s

        // Nettoyage périodique des entités visuelles orphelines
        if (now % 200L == 0L) SiteVisuals.sweep(level);

        SiteData data = SiteData.get(level);
        // The sweep has already run, so an empty level still gets its orphans removed.
        if (data.all().isEmpty()) return;

        // The config is read every second, so a change applies without a restart. updateBody is
        // only tested on multiples of 20, so the real interval is the least common multiple of 20
        // and updateInterval(); for example, 30 gives 60 ticks.
        boolean updateVisuals = PaxSbwConfig.VISUALS.get();
        // Mise à jour de la carrosserie à l'intervalle donné par SiteVisuals.
        boolean updateBody = now % SiteVisuals.updateInterval() == 0L;

        // Copie : tickSite peut retirer le site de la collection (fin ou annulation).
        for (BuildSite site : new ArrayList<>(data.all())) {
            // Nothing here removes a failing site, so it is retried and logged again every second.
            try {
                tickSite(level, site, now, updateVisuals, updateBody);
            } catch (Exception ex) {
                // Isole l'échec d'un chantier : il ne doit pas interrompre les autres sites ni crasher le tick.
                PaxSbw.LOGGER.error("[PaxSbw] Erreur sur le chantier {} en {}", site.id, site.tableOrigin, ex);
            }
        }
    }

    /** Logique d'un chantier (fin/annulation) ; visuels SEULEMENT si la ZONE est chargée. */
    private static void tickSite(ServerLevel level, BuildSite site, long now,
                                 boolean updateVisuals, boolean updateBody) {
        // La table doit être chargée pour la logique ; sinon on oublie seulement les visuels.
        if (!level.isLoaded(site.tableOrigin)) {
            // The site itself is kept; only its visuals are dropped until the table is loaded
            // again.
            SiteVisuals.forget(site);
            return;
        }
        // Zone entièrement chargée, ou au moins son centre : suffit pour terminer ou annuler.
        boolean zoneLoaded = level.hasChunksAt(site.zone.minX(), site.zone.minZ(), site.zone.maxX(), site.zone.maxZ());
        boolean canFinish = zoneLoaded || level.isLoaded(BlockPos.containing(site.zoneAabb().getCenter()));
        // Because canFinish already includes zoneLoaded, this is the same as !canFinish.
        if (!zoneLoaded && !canFinish) {
            SiteVisuals.forget(site);
            return;
        }

        // The table is checked before completion, so a removed table cancels the site even after
        // its time has run out.
        if (!(level.getBlockState(site.tableOrigin).getBlock() instanceof VehicleAssemblingTableBlock)) {
            AssemblyService.cancel(level, site, "paxsbw.reason.table_destroyed");
            return;
        }
        // Completion is measured in game time. A site that stayed unloaded past its end finishes
        // on the first processed second after its table loads.
        if (site.isDone(now)) {
            AssemblyService.finish(level, site);
            return;
        }

        // Pas encore terminé : visuels SEULEMENT si la zone est chargée.
        if (!zoneLoaded) {
            SiteVisuals.forget(site);
            return;
        }
        if (updateVisuals) SiteVisuals.update(level, site, now, updateBody, true);
    }

    // ===== protection de la zone : aucun bloc posé dans une zone de chantier =====

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BuildSite site = SiteData.get(level).zoneContaining(event.getPos());
        if (site == null) return;
        // Placement by any entity is refused, but only players get the action-bar message.
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer player)
            player.displayClientMessage(Lang.msg(player, "paxsbw.zone_reserved",
                AssemblyService.vehicleName(site)).withStyle(ChatFormatting.RED), true);
    }

    // ===== info sur le site : clic droit sur la table, message dans le chat =====

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickTable(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState state = level.getBlockState(event.getPos());
        if (!(state.getBlock() instanceof VehicleAssemblingTableBlock)) return;

        // Remonte à l'origine de la table à partir de la partie cliquée.
        Direction facing = state.getValue(VehicleAssemblingTableBlock.FACING);
        BlockPart part = state.getValue(VehicleAssemblingTableBlock.BLOCK_PART);
        // Any clicked part of the table maps back to its origin. A table with no site keeps its
        // normal behaviour.
        BuildSite site = SiteData.get(level).byTable(part.relativeNegative(event.getPos(), facing));
        if (site == null) return;

        // Main vide : laisse passer l'interaction si le joueur s'accroupit ou possède le mod client.
        if (event.getEntity().getMainHandItem().isEmpty()) {
            // Holding any item always shows the status. With an empty hand, sneaking or having the
            // client mod keeps the table's usual interaction.
            if (event.getEntity().isShiftKeyDown()
                    || event.getEntity() instanceof ServerPlayer sp && PaxNetwork.hasClientMod(sp))
                return;
        }

        // Both hands are cancelled, but the message is sent only for the main hand, so there is
        // one message per click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        long now = level.getGameTime();
        String lang = Lang.of(player);
        player.sendSystemMessage(Component.empty()
            .append(Lang.msg(lang, "paxsbw.status.line1",
                    AssemblyService.vehicleName(site).copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD),
                    AssemblyService.percent(site, now, lang),
                    AssemblyService.formatRemaining(site.remainingTicks(now))).withStyle(ChatFormatting.GOLD))
            .append("\n").append(Lang.msg(lang, "paxsbw.status.line2",
                    SiteVisuals.stageLabel(level, site, now, lang), site.ownerName).withStyle(ChatFormatting.AQUA))
            .append("\n").append(Lang.msg(lang, "paxsbw.status.hint").withStyle(ChatFormatting.DARK_GRAY)));
    }

    // ===== réseau PaxSbw : flux d'état =====

    @SubscribeEvent
    public static void onMenuOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) PaxNetwork.sendIfViewing(player);
    }

    // ===== visuels : suivi des Display à leur arrivée dans le monde =====

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!SiteVisuals.isPaxVisual(event.getEntity())) return;
        // Visuals saved to disk are refused when loaded, unless LEGACY_PERSIST is set. Only
        // visuals spawned in this session are tracked.
        if (event.loadedFromDisk() && !SiteVisuals.LEGACY_PERSIST) {
            event.setCanceled(true); // chargé depuis le disque : orphelin d'une session précédente
            return;
        }
        SiteVisuals.track((Display) event.getEntity());
    }

    // ===== cleanup : purge du cache au rechargement de ressources =====

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // The size cache is emptied on every resource reload.
        event.addListener((ResourceManagerReloadListener) rm -> VehicleSize.clearCache());
    }

    // ===== cleanup : purge du cache au stop serveur =====

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The visuals cache is static, so it is emptied at stop and a later server start in the
        // same process begins empty.
        SiteVisuals.clearCache();
    }

    // ===== cleanup : oubli de l'état réseau du joueur au logout / changement de dimension =====

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) PaxNetwork.forget(p);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Forgetting on a dimension change means the next send for this player starts with no
        // remembered state.
        if (event.getEntity() instanceof ServerPlayer p) PaxNetwork.forget(p);
    }

    private AssemblyEvents() {}
}
