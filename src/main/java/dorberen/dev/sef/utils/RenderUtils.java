/*
 * Builds PoseStack transforms that turn a model to match a block's horizontal facing plus a
 * per-axis rotation in degrees. stackConsumer returns a lambda that captures its arguments and,
 * each time it is applied, translates, rotates through applyRotation and shifts back.
 */
package dorberen.dev.sef.utils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class RenderUtils {

    public static Consumer<PoseStack> stackConsumer(Direction currentDir, Vec3 rotation, Vec3 offset, boolean localTransform) {
        return ps -> {
            // A null direction leaves the pose unchanged, with no offset and no rotation.
            if (currentDir == null) return;

            // With localTransform, rotation pivots about the offset point. Otherwise it pivots
            // about the block centre (0.5, 0.5, 0.5), and the offset and the final -0.5 shift are
            // applied in the rotated frame.
            if (localTransform) {
                ps.m_85837_(offset.m_7096_(), offset.m_7098_(), offset.m_7094_());
                applyRotation(ps, currentDir, rotation);
                ps.m_85837_(-0.5, -0.5, -0.5);
            } else {
                ps.m_85837_(0.5, 0.5, 0.5);
                applyRotation(ps, currentDir, rotation);
                ps.m_85837_(-0.5, -0.5, -0.5);
                ps.m_85837_(offset.m_7096_(), offset.m_7098_(), offset.m_7094_());
                ps.m_85837_(-0.5, -0.5, -0.5);
            }
        };
    }


    public static void applyRotation(PoseStack ps, Direction direction, Vec3 rotation) {
        // Rotations compose in call order. SOUTH negates the first two components, and WEST
        // negates the first. EAST and WEST apply the second component about f_252403_ and the
        // third about f_252529_, reversing NORTH's order. UP and DOWN fall to default and add no
        // rotation.
        switch (direction) {
            case NORTH -> {
                ps.m_252781_(Axis.f_252436_.m_252977_((float) rotation.m_7096_()));
                ps.m_252781_(Axis.f_252529_.m_252977_((float) rotation.m_7098_()));
                ps.m_252781_(Axis.f_252403_.m_252977_((float) rotation.m_7094_()));
            }
            case SOUTH -> {
                ps.m_252781_(Axis.f_252436_.m_252977_((float) -rotation.m_7096_()));
                ps.m_252781_(Axis.f_252529_.m_252977_((float) -rotation.m_7098_()));
                ps.m_252781_(Axis.f_252403_.m_252977_((float) rotation.m_7094_()));
            }
            case EAST -> {
                ps.m_252781_(Axis.f_252436_.m_252977_((float) rotation.m_7096_()));
                ps.m_252781_(Axis.f_252403_.m_252977_((float) -rotation.m_7098_()));
                ps.m_252781_(Axis.f_252529_.m_252977_((float) rotation.m_7094_()));
            }
            case WEST -> {
                ps.m_252781_(Axis.f_252436_.m_252977_((float) -rotation.m_7096_()));
                ps.m_252781_(Axis.f_252403_.m_252977_((float) rotation.m_7098_()));
                ps.m_252781_(Axis.f_252529_.m_252977_((float) rotation.m_7094_()));
            }
            default -> {
            }
        }
    }
}
