// Stand-in for Minecraft's net.minecraft.client.Camera, holding only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    public Vec3 m_90583_() {
        return position;
    }

    /** Puts the camera at the point (the host's part: there is no view to follow). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
