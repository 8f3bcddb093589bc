// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/** Four lines, immutable: setMessage returns a changed copy. */
public class SignText {
    private final Component[] lines;

    public SignText() { this(new Component[] { Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_() }); }

    private SignText(Component[] lines) { this.lines = lines; }

    /** getMessage */
    public Component m_277138_(int line, boolean filtered) { return lines[line]; }

    /** setMessage */
    public SignText m_276913_(int line, Component c) {
        Component[] copy = lines.clone();
        copy[line] = c;
        return new SignText(copy);
    }

    /** Stand-in save/load: the lines' strings. */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (int i = 0; i < lines.length; i++) tag.m_128359_("" + i, lines[i].getString());
        return tag;
    }

    static SignText load(CompoundTag tag) {
        SignText t = new SignText();
        for (int i = 0; i < t.lines.length; i++) t.lines[i] = Component.m_237113_(tag.m_128461_("" + i));
        return t;
    }
}
