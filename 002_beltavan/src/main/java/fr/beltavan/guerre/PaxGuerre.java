/*
 * Entry point that NeoForge builds with the mod event bus and container. The constructor registers
 * the server config spec and hooks network payload registration on the mod bus. It attaches the
 * war service and scale listeners and command registration to the game bus. Test hooks are enabled
 * only by a JVM system property.
 */
package fr.beltavan.guerre;

import com.mojang.logging.LogUtils;

import fr.beltavan.guerre.client.AutoTestClient;
import fr.beltavan.guerre.network.GuerreNet;
import fr.beltavan.guerre.war.AutoTest;
import fr.beltavan.guerre.war.Bareme;
import fr.beltavan.guerre.war.GuerreCommands;
import fr.beltavan.guerre.war.GuerreService;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

/** Point d'entrée du mod de guerre BeltaVan. */
@Mod(PaxGuerre.MODID)
public final class PaxGuerre {
    public static final String MODID = "paxguerre";
    public static final Logger LOGGER = LogUtils.getLogger();

    public PaxGuerre(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, GConfig.SPEC);
        modBus.addListener(GuerreNet::register);
        GuerreService.register(NeoForge.EVENT_BUS);
        Bareme.register(NeoForge.EVENT_BUS);
        // Boolean.getBoolean reads a JVM system property such as -Dpaxguerre.autotest=true. Either
        // property turns on the server test, and the client test is added only on a physical
        // client.
        if (Boolean.getBoolean("paxguerre.autotest") || Boolean.getBoolean("paxguerre.autotestclient")) {
            AutoTest.register();
            if (FMLEnvironment.dist.isClient()) AutoTestClient.register();
        }
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> GuerreCommands.register(e.getDispatcher()));
    }
}
