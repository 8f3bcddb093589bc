// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.narration;

/** Something a screen reader can narrate (nothing is narrated here). */
public interface NarratableEntry {}
