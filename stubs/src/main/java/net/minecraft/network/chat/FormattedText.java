// Stand-in for Minecraft 1.20.1 (not part of the mod): text with formatting.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
