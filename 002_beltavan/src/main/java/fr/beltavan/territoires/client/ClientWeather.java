package fr.beltavan.territoires.client;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.beltavan.territoires.meteo.Temps;
import fr.beltavan.territoires.network.WeatherPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Météo côté client (réception du {@link WeatherPayload}) + brume et couleur de brume en Overworld.
 */
public final class ClientWeather {

    private ClientWeather() {}

    // État reçu du serveur (-1 : aucune météo reçue).
    private static int temps = -1;
    private static boolean visibilite;
    private static int temperature;

    // Intensité 0..1 de l'effet (distances + couleurs de brume), interpolée entre deux ticks
    // pour éviter les bascules brutales au changement d'état.
    private static float force;
    private static float forceAvant;
    private static Temps dernier = Temps.CLAIR;

    public static void set(WeatherPayload p) {
        temps = p.temps();
        visibilite = p.visibilite();
        temperature = p.temperature();
        // A negative state never overwrites dernier, so it keeps the last real state for fading
        // out.
        if (temps >= 0) {
            dernier = Temps.of(temps);
        }
    }

    /** Température ambiante courante, 0 tant qu'aucune n'a été reçue. */
    public static int temperature() { return temperature; }

    /** État météo ambiant courant, ou {@code null} si aucun n'a été reçu. */
    public static Temps current() { return temps < 0 ? null : Temps.of(temps); }

    /**
     * Enregistre les listeners NeoForge (tick, distances et couleur de brume, réinitialisation à la
     * connexion) sur le bus d'événements jeu.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ClientWeather::onTick);
        NeoForge.EVENT_BUS.addListener(ClientWeather::onFog);
        NeoForge.EVENT_BUS.addListener(ClientWeather::onFogColor);
        // Connexion à un serveur : arrêt immédiat de tout effet résiduel.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
            // The force is zeroed as well, so fog from a previous server does not fade out over
            // the new one.
            temps = -1;
            forceAvant = 0F;
            force = 0F;
        });
    }

    /** Effet actif : Overworld chargé + une météo a été reçue. */
    private static boolean actif(Minecraft mc) {
        return temps >= 0 && mc.level != null && mc.level.dimension() == Level.OVERWORLD;
    }

    private static void onTick(ClientTickEvent.Post e) {
        // Interpolation vers la cible (luminosité du ciel, 0 si sous un toit).
        Minecraft mc = Minecraft.getInstance();
        // The previous value is kept so force(partial) can interpolate between the two ticks.
        forceAvant = force;
        float cible = 0F;
        if (actif(mc) && visibilite && mc.player != null
                && Temps.of(temps).visibilite() > 0) {
            BlockPos eye = BlockPos.containing(mc.player.getEyePosition());
            // Sky light 0..15 becomes 0..1. Under open sky the target is 1.0, which takes 50 ticks
            // to reach from 0 at the 0.02 step.
            cible = mc.level.getBrightness(LightLayer.SKY, eye) / 15F;
        }
        // lissage tick à tick, pente 0.02 par tick dans les deux sens
        force = force < cible ? Math.min(cible, force + 0.02F) : Math.max(cible, force - 0.02F);
    }

    /** Force interpolée au partialTick courant. */
    private static float force(float partial) {
        return forceAvant + (force - forceAvant) * partial;
    }

    /**
     * Rapproche les plans de brume (far/near) de la visibilité de l'état, selon la force. Le near
     * vaut une fraction de la visibilité pour garder un dégradé plutôt qu'une barrière dure.
     */
    private static void onFog(ViewportEvent.RenderFog e) {
        Minecraft mc = Minecraft.getInstance();
        float s = force((float) e.getPartialTick());
        // Values near zero are skipped, and so is fluid fog (water, lava), which keeps its vanilla
        // behaviour.
        if (s <= 0.001F || !actif(mc) || e.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        // When the current state has no visibility drop but the force is still fading, dernier is
        // used so the fog eases out instead of cutting off.
        Temps t = temps >= 0 && Temps.of(temps).visibilite() > 0 ? Temps.of(temps) : dernier;
        int d = t.visibilite();
        if (d <= 0) {
            return; // pas de réduction de visibilité : fog vanilla intact
        }
        float far = e.getFarPlaneDistance();
        float near = e.getNearPlaneDistance();
        // Math.min means the fog is only ever pulled closer, never pushed past vanilla. With far
        // 192, d 32 and s 0.5, far becomes 112.
        float tf = Math.min(far, d);
        // The near plane is 8% of the visibility, so 2.56 for d 32. Sky fog gets 0.
        float tn = e.getMode() == FogRenderer.FogMode.FOG_SKY ? 0 : Math.min(near, d * 0.08F);
        e.setFarPlaneDistance(far + (tf - far) * s);
        e.setNearPlaneDistance(near + (tn - near) * s);
        e.setCanceled(true); // requis pour que les distances modifiées soient appliquées
    }

    /**
     * Recoloration de la brume par blend vers la teinte de l'état courant (jusqu'à 85 % selon la force).
     * Suit le cycle jour/nuit (luminosité minimale 0.15) pour ne pas flasher en nuit. Bloquée sous un
     * toit comme les distances.
     */
    private static void onFogColor(ViewportEvent.ComputeFogColor e) {
        Minecraft mc = Minecraft.getInstance();
        float s = force((float) e.getPartialTick());
        if (s <= 0.001F || !actif(mc) || e.getCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        Temps t = temps >= 0 && Temps.of(temps).visibilite() > 0 ? Temps.of(temps) : dernier;
        float r;
        float g;
        float b;
        switch (t) {
            case TEMPETE_SABLE -> {
                r = 0.80F;
                g = 0.64F;
                b = 0.40F;
            }
            case TEMPETE_NEIGE -> {
                r = 0.86F;
                g = 0.89F;
                b = 0.93F;
            }
            case BROUILLARD -> {
                r = 0.74F;
                g = 0.77F;
                b = 0.80F;
            }
            // States without a tint leave the colour untouched, even while the distances are still
            // fading.
            default -> {
                return;
            }
        }
        // At time of day 0 this gives 1, at 0.25 it gives 0.5, and at 0.5 it clamps to the 0.15
        // floor.
        float jour = Math.max(0.15F, Math.min(1F, 0.5F + 2F * (float) Math.cos(
                mc.level.getTimeOfDay((float) e.getPartialTick()) * Math.PI * 2)));
        // At most 85%, so at least 15% of the vanilla colour always remains.
        float a = s * 0.85F;
        e.setRed(e.getRed() + (r * jour - e.getRed()) * a);
        e.setGreen(e.getGreen() + (g * jour - e.getGreen()) * a);
        e.setBlue(e.getBlue() + (b * jour - e.getBlue()) * a);
    }

    /**
     * {@code TRUE} pour forcer la précipitation quand l'état courant est mouillé (thread de rendu,
     * Overworld) ; {@code null} laisse la logique vanilla intacte.
     */
    public static Boolean hasPrecipitation() {
        // Calls from any thread other than the render thread get null and keep vanilla behaviour.
        if (temps < 0 || !RenderSystem.isOnRenderThread()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (!actif(mc)) return null;
        Temps t = Temps.of(temps);
        return t.mouille() ? Boolean.TRUE : null;
    }

    /** Neige quand l'état courant est neigeux (thread de rendu, Overworld), null sinon. */
    public static Biome.Precipitation precipitation() {
        if (temps < 0 || !RenderSystem.isOnRenderThread()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (!actif(mc)) return null;
        return Temps.of(temps).neige() ? Biome.Precipitation.SNOW : null;
    }
}
