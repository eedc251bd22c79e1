// Stand-in for Minecraft (not served): a texture the client knows (nothing is uploaded).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    @Override public void close() { }
}
