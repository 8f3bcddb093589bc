// Stand-in for the Minecraft host API (not the real class): only the members the mod uses. No shader is compiled.
package net.minecraft.client.renderer;

public class ShaderInstance {
    public final String name;
    public ShaderInstance(String name) { this.name = name; }
}
