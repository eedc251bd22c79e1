// Stand-in for Minecraft (not served): the renderer of the world; its camera stands at the local player's eyes.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        mainCamera.setup(Minecraft.getInstance().player);
        return mainCamera;
    }
}
