package dorberen.dev.sef.blocks;

/**
 * The stage cover panel: a metal structure block turned to face the player, like {@link StructDirBlock}.
 */
public class PanelBlock extends StructDirBlock {

    /**
     * Adds nothing to StructDirBlock; the panel only needs a class of its own.
     */
    public PanelBlock() {
        super();
    }
}
