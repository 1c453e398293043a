// Stand-in for Minecraft's net.minecraft.client.MouseHandler, holding only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    private boolean grabbed = true;

    /** Frees the cursor, as a screen does. */
    public void m_91602_() {
        grabbed = false;
    }

    public void m_91601_() {
        grabbed = true;
    }

    public void m_91560_() {
        m_91601_();
    }

    public boolean m_91600_() {
        return grabbed;
    }
}
