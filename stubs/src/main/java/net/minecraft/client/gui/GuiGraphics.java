// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics, holding only the members this mod calls: nothing is drawn, but the text it is asked to draw is kept.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** Every string drawn (text and tooltips), in the order asked, as given (formatting codes kept). */
    public final List<String> drawnText = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    /** Fills a rectangle from (x1, y1) to (x2, y2). */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** Draws a one-pixel frame. */
    public void m_280637_(int x, int y, int width, int height, int color) {
    }

    /** Draws a part of a texture, stretched to the given size. */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** Limits drawing to a rectangle until {@link #m_280618_()}. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    public void m_280618_() {
    }

    /** Draws text with a shadow; returns the x where it ends. */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** Draws text; returns the x where it ends. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawnText.add(text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        // Styles are lost here: only the plain string is kept and measured.
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** Draws text centred on x, with a shadow. */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    /** Draws a tooltip at the mouse. */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        drawnText.add(text.getString());
    }
}
