package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ramp block with a 16-step wedge collision shape for each horizontal facing, stored in the hopper
 * facing property.
 */
public class CustomStairBlock extends Block {

    // Dimension: 16 (W) x 16 (H) x 16 (L)
    private static final VoxelShape SHAPE_NORTH = createRampShape(Direction.NORTH);
    /**
     * All four wedges are built once, when the class loads.
     */
    private static final VoxelShape SHAPE_SOUTH = createRampShape(Direction.SOUTH);
    private static final VoxelShape SHAPE_WEST = createRampShape(Direction.WEST);
    private static final VoxelShape SHAPE_EAST = createRampShape(Direction.EAST);

    public CustomStairBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(1.0f, 10.0f)
                .m_60918_(SoundType.f_56743_)
                .m_284268_(DyeColor.GRAY)
                .m_60955_());
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(HopperBlock.f_54021_, Direction.NORTH));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Any non-horizontal facing falls back to the north wedge.
        return switch (state.m_61143_(HopperBlock.f_54021_)) {
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;  // Luce 0 (completamente trasparente)
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Facing is the opposite of the context's horizontal direction.
        return this.m_49966_().m_61124_(HopperBlock.f_54021_, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HopperBlock.f_54021_);
    }

    /**
     * Generates a solid wedge using voxel slicing.
     * The block is 16 units wide, 16 units tall, and 16 units long.
     */
    private static VoxelShape createRampShape(Direction direction) {
        // Initialize with empty space
        VoxelShape finalShape = Shapes.m_83040_();

        // Loop through 16 layers to build the ramp
        for (int i = 0; i < 16; i++) {
            // Slice i is 1 unit deep and i + 1 tall. Slice 0 is 1 high and slice 15 is 16, so the
            // top reaches a full block.
            double height = i + 1; // Height increases by 1 for each step

            // Switches on the opposite of direction, so the NORTH wedge uses the slices rising
            // toward z=16.
            VoxelShape segment = switch (direction.m_122424_()) {
                // Ramp ascends from North (z=0) to South (z=16)
                case SOUTH -> Block.m_49796_(0, 0, i, 16, height, i + 1);

                // Ramp ascends from East (x=16) to West (x=0)
                case WEST -> Block.m_49796_(15 - i, 0, 0, 16 - i, height, 16);

                // Ramp ascends from West (x=0) to East (x=16)
                case EAST -> Block.m_49796_(i, 0, 0, i + 1, height, 16);

                // Default behavior: North
                // Ramp ascends from South (z=16) to North (z=0)
                default -> Block.m_49796_(0, 0, 15 - i, 16, height, 16 - i);
            };

            // Add the segment to the solid shape
            finalShape = Shapes.m_83110_(finalShape, segment);
        }

        return finalShape;
    }
}
