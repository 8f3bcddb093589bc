// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. Vertices are dropped.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class BufferBuilder implements VertexConsumer {
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {}
    @Override public VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) { return this; }
    @Override public VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
    @Override public void m_5752_() {}
}
