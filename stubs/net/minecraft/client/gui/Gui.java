// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The in-game HUD: here only the title it shows, which the host reads. */
public class Gui {
    /** Stand-in: the current title and subtitle (null until set) and the title times in ticks. */
    public Component title, subtitle;
    public int fadeIn = 10, stay = 70, fadeOut = 20;
    /** Stand-in: the ticks the title is still shown. */
    public int titleTime;

    public Gui(Minecraft minecraft) {}

    public void m_168684_(int fadeIn, int stay, int fadeOut) { this.fadeIn = fadeIn; this.stay = stay; this.fadeOut = fadeOut; if (titleTime > 0) titleTime = fadeIn + stay + fadeOut; }
    public void m_168711_(Component title) { this.title = title; titleTime = fadeIn + stay + fadeOut; }
    public void m_168714_(Component subtitle) { this.subtitle = subtitle; }

    /** Stand-in: a client tick; when the title's time is up, title and subtitle go. */
    public void tick() { if (titleTime > 0 && --titleTime == 0) title = subtitle = null; }
}
