// Stand-in for Mojang DataFixerUpper (not served): the type of a piece of saved data (unused by the host).
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
