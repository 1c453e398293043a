/*
 * Holds one mixer channel's settings for a device position (fader level, mute flag and label) and
 * converts them to and from a CompoundTag under the keys Pos, Fader, Muted and Label, which save
 * and load must keep matching.
 */
package dorberen.dev.sef.blocks.entities.devices;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

public class MixerChannel {
    public BlockPos devicePos;
    public float fader = 0.0f;
    public boolean muted = true;
    public String label = "";

    public MixerChannel(BlockPos devicePos) {
        this.devicePos = devicePos;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Pos", NbtUtils.m_129224_(devicePos));
        tag.m_128350_("Fader", fader);
        tag.m_128379_("Muted", muted);
        tag.m_128359_("Label", label);
        return tag;
    }

    public static MixerChannel load(CompoundTag tag) {
        BlockPos pos = NbtUtils.m_129239_(tag.m_128469_("Pos"));
        MixerChannel ch = new MixerChannel(pos);
        // Each optional field is read only when the check on its key passes; otherwise the
        // constructor defaults stay: fader 0, muted, empty label.
        if (tag.m_128441_("Fader")) ch.fader = tag.m_128457_("Fader");
        if (tag.m_128441_("Muted")) ch.muted = tag.m_128471_("Muted");
        if (tag.m_128441_("Label")) ch.label = tag.m_128461_("Label");
        return ch;
    }
}
