// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractWidget, holding only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** A rectangle on a screen: the left button clicks and drags it while it is active and visible. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int f_93618_;
    protected int f_93619_;
    /** Whether it takes clicks. */
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected float f_93625_ = 1.0F;
    /** Whether the mouse was over it when it was last rendered. */
    protected boolean f_93622_;
    private int x;
    private int y;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        f_93622_ = mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
        m_87963_(guiGraphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput output);

    public int m_252754_() {
        return x;
    }

    public int m_252907_() {
        return y;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public int m_93694_() {
        return f_93619_;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public boolean m_274382_() {
        return f_93622_;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    public boolean m_93696_() {
        return focused;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** A left click on it plays the click sound and calls {@link #m_5716_}. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        m_7691_(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button != 0) return false;
        m_7212_(mouseX, mouseY, dragX, dragY);
        return true;
    }

    /** Clicked with the left button. */
    public void m_5716_(double mouseX, double mouseY) {
    }

    /** The left button is let go. */
    public void m_7691_(double mouseX, double mouseY) {
    }

    /** Dragged with the left button. */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** Plays the button click. */
    public void m_7435_(SoundManager soundManager) {
        soundManager.m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12490_.get(), 1.0F));
    }
}
