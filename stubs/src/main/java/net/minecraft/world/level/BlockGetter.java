// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter, holding only the members this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    BlockState m_8055_(BlockPos pos);
}
