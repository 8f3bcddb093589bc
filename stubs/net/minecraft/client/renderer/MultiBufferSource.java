// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. Nothing is drawn.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void m_109911_() {}
    }
}
