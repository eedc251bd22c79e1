/*
 * Serves as the mod's entry point: NeoForge constructs it once at load and passes the mod bus and
 * mod container. The constructor only wires things up. It registers three server config specs,
 * network and registry setup on the mod bus, datapack reload listeners and command trees, a server
 * start step that loads the map of states, and every gameplay handler on the game bus. Nothing
 * here runs gameplay directly; all of it happens later, when the events fire.
 */
package fr.beltavan.territoires;

import com.mojang.logging.LogUtils;

import fr.beltavan.territoires.anticheat.AntiCheatConfig;
import fr.beltavan.territoires.anticheat.AntiCheatServer;
import fr.beltavan.territoires.command.NationCommands;
import fr.beltavan.territoires.command.TrustCommands;
import fr.beltavan.territoires.commerce.FleetUpkeep;
import fr.beltavan.territoires.company.CompanyService;
import fr.beltavan.territoires.country.CountryRegistry;
import fr.beltavan.territoires.decision.DecisionRegistry;
import fr.beltavan.territoires.diplo.GuaranteeService;
import fr.beltavan.territoires.diplo.LetterService;
import fr.beltavan.territoires.diplo.LicenceService;
import fr.beltavan.territoires.diplo.VassalService;
import fr.beltavan.territoires.etats.Etats;
import fr.beltavan.territoires.evenement.Evenements;
import fr.beltavan.territoires.event.Blindage;
import fr.beltavan.territoires.event.Breeding;
import fr.beltavan.territoires.event.CapitalTeleport;
import fr.beltavan.territoires.event.ContainerLock;
import fr.beltavan.territoires.event.Corpses;
import fr.beltavan.territoires.event.DayCycle;
import fr.beltavan.territoires.event.DefenseMove;
import fr.beltavan.territoires.event.FriendlyFire;
import fr.beltavan.territoires.event.IdeaEffects;
import fr.beltavan.territoires.event.KaleidoscopeEffects;
import fr.beltavan.territoires.event.LongShots;
import fr.beltavan.territoires.event.ModeCombat;
import fr.beltavan.territoires.event.NationChat;
import fr.beltavan.territoires.event.NationTags;
import fr.beltavan.territoires.event.NationTicker;
import fr.beltavan.territoires.event.OreWeight;
import fr.beltavan.territoires.event.ProtectionEvents;
import fr.beltavan.territoires.event.Radars;
import fr.beltavan.territoires.event.RapportDeForce;
import fr.beltavan.territoires.event.RecipeBans;
import fr.beltavan.territoires.event.ResearchGates;
import fr.beltavan.territoires.event.RpRules;
import fr.beltavan.territoires.event.TerritoryTracker;
import fr.beltavan.territoires.event.TreeFelling;
import fr.beltavan.territoires.focus.FocusRegistry;
import fr.beltavan.territoires.fret.HandDelivery;
import fr.beltavan.territoires.identity.IdentityService;
import fr.beltavan.territoires.map.BlueMapHook;
import fr.beltavan.territoires.map.ClaimSync;
import fr.beltavan.territoires.map.CombatZones;
import fr.beltavan.territoires.meteo.MeteoService;
import fr.beltavan.territoires.network.PaxNetwork;
import fr.beltavan.territoires.parcel.ParcelCommands;
import fr.beltavan.territoires.parcel.ParcelService;
import fr.beltavan.territoires.rating.Ratings;
import fr.beltavan.territoires.region.MiningBonus;
import fr.beltavan.territoires.region.RegionRegistry;
import fr.beltavan.territoires.registry.ModRegistry;
import fr.beltavan.territoires.research.ResearchRegistry;
import fr.beltavan.territoires.un.UnitedNations;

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

/**
 * The annotation ties this class to the MODID constant, so the id appears in a single place.
 */
@Mod(PaxTerritoires.MODID)
public class PaxTerritoires {

    /**
     * This id must match the one in the mod metadata, and it is also the namespace of the tags
     * named in GuerreConfig.
     */
    public static final String MODID = "paxterritoires";
    /**
     * The startup listener below writes its timing and error messages to this shared logger.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Two buses are used: modBus carries loading events for this mod alone, and NeoForge.EVENT_BUS
     * carries server and game events for the whole game.
     */
    public PaxTerritoires(IEventBus modBus, ModContainer container) {
        // Config serveur
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
        // Réglages de combat, dans leur propre fichier
        container.registerConfig(ModConfig.Type.SERVER, GuerreConfig.SPEC, "paxguerre-combat-server.toml");
        // Config.SPEC gets the default file name derived from the mod id, while the other two
        // specs get explicit names. Server configs are loaded with the world, which is why this
        // constructor reads none of their values.
        container.registerConfig(ModConfig.Type.SERVER, AntiCheatConfig.SPEC, "paxterritoires-anticheat-server.toml");

        // Canaux réseau
        modBus.addListener(PaxNetwork::register);
        // ModRegistry receives the mod bus, not the game bus, so its registration follows the mod
        // loading lifecycle.
        ModRegistry.register(modBus);

        // Données des nations depuis le datapack
        NeoForge.EVENT_BUS.addListener((AddReloadListenerEvent e) -> {
            // AddReloadListenerEvent fires each time datapacks load, including /reload, so the
            // five registries are created fresh and read the data again each time.
            e.addListener(new CountryRegistry());
            e.addListener(new FocusRegistry());
            e.addListener(new DecisionRegistry());
            e.addListener(new ResearchRegistry());
            e.addListener(new RegionRegistry());
        });

        // Commandes
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> NationCommands.register(e.getDispatcher()));
        // RegisterCommandsEvent can fire more than once, and each lambda adds its own command tree
        // to the dispatcher it receives.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> TrustCommands.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> ParcelCommands.register(e.getDispatcher()));

