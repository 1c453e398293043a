/*
 * A slider over a float range that shows its value to two decimals and passes the mapped value to
 * a DoubleConsumer; setSliderValue moves it from code.
 */
package dorberen.dev.sef.gui.widget;

import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class SimpleSlider extends AbstractSliderButton {

    private final float min;
    private final float max;
    private final DoubleConsumer onChange;
    private final String label;

    public SimpleSlider(int x, int y, int w, int h, String label,
                        float min, float max, float value,
                        DoubleConsumer onChange) {
        // The starting fraction is value's position in the range: 0.5 in 0 to 2 gives 0.25.
        super(x, y, w, h, Component.m_237113_(label), (value - min) / (max - min));
        this.min    = min;
        this.max    = max;
        this.onChange = onChange;
        this.label  = label;
        m_5695_();
    }

    @Override
    protected void m_5695_() {
        double val = getValue();
        this.m_93666_(Component.m_237113_(label + ": " + String.format("%.2f", val)));
    }

    @Override
    protected void m_5697_() {
        // Reports the mapped value, e.g. fraction 0.25 over 0 to 2 gives 0.5.
        onChange.accept(getValue());
    }

    private double getValue() {
        return min + (max - min) * this.f_93577_;
    }

    /**
     * Sets the fraction directly and refreshes the label without calling onChange.
     */
    public void setSliderValue(double newValue) {
        this.f_93577_ = (newValue - min) / (max - min);
        m_5695_();
    }
}
