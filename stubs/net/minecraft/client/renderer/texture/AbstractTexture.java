// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. No GPU texture exists.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override public void close() {}
}
