// Stand-in for NeoForge (not served): gives the capability of an object (a block entity, an entity, an item stack).
package net.neoforged.neoforge.capabilities;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
