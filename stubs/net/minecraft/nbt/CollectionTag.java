// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
}
