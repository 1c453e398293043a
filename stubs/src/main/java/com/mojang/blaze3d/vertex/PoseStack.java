// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack, holding only the members this mod calls.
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
        poses.getLast().f_85852_.translate((float) x, (float) y, (float) z);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose pose = poses.getLast();
        pose.f_85852_.rotate(rotation);
        pose.f_85853_.rotate(rotation);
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
