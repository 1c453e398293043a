/*
 * Speaker model variants, each holding the lowercase string, such as "tet_q7_with_rig_hang", that
 * m_7912_ returns as its StringRepresentable form.
 */
package dorberen.dev.sef.blocks.types;

import net.minecraft.util.StringRepresentable;

public enum SpeakerModelVariant implements StringRepresentable {
    TET_Q7_WITH_RIG("tet_q7_with_rig"),
    TET_Q7_WITH_RIG_HANG("tet_q7_with_rig_hang");

    private final String name;

    SpeakerModelVariant(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }
}
