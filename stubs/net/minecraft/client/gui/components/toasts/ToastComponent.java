// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Keeps the toasts added, in order, until one's render says HIDE. */
public class ToastComponent {
    private final Minecraft minecraft;
    /** Stand-in: the toasts showing, oldest first. */
    public final List<Toast> toasts = new ArrayList<>();
    private final Map<Toast, Long> shownAt = new HashMap<>();

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public Minecraft m_94929_() { return minecraft; }
    public void m_94922_(Toast t) { toasts.add(t); }

    /** Stand-in for the frame: renders each toast at the time since it was first rendered (now in ms) and drops the hidden ones. */
    public void render(GuiGraphics g, long now) {
        toasts.removeIf(t -> {
            long start = shownAt.computeIfAbsent(t, k -> now);
            if (t.m_7172_(g, this, now - start) == Toast.Visibility.SHOW) return false;
            shownAt.remove(t);
            return true;
        });
    }
}
