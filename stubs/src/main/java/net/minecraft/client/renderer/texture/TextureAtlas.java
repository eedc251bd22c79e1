// Stand-in for Minecraft (not served): a texture atlas; each sprite asked for gets its own cell of a 64x64 grid
// (the same sprite object each time).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;

public class TextureAtlas extends AbstractTexture {

    private static final int GRID = 64;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public ResourceLocation location() { return location; }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any unknown name gets a new sprite; Minecraft gives it the missing sprite.
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            float u = (i % GRID) / (float) GRID, v = (i / GRID % GRID) / (float) GRID;
            return new TextureAtlasSprite(location, n, u, u + 1f / GRID, v, v + 1f / GRID);
        });
    }
}
