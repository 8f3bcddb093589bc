// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    VertexConsumer m_252986_(Matrix4f m, float x, float y, float z);
    VertexConsumer m_85950_(float r, float g, float b, float a);
    void m_5752_();
}
