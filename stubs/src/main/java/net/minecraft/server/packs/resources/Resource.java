// Stand-in for Minecraft (not served): one file of a pack, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {

    private final String packId;
    private final IoSupplier<InputStream> streamSupplier;

    /**
     * Only the pack's id here; Minecraft's Resource holds the pack and metadata.
     */
    public Resource(String packId, IoSupplier<InputStream> streamSupplier) {
        this.packId = packId;
        this.streamSupplier = streamSupplier;
    }

    public String sourcePackId() { return packId; }

    public InputStream open() throws IOException { return streamSupplier.get(); }

    public BufferedReader openAsReader() throws IOException { return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8)); }
}
