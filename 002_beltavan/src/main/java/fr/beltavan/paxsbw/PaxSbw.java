package fr.beltavan.paxsbw;

import com.mojang.logging.LogUtils;

import fr.beltavan.paxsbw.assembly.AssemblyCommands;
import fr.beltavan.paxsbw.assembly.AssemblyEvents;
import fr.beltavan.paxsbw.network.PaxNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * PaxSbw : complément à Superb Warfare.
 */
@Mod(PaxSbw.MOD_ID)
public final class PaxSbw {

    public static final String MOD_ID = "paxsbw";

    public static final Logger LOGGER = LogUtils.getLogger();

    public PaxSbw(IEventBus modBus, ModContainer container) {
        // COMMON config, so it exists on both the dedicated server and the client.
        container.registerConfig(ModConfig.Type.COMMON, PaxSbwConfig.SPEC);
        // Both listeners rebuild the parsed override maps, on first load and after each edit of
        // the file.
        modBus.addListener(PaxSbwConfig::onLoad);
        modBus.addListener(PaxSbwConfig::onReload);

        // Protocole réseau.
        modBus.addListener(PaxNetwork::register);

        NeoForge.EVENT_BUS.register(AssemblyEvents.class);
        NeoForge.EVENT_BUS.addListener(AssemblyCommands::register);

        // Tests de validation, strictement opt-in (-Dpaxsbw.selftest=true) : rien ne charge
        // autrement. La classe client n'est enregistrée que côté client.
        if (Boolean.getBoolean("paxsbw.selftest")) {
            // Reached only by reflection, so the main code has no compile-time link to the devtest
            // classes, and the mod still loads if they are absent.
            try {
                Class.forName("fr.beltavan.paxsbw.devtest.SelfTest").getMethod("register").invoke(null);
                // Client-only test code is never loaded on a dedicated server.
                if (FMLEnvironment.dist.isClient()) {
                    Class.forName("fr.beltavan.paxsbw.devtest.SelfTestClient").getMethod("register").invoke(null);
                }
            } catch (ReflectiveOperationException ignored) {
                // marche aussi sans : le code principal ne dépend pas des tests
            }
        }
    }
}
