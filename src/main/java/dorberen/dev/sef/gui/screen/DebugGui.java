/*
 * A screen with three sliders that edit a shared static vector, each within -1 to 1, plus a close
 * button and a centered line showing the current components to two decimals. The constructor
 * points the static vector at the given one, m_7856_ lays the widgets out around the centre, and
 * each slider callback replaces the vector with a new Vector3f built from the changed component
 * and the other two current ones. Because the field is static, getVector reflects edits made
 * through any instance.
 */
package dorberen.dev.sef.gui.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

import dorberen.dev.sef.gui.widget.SimpleSlider;

public class DebugGui extends Screen {

    /**
     * Static, so every instance and getVector share one value; callbacks replace the reference
     * instead of mutating it, so a Vector3f passed to the constructor is left unchanged by slider
     * moves.
     */
    private static Vector3f vector = new Vector3f(0f, 0f, 0f);

    private final float min = -1f;
    private final float max = 1f;

    public DebugGui(Vector3f initial) {
        super(Component.m_237113_("Vector Editor"));
        vector = initial;
    }

    @Override
    protected void m_7856_() {
        // Rows sit spacing pixels apart: X at centerY - 30, Y at centerY, Z at centerY + 30, and
        // the close button at centerY + 60.
        int centerX = f_96543_ / 2;
        int centerY = f_96544_ / 2;
        int sliderWidth = 200;
        int sliderHeight = 20;
        int spacing = 30;

        // --- X slider ---
        this.m_142416_(new SimpleSlider(
                centerX - sliderWidth / 2, centerY - spacing, sliderWidth, sliderHeight,
                "X", min, max, vector.x,
                val -> vector = new Vector3f((float)val, vector.y, vector.z)
        ));

        // --- Y slider ---
        this.m_142416_(new SimpleSlider(
                centerX - sliderWidth / 2, centerY, sliderWidth, sliderHeight,
                "Y", min, max, vector.y,
                val -> vector = new Vector3f(vector.x, (float)val, vector.z)
        ));

        // --- Z slider ---
        this.m_142416_(new SimpleSlider(
                centerX - sliderWidth / 2, centerY + spacing, sliderWidth, sliderHeight,
                "Z", min, max, vector.z,
                val -> vector = new Vector3f(vector.x, vector.y, (float)val)
        ));

        // --- Close button ---
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), b -> this.m_7379_())
                .m_252987_(centerX - 40, centerY + spacing * 2, 80, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(gfx, mouseX, mouseY, partialTicks);

        RenderSystem.enableBlend();
        RenderSystem.disableBlend();

        // Read every frame from the static field, so the line follows slider moves without any
        // refresh step.
        String val = String.format("Values:  %.2f, %.2f, %.2f", vector.x, vector.y, vector.z);

        // Drawn 70 pixels above the vertical centre, 40 above the X slider's top.
        gfx.m_280137_(f_96547_, val, f_96543_ / 2, f_96544_ / 2 - 70, 0xFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * After any slider change this is a fresh object, not the one passed in.
     */
    public static Vector3f getVector() {
        return vector;
    }
}
