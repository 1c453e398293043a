// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext, holding only the members this mod calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext m_82749_() {
        // Each call makes a new context; Minecraft returns one shared empty context.
        return new CollisionContext() {};
    }
}
