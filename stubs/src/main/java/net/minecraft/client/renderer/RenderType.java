// Stand-in for Minecraft (not served): a kind of drawing (its name and texture; nothing is drawn).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {

    private final String name;
    private final ResourceLocation texture;

    protected RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /**
     * Each call makes a new object, unlike Minecraft, which caches these by texture, so one
     * texture gives one type.
     */
    public static RenderType entitySolid(ResourceLocation tex) { return new RenderType("entity_solid", tex); }
    public static RenderType entityCutout(ResourceLocation tex) { return new RenderType("entity_cutout", tex); }
    public static RenderType entityCutoutNoCull(ResourceLocation tex) { return new RenderType("entity_cutout_no_cull", tex); }
    public static RenderType textBackground() { return new RenderType("text_background", null); }
    public static RenderType guiOverlay() { return new RenderType("gui_overlay", null); }
    public static RenderType gui() { return new RenderType("gui", null); }

    public ResourceLocation texture() { return texture; }

    @Override public String toString() { return texture == null ? name : name + "[" + texture + "]"; }
}
