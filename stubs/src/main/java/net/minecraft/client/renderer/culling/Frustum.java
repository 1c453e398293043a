// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum, holding only the members this mod calls: the visible volume, which the stand-in does not compute.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
