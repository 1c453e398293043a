/*
 * An invisible filler block for a multiblock structure that records in its state where the
 * structure's controller sits relative to itself. When a part is replaced by a different block, it
 * decodes that offset from OFFSET_X, OFFSET_Z and SIZE. If the block found there implements
 * IMultiBlockController, it destroys the controller with drops, so breaking a part brings down the
 * structure's controller.
 */
package dorberen.dev.sef.blocks.parts;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StructurePartBlock extends Block {
    /**
     * Offsets are stored as 0 to 8 because these integer properties run from 0 upward;
     * getOffsetFromState shifts them down by half of SIZE.
     */
    public static final IntegerProperty OFFSET_X = IntegerProperty.m_61631_("offset_x", 0, 8);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.m_61631_("offset_z", 0, 8);
    public static final IntegerProperty SIZE = IntegerProperty.m_61631_("size", 3, 9);

    public StructurePartBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60955_()
                .m_60913_(1.0F, 10.0F)
                .m_222994_()
                .m_246721_());
        // With these defaults, size 3 gives a shift of 1, so the stored offset 4 decodes to 3 on
        // each axis.
        BlockState defaultState = this.f_49792_.m_61090_()
                .m_61124_(OFFSET_X, 4)
                .m_61124_(OFFSET_Z, 4)
                .m_61124_(SIZE, 3);
        this.m_49959_(defaultState);
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(OFFSET_X, OFFSET_Z, SIZE);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }
    
    private int getOffsetFromState(int stateValue, int size) {
        // Integer division centres the range. For size 3, stored values 0 to 2 map to -1 to 1; for
        // size 9, stored values 0 to 8 map to -4 to 4.
        return stateValue - (size / 2);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block is replaced by a different block, not when only this block's
        // state changes.
        if (!state.m_60713_(newState.m_60734_())) {
            int size = state.m_61143_(SIZE);
            int offsetX = getOffsetFromState(state.m_61143_(OFFSET_X), size);
            int offsetZ = getOffsetFromState(state.m_61143_(OFFSET_Z), size);
            
            // The controller sits at this position minus the decoded offset, at the same height.
            // Example: size 3 with stored offset_x 2 and offset_z 0 decodes to 1 and -1, so the
            // controller is at x-1, z+1.
            BlockPos controllerPos = pos.m_7918_(-offsetX, 0, -offsetZ);
            BlockState controllerState = level.m_8055_(controllerPos);
            
            if (controllerState.m_60734_() instanceof IMultiBlockController) {
                // Destroys the controller and drops its items; if that position holds any other
                // block, nothing is destroyed.
                level.m_46961_(controllerPos, true);
            }
             
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }
}
