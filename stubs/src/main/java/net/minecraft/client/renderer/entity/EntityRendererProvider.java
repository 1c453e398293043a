// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRendererProvider, holding only the members this mod calls: makes an entity renderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    /** What a renderer is made with (the stand-in hands it nothing). */
    class Context {
    }
}
