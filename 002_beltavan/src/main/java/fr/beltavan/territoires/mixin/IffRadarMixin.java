package fr.beltavan.territoires.mixin;

import com.atsuishio.superbwarfare.entity.projectile.MissileProjectile;
import com.atsuishio.superbwarfare.network.message.receive.PlayerInfoSyncMessage;
import com.atsuishio.superbwarfare.tools.RadarScanner;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import fr.beltavan.territoires.event.PaxIff;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * IFF du radar SBW : a la sortie de scan, le ScanResult est reclasse selon
 * la relation diplomatique (PaxIff.relation) entre le proprietaire du radar
 * et chaque entite detectee. Les amis disparaissent, les ennemis passent
 * hostiles, les neutres neutres ; une entite introuvable ou un missile garde
 * sa categorie. require=0 : jamais de crash si la cible change.
 */
@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.tools.RadarScanner", remap = false)
public abstract class IffRadarMixin {

    @ModifyReturnValue(method = "scan", at = @At("RETURN"), require = 0)
    private RadarScanner.ScanResult paxterritoires$diplomatie(RadarScanner.ScanResult r,
            @Local(argsOnly = true) ServerLevel level, @Local(argsOnly = true) RadarScanner.RadarConfig cfg) {
        // With radar IFF off, or no owner on the scan, the result is returned untouched.
        if (r == null || !PaxIff.radars() || cfg.getOwner() == null) {
            return r;
        }
        // Any failure below returns the original ScanResult.
        try {
        Entity owner = cfg.getOwner();

        List<Integer> hostile = new ArrayList<>();
        List<Integer> neutral = new ArrayList<>();

        // hostiles : neutre -> neutres, ami -> retire, sinon reste hostile
        for (Integer id : r.getHostileIds()) {
            // rel values: -1 enemy, 0 neutral, 1 friend, 2 missing entity or missile. Any value
            // but 0 or 1 stays hostile.
            int rel = rel(level, owner, id);
            if (rel == 0) neutral.add(id);
            else if (rel != 1) hostile.add(id);
        }
        // neutres : ennemi -> hostiles, ami -> retire, sinon reste neutre
        for (Integer id : r.getNeutralIds()) {
            int rel = rel(level, owner, id);
            // Only -1 moves a neutral to hostile. Friends are dropped, and 2 stays neutral.
            if (rel == -1) hostile.add(id);
            else if (rel != 1) neutral.add(id);
        }
        // joueurs : ami -> retire, sinon etiquette selon la relation
        List<PlayerInfoSyncMessage.SyncedPlayerInfo> joueurs = new ArrayList<>();
        for (PlayerInfoSyncMessage.SyncedPlayerInfo p : r.getPlayerInfos()) {
            int rel = rel(level, owner, p.getEntityId());
            // Friendly players are left out of the result entirely.
            if (rel == 1) continue;
            // With relation 2 the player keeps the existing label.
            String etiquette = rel == -1 ? "hostile" : rel == 0 ? "neutral" : p.getRelation();
            // The original entry is reused when its label is unchanged; only relabelled players
            // are copied.
            joueurs.add(etiquette.equals(p.getRelation()) ? p
                    : new PlayerInfoSyncMessage.SyncedPlayerInfo(p.getUuid(), p.getPos(), p.getName(),
                            p.getOnVehicle(), p.isDriver(), etiquette, p.getEntityId()));
        }
        // The dimension is kept. All three lists are rebuilt, so friends vanish from every
        // category.
        return new RadarScanner.ScanResult(r.getDim(), hostile, neutral, joueurs);
        } catch (LinkageError | RuntimeException ignore) { return r; /* echec : resultat d'origine conserve */ }
    }

    private static int rel(ServerLevel level, Entity owner, int id) {
        Entity e = level.getEntity(id);
        // A missile keeps its category whoever owns it.
        if (e == null || e instanceof MissileProjectile) {
            return 2; // entite introuvable ou missile : categorie d'origine
        }
        return PaxIff.relation(owner, e);
    }
}
