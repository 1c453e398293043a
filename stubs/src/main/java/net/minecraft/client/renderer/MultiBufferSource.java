// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, holding only the members this mod calls: the buffers a renderer draws into (the stand-in draws nothing, so none is asked for).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
