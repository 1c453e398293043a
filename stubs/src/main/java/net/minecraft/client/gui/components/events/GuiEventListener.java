// Stand-in for Minecraft's net.minecraft.client.gui.components.events.GuiEventListener, holding only the members this mod calls.
package net.minecraft.client.gui.components.events;

/** Something on a screen that takes mouse and keyboard input; each handler answers whether it used the event. */
public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** A key goes down (GLFW key code). */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** A character is typed. */
    default boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    /** The screen gives or takes away the keyboard focus. */
    void m_93692_(boolean focused);
}
