// Stand-in for Minecraft (not served): finds a pack file by its id.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

@FunctionalInterface
public interface ResourceProvider {

    Optional<Resource> getResource(ResourceLocation id);

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(ResourceLocation id) throws IOException { return getResourceOrThrow(id).open(); }

    default BufferedReader openAsReader(ResourceLocation id) throws IOException { return getResourceOrThrow(id).openAsReader(); }
}
