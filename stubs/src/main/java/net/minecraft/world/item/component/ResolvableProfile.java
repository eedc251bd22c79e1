// Stand-in for Minecraft (not served): a player profile carried by a head.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id, GameProfile gameProfile) {
    public ResolvableProfile(GameProfile p) { this(Optional.ofNullable(p.getName()), Optional.ofNullable(p.getId()), p); }
}
