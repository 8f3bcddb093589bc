// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/** Draws nothing but remembers every text drawn (formatting codes removed) and where, so a screen can be read. */
public class GuiGraphics {
    /** Stand-in: the texts drawn, in order. */
    public final List<String> drawnText = new ArrayList<>();
    /** Stand-in: for each drawn text its left x and top y in GUI pixels (the pose applied). */
    public final List<int[]> drawnAt = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    private int text(Font f, String s, int x, int y) {
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(x, y, 0, new Vector3f());
        drawnText.add(s.replaceAll("\u00a7.", ""));
        drawnAt.add(new int[] {Math.round(p.x), Math.round(p.y)});
        return x + f.m_92895_(s);
    }

    public PoseStack m_280168_() { return pose; }
    public void m_280262_() {}
    public void m_280588_(int x1, int y1, int x2, int y2) {}
    public void m_280618_() {}
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void m_280637_(int x, int y, int w, int h, int color) {}

    public void m_280137_(Font f, String s, int x, int y, int color) { text(f, s, x - f.m_92895_(s) / 2, y); }
    public void m_280653_(Font f, Component c, int x, int y, int color) { m_280137_(f, c.getString(), x, y, color); }
    public void m_280364_(Font f, FormattedCharSequence s, int x, int y, int color) { m_280137_(f, s.text(), x, y, color); }
    public int m_280488_(Font f, String s, int x, int y, int color) { return text(f, s, x, y); }
    public int m_280056_(Font f, String s, int x, int y, int color, boolean shadow) { return text(f, s, x, y); }
    public int m_280430_(Font f, Component c, int x, int y, int color) { return text(f, c.getString(), x, y); }
    public int m_280614_(Font f, Component c, int x, int y, int color, boolean shadow) { return text(f, c.getString(), x, y); }
    public int m_280649_(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return text(f, s.text(), x, y); }

    public void m_280480_(ItemStack s, int x, int y) {}
    public void m_280203_(ItemStack s, int x, int y) {}
    public void m_280370_(Font f, ItemStack s, int x, int y) {}

    /**
     * Only the stack's hover name is recorded here, whereas Minecraft shows the stack's full
     * tooltip lines.
     */
    public void m_280153_(Font f, ItemStack s, int x, int y) { text(f, s.m_41786_().getString(), x, y); }
    public void m_280557_(Font f, Component c, int x, int y) { text(f, c.getString(), x, y); }
    /**
     * Lines are recorded at exactly x, y and 10 px apart with no box, unlike Minecraft, which
     * draws a framed tooltip offset from the point and kept on screen.
     */
    public void m_280666_(Font f, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(f, lines.get(i).getString(), x, y + 10 * i);
    }
    /**
     * The tooltip image is dropped in this stub, unlike Minecraft, which draws it under the text
     * lines.
     */
    public void m_280677_(Font f, List<Component> lines, Optional<TooltipComponent> image, int x, int y) { m_280666_(f, lines, x, y); }

    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {}
    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}
    public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int regionW, int regionH, int texW, int texH) {}
}
