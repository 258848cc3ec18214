// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (Minecraft is not served
// here): who asks for a shape; the plain world asks without an entity.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
