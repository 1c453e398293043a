/*
 * Creates a multiblock controller whose properties, black dye colour and the value 3 are all fixed
 * in its constructor, while the base class supplies the behavior.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class Custom3x1x3Floor extends BaseMultiBlockController {

    public Custom3x1x3Floor() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(5.0F, 20.0F)
                .m_60918_(SoundType.f_56743_)
                .m_284268_(DyeColor.BLACK), 3);
    }
}
