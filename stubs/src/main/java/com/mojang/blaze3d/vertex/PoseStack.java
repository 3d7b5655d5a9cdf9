// Stand-in for Minecraft 1.20.1 (not part of the mod): a stack of 2D translate/scale transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double[] pose = {0, 0, 1, 1};

    public void m_85836_() { stack.push(pose.clone()); }
    public void m_85849_() { pose = stack.pop(); }

    /**
     * The z argument is ignored here, unlike Minecraft's PoseStack, which translates on all three
     * axes.
     */
    public void m_252880_(float x, float y, float z) {
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void m_85841_(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public double x(double localX) { return pose[0] + localX * pose[2]; }
    public double y(double localY) { return pose[1] + localY * pose[3]; }
    public double scale() { return pose[2]; }
}
