/*
 * An invisible block that emits the highest light level and has no collision or outline shape, so
 * players can neither see, target nor bump into it. It lets skylight through, blocks no light and
 * renders with full shade brightness.
 */
package dorberen.dev.sef.blocks.parts;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LightSource extends Block {
    public LightSource() {
        // Hardness -1 makes the block unbreakable in survival, and the very high blast resistance
        // keeps explosions from removing it.
        super(BlockBehaviour.Properties.m_284310_()
                .m_60955_()
                .m_60913_(-1.0F, 3600000.0F)
                .m_222994_()
                .m_246721_()
                .m_60910_()
                .m_280170_());
        BlockState defaultState = this.f_49792_.m_61090_();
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
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // 15 is the highest light level a block can emit.
        return 15;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // An empty outline shape means the block can't be targeted or selected.
        return Shapes.m_83040_();
    }
}
