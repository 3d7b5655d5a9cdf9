// Stand-in for Minecraft 1.20.1 (not part of the mod): a line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters of the line. */
    String text();

    static FormattedCharSequence of(String text) {
        return () -> text;
    }
}
