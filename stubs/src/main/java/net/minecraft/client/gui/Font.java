// Stand-in for Minecraft's net.minecraft.client.gui.Font, holding only the members this mod calls: widths of the default font, nothing drawn.
package net.minecraft.client.gui;

public class Font {
    public final int f_92710_ = 9;

    /** The width in GUI pixels of the text: 6 for most characters, less for the narrow ones. */
    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
}
