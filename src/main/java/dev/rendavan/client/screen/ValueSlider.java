/*
 * Maps the vanilla slider's fractional position onto the integers min to max; label renders the
 * current integer and onChange receives it whenever the slider applies a new value.
 */
package dev.rendavan.client.screen;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

/** A vanilla slider over an integer range, with a custom label and change callback. */
public class ValueSlider extends AbstractSliderButton {

    private final int min;
    private final int max;
    private final IntFunction<String> label;
    private final IntConsumer onChange;

    public ValueSlider(int x, int y, int width, int min, int max, int current,
                       IntFunction<String> label, IntConsumer onChange) {
        // Turns current into a fraction of the range: min 0, max 100, current 25 starts the slider
        // at 0.25.
        super(x, y, width, 20, Component.empty(), (double) (current - min) / (max - min));
        this.min = min;
        this.max = max;
        this.label = label;
        this.onChange = onChange;
        updateMessage();
    }

    protected int intValue() {
        // Rounds to the nearest integer: a position of 0.254 over 0 to 100 gives 25.4, so 25.
        return (int) Math.round(min + value * (max - min));
    }

    @Override
    protected void updateMessage() {
        setMessage(Component.literal(label.apply(intValue())));
    }

    @Override
    protected void applyValue() {
        onChange.accept(intValue());
    }
}
