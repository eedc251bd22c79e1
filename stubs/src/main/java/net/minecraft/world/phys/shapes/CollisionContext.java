// Stand-in for Minecraft (not served): who asks for a block's shape.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {

    static CollisionContext empty() { return new CollisionContext() { }; }
}
