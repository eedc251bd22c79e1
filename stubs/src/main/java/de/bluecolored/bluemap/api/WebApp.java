// Stand-in for BlueMap API (not served): BlueMap's web app, which serves images under a path.
package de.bluecolored.bluemap.api;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface WebApp {
    /** Stores the image and returns the URL it is served at. */
    String createImage(BufferedImage image, String path) throws IOException;
}
