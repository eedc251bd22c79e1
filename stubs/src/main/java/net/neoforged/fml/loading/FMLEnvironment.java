// Stand-in for FancyModLoader (not served): the side the game runs on.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Fixed to the client here; FML sets it at launch.
     */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
