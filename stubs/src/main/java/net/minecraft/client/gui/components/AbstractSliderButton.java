// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractSliderButton, holding only the members this mod calls: it draws only its label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A slider holding a value from 0 to 1: a click or drag puts the value under the mouse (the track runs from x + 4 to
 * x + width - 4); with the focus, the arrow keys move it one pixel's worth, Enter or Space turning that on and off.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** The value, 0 to 1. */
    protected double f_93577_;
    /** Whether the arrow keys move the value. */
    private boolean keysMoveValue;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** Sets the label from the value. */
    protected abstract void m_5695_();

    /** Hands a changed value on. */
    protected abstract void m_5697_();

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Mth.m_14008_(value, 0.0, 1.0);
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (f_93618_ - 8));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    /** Silent when pressed: the click is heard when the button is let go. */
    @Override
    public void m_7435_(SoundManager soundManager) {
    }

    @Override
    public void m_7691_(double mouseX, double mouseY) {
        super.m_7435_(Minecraft.m_91087_().m_91106_());
    }

    @Override
    public void m_93692_(boolean focused) {
        super.m_93692_(focused);
        keysMoveValue = focused;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 32 || keyCode == 335) {
            keysMoveValue = !keysMoveValue;
            return true;
        }
        if (keysMoveValue && (keyCode == 263 || keyCode == 262)) {
            setValue(f_93577_ + (keyCode == 263 ? -1.0 : 1.0) / (f_93618_ - 8));
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280137_(Minecraft.m_91087_().f_91062_, m_6035_().getString(),
                m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
