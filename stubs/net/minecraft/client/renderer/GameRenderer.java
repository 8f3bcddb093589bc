// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
}
