// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack, holding only the members this mod calls (JOML does the maths).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        poses.getLast().f_85852_.translate(x, y, z);
    }

    /** Scales the pose; the normals take the inverse scale (only the sign for a uniform one). */
    public void m_85841_(float x, float y, float z) {
        Pose pose = poses.getLast();
        pose.f_85852_.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) pose.f_85853_.scale(-1);
        } else {
            // Minecraft also multiplies by an inverse cube root here to keep normal lengths; this
            // stub does not.
            pose.f_85853_.scale(1 / x, 1 / y, 1 / z);
        }
    }

    public void m_252781_(Quaternionf rotation) {
        Pose pose = poses.getLast();
        pose.f_85852_.rotate(rotation);
        pose.f_85853_.rotate(rotation);
    }

    /** Pushes a copy of the current pose. */
    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.f_85852_), new Matrix3f(top.f_85853_)));
    }

    /** Pops the current pose back to the one pushed before it. */
    public void m_85849_() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    public Pose m_85850_() {
        return poses.getLast();
    }

    public static final class Pose {
        final Matrix4f f_85852_;
        final Matrix3f f_85853_;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.f_85852_ = pose;
            this.f_85853_ = normal;
        }

        public Matrix4f m_252922_() { return f_85852_; }
    }
}
