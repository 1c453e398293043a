// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext, holding only the members this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
        BlockHitResult hit = context.m_43718_();
        this.relativePos = hit.m_82425_().m_121945_(hit.m_82434_());
        // This check takes no context; the real context passes itself to canBeReplaced.
        this.replaceClicked = m_43725_().m_8055_(hit.m_82425_()).m_247087_();
    }

    /** Where the block goes: the clicked block when it can be replaced, else the one beside the clicked face. */
    @Override
    public BlockPos m_8083_() {
        return replaceClicked ? super.m_8083_() : relativePos;
    }

    public boolean m_7059_() {
        return replaceClicked || m_43725_().m_8055_(m_8083_()).m_247087_();
    }

}
