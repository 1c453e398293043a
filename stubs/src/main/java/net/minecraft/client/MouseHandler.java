// Stand-in for Minecraft's net.minecraft.client.MouseHandler, holding only the members this mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private boolean grabbed = true;
    private boolean leftPressed;
    /** The button held down, or -1. */
    private int activeButton = -1;
    private double mouseX;
    private double mouseY;

    /** Frees the cursor, as a screen does. */
    public void m_91602_() {
        grabbed = false;
    }

    public void m_91601_() {
        grabbed = true;
    }

    /** Whether the left button is held down. */
    public boolean m_91560_() {
        return leftPressed;
    }

    /** Host side: the cursor moves to (x, y) in GUI pixels; with a button held, the open screen gets a drag. */
    public void moveTo(double x, double y) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null && activeButton != -1) screen.m_7979_(x, y, activeButton, x - mouseX, y - mouseY);
        mouseX = x;
        mouseY = y;
    }

    /** Host side: a mouse button goes down or up at the cursor, and the open screen is told. */
    public void press(int button, boolean down) {
        if (button == 0) leftPressed = down;
        activeButton = down ? button : -1;
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) return;
        if (down) screen.m_6375_(mouseX, mouseY, button);
        else screen.m_6348_(mouseX, mouseY, button);
    }

    /** Host side: the wheel turns at the cursor (positive is away from the user), and the open screen is told. */
    public void scroll(double delta) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // The delta is passed on raw; Minecraft scales it by the wheel-sensitivity option.
        if (screen != null) screen.m_6050_(mouseX, mouseY, delta);
    }

}
