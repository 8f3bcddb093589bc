// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of joml matrices, starting with the identity. */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(new Matrix4f())); }

    public void m_85836_() { stack.push(new Pose(new Matrix4f(stack.peek().pose))); }
    public void m_85849_() { stack.pop(); }
    public void m_85837_(double x, double y, double z) { m_252880_((float) x, (float) y, (float) z); }
    public void m_252880_(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }
    public void m_85841_(float x, float y, float z) { stack.peek().pose.scale(x, y, z); }
    public void m_252781_(Quaternionf q) { stack.peek().pose.rotate(q); }
    public Pose m_85850_() { return stack.peek(); }

    /** Stand-in extra: how many poses are pushed (1 when balanced). */
    public int depth() { return stack.size(); }

    public static final class Pose {
        final Matrix4f pose;
        Pose(Matrix4f pose) { this.pose = pose; }
        public Matrix4f m_252922_() { return pose; }
    }
}
