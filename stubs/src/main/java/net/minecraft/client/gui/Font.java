// Stand-in for Minecraft 1.20.1 (not part of the mod): a font with a fixed glyph width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) { return text == null ? 0 : text.length() * GLYPH_WIDTH; }
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }
    public int m_92724_(FormattedCharSequence text) { return m_92895_(text.text()); }

    /** Splits the text into lines of at most maxWidth pixels, breaking at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / GLYPH_WIDTH);
        String rest = text.getString();
        while (rest.length() > perLine) {
            int cut = rest.lastIndexOf(' ', perLine);
            cut = cut > 0 ? cut : perLine;
            lines.add(FormattedCharSequence.of(rest.substring(0, cut)));
            rest = rest.substring(cut).stripLeading();
        }
        if (!rest.isEmpty()) {
            lines.add(FormattedCharSequence.of(rest));
        }
        return lines;
    }
}
