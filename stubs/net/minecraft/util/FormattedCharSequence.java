// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.util;

/** Stand-in: a line of text as Font.split gives it; text() is the plain characters. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
