// Stand-in for Minecraft 1.20.1 (not part of the mod): where a widget's narration goes.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
