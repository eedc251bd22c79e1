/*
 * Sets the mod up when it loads. It registers the server config, the network payloads and the
 * mod's registries on the mod bus, then attaches listeners to the game bus. The game-bus listeners
 * add the reloadable data registries on each data reload, register the commands, and load the
 * state grid from the config directory just before the server starts. After that, a fixed list of
 * gameplay handlers each register themselves on the game bus. The map hook is registered only when
 * the bluemap mod is present. The only shared state here is the static logger and the mod id.
 */
package fr.beltavan.territoires;

import com.mojang.logging.LogUtils;

import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.decision.DecisionRegistry;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.event.CapitalTeleport;
import fr.beltavan.territoires.event.ContainerLock;
import fr.beltavan.territoires.event.DayCycle;
import fr.beltavan.territoires.event.IdeaEffects;
import fr.beltavan.territoires.event.NationChat;
import fr.beltavan.territoires.event.NationTags;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.ProtectionEvents;
import fr.beltavan.territoires.event.RecipeBans;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.event.RpRules;
import fr.beltavan.territoires.event.TerritoryTracker;
import fr.beltavan.territoires.event.TreeFelling;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.fret.HandDelivery;
import fr.beltavan.territoires.map.BlueMapHook;
import fr.beltavan.territoires.map.ClaimSync;
import fr.beltavan.territoires.network.PaxNetwork;
import fr.beltavan.territoires.region.MiningBonus;
import fr.beltavan.territoires.region.RegionRegistry;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.research.ResearchRegistry;

import java.io.IOException;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;

/** Pax Territoires : nations, claims et fret. */
@Mod(PaxTerritoires.MODID)
public class PaxTerritoires {

    public static final String MODID = "paxterritoires";
    public static final Logger LOGGER = LogUtils.getLogger();

    public PaxTerritoires(IEventBus modBus, ModContainer container) {
        // A SERVER config holds per-world values that are loaded with the server, so they cannot
        // be read yet inside this constructor.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);

        // Réseau.
        modBus.addListener(PaxNetwork::register);

        // Registres du mod.
        ModRegistry.register(modBus);

        // Données rechargeables : pays, focus, décisions, recherches, régions.
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent e) -> {
            // New registry instances are built on every reload event and added in this order, so
            // no instance is reused from one reload to the next.
            e.addListener(new CountryRegistry());
            e.addListener(new FocusRegistry());
            e.addListener(new DecisionRegistry());
            e.addListener(new ResearchRegistry());
            e.addListener(new RegionRegistry());
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> NationCommands.register(e.getDispatcher()));

        // The grid is loaded before the server starts, so it is in place before any world ticks.
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> {
            try {
                Etats.charger(FMLPaths.CONFIGDIR.get());
                // Etats.get() is read only after charger returned without throwing, so the count
                // reflects the grid that was just loaded.
                LOGGER.info("Pax Territoires : {} États chargés", Etats.get().tous().size());
            } catch (IOException ex) {
                // An IOException is only logged here, and server startup carries on.
                LOGGER.error("Grille des États introuvable : les bonus régionaux utilisent les cercles de secours", ex);
            }
        });
        // These handlers hook the game bus (NeoForge.EVENT_BUS), not the mod bus that was passed
        // in.
        ProtectionEvents.register(NeoForge.EVENT_BUS);
        TerritoryTracker.register(NeoForge.EVENT_BUS);
        NationTicker.register(NeoForge.EVENT_BUS);
        RpRules.register(NeoForge.EVENT_BUS);
        NationTags.register(NeoForge.EVENT_BUS);
        NationChat.register(NeoForge.EVENT_BUS);
        RecipeBans.register(NeoForge.EVENT_BUS);
        CapitalTeleport.register(NeoForge.EVENT_BUS);
        FleetUpkeep.register(NeoForge.EVENT_BUS);
        DayCycle.register(NeoForge.EVENT_BUS);
        TreeFelling.register(NeoForge.EVENT_BUS);
        ContainerLock.register(NeoForge.EVENT_BUS);
        HandDelivery.register(NeoForge.EVENT_BUS);
        ResearchGates.register(NeoForge.EVENT_BUS);
        IdeaEffects.register(NeoForge.EVENT_BUS);
        MiningBonus.register(NeoForge.EVENT_BUS);
        ClaimSync.register(NeoForge.EVENT_BUS);
        // The ModList check means BlueMapHook.register runs only when a mod with the id bluemap is
        // loaded.
        if (ModList.get().isLoaded("bluemap")) {
            BlueMapHook.register(NeoForge.EVENT_BUS);
        }
    }
}
