// Stand-in for FancyModLoader (not served): the constructor arguments of an entry a mod adds to a game enum.
package net.neoforged.fml.common.asm.enumextension;

public class EnumProxy<T extends Enum<T>> {
    public EnumProxy(Class<T> enumClass, Object... parameters) { }

    /** The entry added to the enum; the host extends no enum, so there is none. */
    public T getValue() { return null; }
}
