// Stand-in for Minecraft's net.minecraft.network.chat.Style, holding only the members this mod calls.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** This style with the given RGB colour. */
    public Style m_178520_(int rgb) {
        return new Style(rgb, formats);
    }

    /**
     * RESET is just added here; Minecraft gives the empty style.
     */
    public Style m_131157_(ChatFormatting format) {
        Set<ChatFormatting> next = EnumSet.copyOf(formats.isEmpty() ? EnumSet.of(format) : formats);
        next.add(format);
        return new Style(format.color != null ? format.color : color, next);
    }

}