        // Carte des États au démarrage (chargée depuis la config, choix L3/actuelle).
        NeoForge.EVENT_BUS.addListener((ServerAboutToStartEvent e) -> {
            // Only an IOException from loading the grid is caught here; any other exception is
            // not.
            try {
                long t0 = System.currentTimeMillis();
                // equals is called on the literal, so a null setting does not throw and selects
                // the current map. The comparison is case-sensitive: "L3" does not match and also
                // selects the current map.
                boolean l3 = "l3".equals(Config.getString(Config.MAP));
                // The grid is read from the game's config directory, and the boolean chooses
                // between the two maps.
                Etats.charger(FMLPaths.CONFIGDIR.get(), l3);
                // The log uses Etats.estL3() instead of the local flag, so it reports the map that
                // was actually loaded. It also shows whether Config.SPEC was loaded at this point,
                // since the map choice above was read from it.
                LOGGER.info("Pax Territoires : carte {} ({} × {} chunks, config chargée : {})",
                        Etats.estL3() ? "L3" : "actuelle", Etats.LARGEUR, Etats.HAUTEUR, Config.SPEC.isLoaded());
                // The elapsed time covers the config read and the grid load, both measured from
                // t0.
                LOGGER.info("Pax Territoires : {} États chargés, {} chunks d'eaux territoriales ({} ms)",
                        Etats.get().tous().size(), Etats.get().chunksEaux(),
                        System.currentTimeMillis() - t0);
            } catch (IOException ex) {
                // The error is only logged and the server keeps starting. According to the
                // message, regional bonuses then fall back to backup circles.
                LOGGER.error("Grille des États introuvable : les bonus régionaux utilisent les cercles de secours", ex);
            }
        });

        // Gameplay
        ProtectionEvents.register(NeoForge.EVENT_BUS);
        // The game bus runs listeners for the same event and priority in registration order, so
        // moving these lines can change which handler sees an event first. AntiCheatServer's
        // settings come from the spec registered above.
        AntiCheatServer.register(NeoForge.EVENT_BUS);
        TerritoryTracker.register(NeoForge.EVENT_BUS);
        Breeding.register(NeoForge.EVENT_BUS);
        NationTicker.register(NeoForge.EVENT_BUS);
        RpRules.register(NeoForge.EVENT_BUS);
        NationTags.register(NeoForge.EVENT_BUS);
        FriendlyFire.register(NeoForge.EVENT_BUS);
        CombatZones.register(NeoForge.EVENT_BUS);
        // The armour, combat-mode and balance-of-force handlers are registered one after another,
        // after the combat zone handlers.
        Blindage.register(NeoForge.EVENT_BUS);
        ModeCombat.register(NeoForge.EVENT_BUS);
        RapportDeForce.register(NeoForge.EVENT_BUS);
        NationChat.register(NeoForge.EVENT_BUS);
        RecipeBans.register(NeoForge.EVENT_BUS);
        CapitalTeleport.register(NeoForge.EVENT_BUS);
        FleetUpkeep.register(NeoForge.EVENT_BUS);
        DayCycle.register(NeoForge.EVENT_BUS);
        TreeFelling.register(NeoForge.EVENT_BUS);
        KaleidoscopeEffects.register(NeoForge.EVENT_BUS);
        Corpses.register(NeoForge.EVENT_BUS);
        Evenements.register(NeoForge.EVENT_BUS);
        OreWeight.register(NeoForge.EVENT_BUS);
        IdentityService.register(NeoForge.EVENT_BUS);
        Ratings.register(NeoForge.EVENT_BUS);
        CompanyService.register(NeoForge.EVENT_BUS);
        UnitedNations.register(NeoForge.EVENT_BUS);
        ContainerLock.register(NeoForge.EVENT_BUS);
        DefenseMove.register(NeoForge.EVENT_BUS);
        HandDelivery.register(NeoForge.EVENT_BUS);
        ResearchGates.register(NeoForge.EVENT_BUS);
        IdeaEffects.register(NeoForge.EVENT_BUS);
        MiningBonus.register(NeoForge.EVENT_BUS);
        ClaimSync.register(NeoForge.EVENT_BUS);
        LetterService.register(NeoForge.EVENT_BUS);
        ParcelService.register(NeoForge.EVENT_BUS);
        LicenceService.register(NeoForge.EVENT_BUS);
        GuaranteeService.register(NeoForge.EVENT_BUS);
        VassalService.register(NeoForge.EVENT_BUS);
        MeteoService.register(NeoForge.EVENT_BUS);
        Radars.register(NeoForge.EVENT_BUS);
        // LongShots is the last unconditional registration; only the map layer comes after it.
        LongShots.register(NeoForge.EVENT_BUS);
        // Couche cartographique BlueMap, seulement si BlueMap est présent.
        if (ModList.get().isLoaded("bluemap")) {
            // BlueMapHook.register is called only when a mod with the id bluemap is loaded, so
            // servers without it skip the map layer.
            BlueMapHook.register(NeoForge.EVENT_BUS);
        }
    }

}
