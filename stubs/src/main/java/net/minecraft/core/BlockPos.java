// Stand-in for Minecraft's net.minecraft.core.BlockPos, holding only the members this mod calls.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }
}
