// Stand-in for Minecraft's net.minecraft.client.gui.Font, holding only the members this mod calls: widths of the default font, nothing drawn.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class Font {

    /** The width in GUI pixels of the text: 6 for most characters, less for the narrow ones. */
    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Bold codes add no width here; Minecraft widens each bold character by one pixel.
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            width += switch (c) {
                case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
                case 'l', '`' -> 3;
                case 't', 'I', '[', ']', ' ' -> 4;
                case 'f', 'k', '<', '>', '(', ')', '{', '}', '"', '*' -> 5;
                default -> 6;
            };
        }
        return width;
    }

    /** The longest start of the text that fits in the width (styles are dropped). */
    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        String s = text.getString();
        int end = 0;
        while (end < s.length() && m_92895_(s.substring(0, end + 1)) <= maxWidth) end++;
        return Component.m_237113_(s.substring(0, end));
    }
}
