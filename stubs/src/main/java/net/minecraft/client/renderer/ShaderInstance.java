// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance, holding only the members this mod calls: a shader program; no shader is loaded.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    ShaderInstance(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
