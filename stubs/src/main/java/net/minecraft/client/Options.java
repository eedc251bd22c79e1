// Stand-in for Minecraft (not served): the client's options (the camera's point of view).
package net.minecraft.client;

/**
 * Stays first person: no setter here, unlike Minecraft.
 */
public class Options {
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() { return cameraType; }
}
