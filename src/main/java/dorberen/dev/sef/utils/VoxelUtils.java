package dorberen.dev.sef.utils;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block's box in pixels, drawn for the block facing north (or standing along Y),
 * and the same box turned to a state's facing or pillar axis.
 */
public class VoxelUtils {
    // The box with each pair sorted low-to-high; values may lie outside 0..16.
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    /**
     * Corners may come in either order; sorting them lets every turned box below pass its minimum
     * before its maximum.
     */
    public VoxelUtils(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public VoxelUtils(Vec6 box) {
        this(box.x1(), box.y1(), box.z1(), box.x2(), box.y2(), box.z2());
    }

    /** A full block. */
    public static VoxelUtils getDefaultShape() {
        return new VoxelUtils(0, 0, 0, 16, 16, 16);
    }

    /** The box turned about the block's vertical centre line to the state's horizontal facing. */
    public VoxelShape getBaked(BlockState state, DirectionProperty facing) {
        Direction dir = state.m_61143_(facing);
        return switch (dir) {
            // a quarter turn clockwise seen from above: (x, z) -> (16 - z, x)
            case EAST -> Block.m_49796_(16 - maxZ, minY, minX, 16 - minZ, maxY, maxX);
            // A half turn maps (x, z) to (16 - x, 16 - z), so min and max swap: x 2..5 becomes
            // 11..14.
            case SOUTH -> Block.m_49796_(16 - maxX, minY, 16 - maxZ, 16 - minX, maxY, 16 - minZ);
            // three quarter turns: (x, z) -> (z, 16 - x)
            case WEST -> Block.m_49796_(minZ, minY, 16 - maxX, maxZ, maxY, 16 - minX);
            // NORTH, and any vertical facing, keeps the box as drawn.
            default -> Block.m_49796_(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }

    /** The box as it is, or (rotated true) laid along the state's pillar axis as a log's model is turned. */
    public VoxelShape getBaked(BlockState state, boolean rotated) {
        // A state without the axis property keeps the box as drawn, as rotated false does.
        if (!rotated || !state.m_61138_(RotatedPillarBlock.f_55923_))
            return Block.m_49796_(minX, minY, minZ, maxX, maxY, maxZ);
        return switch (state.m_61143_(RotatedPillarBlock.f_55923_)) {
            // tipped north about X: (y, z) -> (z, 16 - y)
            case Z -> Block.m_49796_(minX, minZ, 16 - maxY, maxX, maxZ, 16 - minY);
            // tipped as for Z, then a quarter turn about Y: (x, y, z) -> (y, z, x)
            case X -> Block.m_49796_(minY, minZ, minX, maxY, maxZ, maxX);
            // Y is the axis the box is drawn along.
            default -> Block.m_49796_(minX, minY, minZ, maxX, maxY, maxZ);
        };
    }
}
