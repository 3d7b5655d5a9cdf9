// Stand-in for Minecraft 1.20.1 (not part of the mod): a button that steps through values, labelled "caption: value".
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> toString;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int w, int h, Component caption, List<T> values, int index, Function<T, Component> toString, OnValueChange<T> onValueChange) {
        super(x, y, w, h, caption);
        this.caption = caption;
        this.values = values;
        this.index = index;
        this.toString = toString;
        this.onValueChange = onValueChange;
        m_93666_(label());
    }

    public static Builder<Boolean> m_168916_(boolean initial) {
        return new Builder<Boolean>(v -> Component.m_237115_(v ? "options.on" : "options.off")).m_168961_(true, false).m_168948_(initial);
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> toString) {
        return new Builder<>(toString);
    }

    public T m_168883_() { return values.get(index); }

    private Component label() {
        return caption.m_6881_().m_130946_(": ").m_7220_(toString.apply(m_168883_()));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Always steps forward and wraps, unlike Minecraft, which steps backward when Shift is
        // held.
        index = (index + 1) % values.size();
        m_93666_(label());
        onValueChange.onValueChange(this, m_168883_());
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int textX = m_252754_() + (m_5711_() - mc.f_91062_.m_92852_(m_6035_())) / 2;
        // Only the label is drawn, in white, with no background and no dimming when inactive,
        // unlike Minecraft.
        graphics.m_280430_(mc.f_91062_, m_6035_(), textX, m_252907_() + (m_93694_() - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toString;
        private List<T> values = List.of();
        private T initial;

        public Builder(Function<T, Component> toString) {
            this.toString = toString;
        }

        @SafeVarargs
        public final Builder<T> m_168961_(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> m_168948_(T initial) {
            this.initial = initial;
            return this;
        }

        public CycleButton<T> m_168936_(int x, int y, int w, int h, Component caption, OnValueChange<T> onValueChange) {
            int index = Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, w, h, caption, values, index, toString, onValueChange);
        }
    }
}
