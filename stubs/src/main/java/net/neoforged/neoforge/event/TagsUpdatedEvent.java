// Stand-in for NeoForge (not served): posted when the tags were (re)loaded.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final UpdateCause cause;

    public TagsUpdatedEvent(UpdateCause cause) { this.cause = cause; }

    public UpdateCause getUpdateCause() { return cause; }
}
