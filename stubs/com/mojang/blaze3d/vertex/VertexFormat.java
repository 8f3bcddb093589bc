// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode { QUADS, TRIANGLE_STRIP, TRIANGLE_FAN }
}
