// Stand-in for Minecraft (not served): the files of the loaded packs, by id ("namespace:path" under assets/ or data/).
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public interface ResourceManager extends ResourceProvider {

    Set<String> getNamespaces();

    /** Every pack's copy of the file, the lowest pack first. */
    List<Resource> getResourceStack(ResourceLocation id);

    /** The files under the folder whose id passes the filter (the top pack's copy of each). */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String folder, Predicate<ResourceLocation> filter);
}
