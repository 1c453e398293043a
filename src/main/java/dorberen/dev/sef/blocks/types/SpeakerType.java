/*
 * Speaker kinds mid and sub, each returning its lowercase string from StringRepresentable's
 * m_7912_.
 */
package dorberen.dev.sef.blocks.types;

import net.minecraft.util.StringRepresentable;

public enum SpeakerType implements StringRepresentable {
    MID("mid"),
    SUB("sub");

    private final String name;

    SpeakerType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }
}
