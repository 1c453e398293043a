/*
 * A labelled slider that maps its stored fraction f_93577_ onto the float range min to max, sends
 * the mapped value to a callback and plays a click sound. The gap between sounds shrinks as the
 * user drags faster. Each drag step first measures speed in updateDynamicCooldown, then asks
 * playSound to fire if the cooldown has passed, and a fresh click resets the cooldown to its
 * longest value. While locked through setLocked, the slider ignores input, replaces its label with
 * a locked notice and is tinted red.
 */
package dorberen.dev.sef.gui.widget;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import dorberen.dev.sef.registry.RegisterSounds;

public class CustomSlider extends AbstractSliderButton {

    private final String label;
    private final float min;
    private final float max;
    private final Consumer<Double> onValueChange;
    private final Function<Double, String> messageProvider;

    private long lastDragTime;
    private double lastDragValue;
    private long soundCooldownMs;
    private long lastSoundPlayTime;

    private static final long MIN_COOLDOWN_MS = 25L;

    private static final long MAX_COOLDOWN_MS = 50L;

    private static final double SPEED_TO_COOLDOWN_FACTOR = 0.15;

    private boolean locked = false;
    private int lockedColor = 0xFF5555;

    public CustomSlider(int x, int y, int w, int h,
                        String labelText, float init, float min, float max,
                        Consumer<Double> onChange,
                        Function<Double, String> msgProvider) {
        // The starting fraction is init's position within the range: init 5 with min 0 and max 20
        // gives 0.25.
        super(x, y, w, h, Component.m_237119_(), (init - min) / (max - min));
        this.label = labelText;
        this.min = min;
        this.max = max;
        this.onValueChange = onChange;
        this.messageProvider = msgProvider;
        // Starting at the longest cooldown keeps early sounds well spaced until a drag has
        // measured real speed.
        this.soundCooldownMs = MAX_COOLDOWN_MS;
        this.lastDragTime = System.currentTimeMillis();
        // Seeds the speed baseline so the first measured drag is compared against the initial
        // position.
        this.lastDragValue = this.f_93577_;

        // Composes the label text right away from the initial value.
        m_5695_();
    }

    /**
     * Clears f_93623_ while locked and rebuilds the label so the locked text shows at once;
     * returns this for chaining.
     */
    public CustomSlider setLocked(boolean locked, int color) {
        this.locked = locked;
        this.lockedColor = color;
        this.f_93623_ = !locked;
        m_5695_();
        return this;
    }

    public CustomSlider setLocked(boolean locked) {
        return setLocked(locked, 0xFF5555);
    }

    @Override
    protected void m_5695_() {
        // Maps the fraction back to the real value, e.g. fraction 0.25 over 0 to 20 gives 5, which
        // messageProvider then formats.
        double actualValue = min + this.f_93577_ * (max - min);
        String display;
        if (locked) {
            // §c and §7 are inline colour codes that draw the label red and the notice grey.
            display = "§c" + label + ": §7Locked";
        } else {
            display = label + ": " + messageProvider.apply(actualValue);
        }
        this.m_93666_(Component.m_237113_(display));
    }

    @Override
    protected void m_5697_() {
        // A locked slider neither notifies onValueChange nor plays a sound.
        if (!locked) {
            onValueChange.accept(min + this.f_93577_ * (max - min));
            playSound();
        }
    }

    @Override
    public void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        if (!locked) {
            super.m_7212_(mouseX, mouseY, dragX, dragY);
            // The cooldown is recomputed before playSound so the spacing follows the current drag
            // speed.
            updateDynamicCooldown();
            playSound();
        }
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        if (!locked) {
            super.m_5716_(mouseX, mouseY);
            // A click starts a new gesture, so spacing returns to the longest value until a drag
            // measures speed again.
            this.soundCooldownMs = MAX_COOLDOWN_MS;
        }
    }

    private void updateDynamicCooldown() {
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - this.lastDragTime;

        // Speed is sampled only after more than 10 ms have passed; quicker calls keep the previous
        // cooldown and baseline, so a tiny deltaTime cannot inflate the speed.
        if (deltaTime > 10) {
            double deltaValue = Math.abs(this.f_93577_ - this.lastDragValue);

            if (deltaValue > 0.001) {
                // Speed is fraction per millisecond and the cooldown is inversely proportional to
                // it: 0.01 in 20 ms gives 0.15/0.0005 = 300, clamped to 50, while 0.2 in 20 ms
                // gives 15, clamped to 25.
                double speed = deltaValue / deltaTime;

                double newCooldown = SPEED_TO_COOLDOWN_FACTOR / speed;

                this.soundCooldownMs = (long) Mth.m_14008_(newCooldown,
                        MIN_COOLDOWN_MS,
                        MAX_COOLDOWN_MS
                );
            } else {
                // Near-stationary drags fall back to the longest spacing.
                this.soundCooldownMs = MAX_COOLDOWN_MS;
            }

            this.lastDragTime = currentTime;
            this.lastDragValue = this.f_93577_;
        }
    }

    private void playSound() {
        long currentTime = System.currentTimeMillis();
        // lastSoundPlayTime starts at 0, so the first call plays; after that a sound plays only
        // once more than soundCooldownMs has passed.
        if (!locked && currentTime - lastSoundPlayTime > soundCooldownMs) {
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(
                            RegisterSounds.UI_SLIDER_USE.get(), 1.0F, 0.6F));
            this.lastSoundPlayTime = currentTime;
        }
    }

    @Override
    public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_87963_(guiGraphics, mouseX, mouseY, partialTicks);

        // After normal rendering, a locked slider gets a translucent red wash across its full
        // bounds.
        if (locked) {
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_,
                    0x60FF0000);
        }
    }
}
