/*
 * Builds block states of the mod's structure blocks and compares the bounding box of each state's
 * shape with boxes written in pixels. Barrier, roof and pillar shapes are each checked for every
 * facing or axis they can take. All states are read at the origin with no level and an empty
 * collision context, so a shape that needs the level would fail here.
 */
package dorberen.dev.sef.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.Test;

import dorberen.dev.sef.blocks.MultiDirStructBlock;
import dorberen.dev.sef.blocks.StructBarrierBlock;
import dorberen.dev.sef.blocks.StructureRoof;
import dorberen.dev.sef.blocks.types.BarrierType;

class VoxelUtilsTest {

    /** A box given in pixels, as the shapes are written. */
    private static AABB px(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Sixteen pixels make one block, so px(0, 0, 8, 16, 24, 16) is 0..1 by 0..1.5 by 0.5..1.
        return new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    private static AABB bounds(BlockState state) {
        // The level passed is null, so the shape must come from the state alone; the box compared
        // is the shape's overall bounds, not its parts.
        return state.m_60651_(null, new BlockPos(0, 0, 0), CollisionContext.m_82749_()).m_83215_();
    }

    @Test
    void barrierShapesTurnWithEachFacing() {
        StructBarrierBlock barrier = new StructBarrierBlock();
        BlockState normal = barrier.m_49966_();
        // the wall (0,0,8 .. 16,24,16) stands on the side away from the facing
        assertEquals(px(0, 0, 8, 16, 24, 16), bounds(normal.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH)));
        // Turning the NORTH wall (z 8..16) a quarter clockwise gives EAST x 0..8; SOUTH and WEST
        // continue the turn to z 0..8 and x 8..16.
        assertEquals(px(0, 0, 0, 8, 24, 16), bounds(normal.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST)));
        assertEquals(px(0, 0, 0, 16, 24, 8), bounds(normal.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH)));
        assertEquals(px(8, 0, 0, 16, 24, 16), bounds(normal.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.WEST)));

        // INNER_RIGHT is written high-to-low in x: (16,0,0 .. 7,24,9)
        BlockState corner = normal.m_61124_(StructBarrierBlock.TYPE, BarrierType.INNER_RIGHT);
        // The box is expected as x 7..16 even though it was written from 16 to 7, because an AABB
        // always orders each axis min to max.
        assertEquals(px(7, 0, 0, 16, 24, 9), bounds(corner.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.NORTH)));
        assertEquals(px(7, 0, 7, 16, 24, 16), bounds(corner.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.EAST)));
        assertEquals(px(0, 0, 7, 9, 24, 16), bounds(corner.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH)));
        assertEquals(px(0, 0, 0, 9, 24, 9), bounds(corner.m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.WEST)));
    }

    @Test
    void roofFromVec6LeavesTheBlockAndTurns() {
        // Vec6(16, 0.05, -16, 0, 12, 32): x reversed, z reaching a block beyond each side
        BlockState roof = new StructureRoof().m_49966_();
        // The default state's box reaches z -16..32, one block past each side, and y starts at
        // 0.05 rather than at 0.
        assertEquals(px(0, 0.05, -16, 16, 12, 32), bounds(roof));
        // Facing EAST swaps the long z extent onto x, giving x -16..32 and z 0..16.
        assertEquals(px(-16, 0.05, 0, 32, 12, 16), bounds(roof.m_61124_(StructureRoof.FACING, Direction.EAST)));
    }

    @Test
    void pillarShapeLiesAlongItsAxis() {
        BlockState pillar = new MultiDirStructBlock(new VoxelUtils(3, 0, 4, 13, 16, 12)).m_49966_();
        // The default axis (Y) leaves the box as written.
        assertEquals(px(3, 0, 4, 13, 16, 12), bounds(pillar));
        // Along Z, the height 0..16 moves onto z, and z 4..12 becomes y; along X, the height lies
        // on x and the old x 3..13 moves onto z.
        assertEquals(px(3, 4, 0, 13, 12, 16), bounds(pillar.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z)));
        assertEquals(px(0, 4, 3, 16, 12, 13), bounds(pillar.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X)));
    }
}
