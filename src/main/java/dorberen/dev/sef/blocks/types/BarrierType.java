/*
 * Barrier shapes for a block state property: a straight piece and inner and outer corners turning
 * left or right, each serialised under its lower-case name.
 */
package dorberen.dev.sef.blocks.types;

import net.minecraft.util.StringRepresentable;

public enum BarrierType implements StringRepresentable {
    NORMAL("normal"),
    INNER_LEFT("inner_left"),
    INNER_RIGHT("inner_right"),
    OUTER_LEFT("outer_left"),
    OUTER_RIGHT("outer_right");

    private final String name;

    BarrierType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }
}
