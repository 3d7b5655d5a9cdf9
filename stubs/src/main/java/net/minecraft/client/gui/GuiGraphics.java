// Stand-in for Minecraft 1.20.1 (not part of the mod): a renderer that records the text it draws, so a host or test can read a frame.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    /** One drawn string: where it landed on screen, its ARGB colour, scale and shadow. */
    public record Text(String text, int x, int y, int color, double scale, boolean shadow) {
    }

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<Text> drawn = new ArrayList<>();
    private int[] scissor;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public List<Text> drawn() { return drawn; }

    public int m_280182_() { return guiWidth; }
    public int m_280206_() { return guiHeight; }
    public PoseStack m_280168_() { return pose; }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        int screenX = (int) Math.round(pose.x(x));
        int screenY = (int) Math.round(pose.y(y));
        boolean clipped = scissor != null && (screenY < scissor[1] || screenY >= scissor[3]);
        if (!clipped && text != null && !text.isEmpty()) {
            drawn.add(new Text(text, screenX, screenY, color, pose.scale(), shadow));
        }
        return x + font.m_92895_(text);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280056_(font, text.getString(), x, y, color, true); }
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) { return m_280056_(font, text.text(), x, y, color, true); }

    /**
     * Draws nothing, unlike Minecraft, which fills the rectangle with the colour.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /**
     * Keeps a single region that each call replaces, and m_280618_ drops it entirely, unlike
     * Minecraft, which stacks nested regions.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) { scissor = new int[] {x1, y1, x2, y2}; }
    public void m_280618_() { scissor = null; }
}
