// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. Nothing is drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;

public class RenderSystem {
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void depthMask(boolean b) {}
    public static void depthFunc(int f) {}
    public static void setShaderColor(float r, float g, float b, float a) {}
    public static void clear(int mask, boolean onOsx) {}
    public static void setShader(Supplier<ShaderInstance> s) {}
}
