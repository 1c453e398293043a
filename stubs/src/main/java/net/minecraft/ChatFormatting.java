// Stand-in for Minecraft's net.minecraft.ChatFormatting, holding only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    RED(0xFF5555), GREEN(0x55FF55), BOLD(null);

    /** The RGB colour of a colour format, null for a style format. */
    public final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }
}
