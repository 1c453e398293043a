// Stand-in for Minecraft's net.minecraft.world.level.block.HopperBlock: only the facing property this mod reads.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Not a block in this stub, unlike the real HopperBlock.
 */
public class HopperBlock {
    public static final DirectionProperty f_54021_ = DirectionProperty.m_61546_("facing",
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
}
