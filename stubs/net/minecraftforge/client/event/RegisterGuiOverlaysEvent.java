// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Keeps the overlays in drawing order, starting with the vanilla ones; the host renders {@link #overlays}. */
public class RegisterGuiOverlaysEvent extends Event {
    public final List<NamedGuiOverlay> overlays = new ArrayList<>();
    private final String namespace;

    /** namespace: the mod id the new overlays' ids get (the mod loading the event). */
    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) overlays.add(v.type());
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) { overlays.add(named(id, overlay)); }
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) { overlays.add(indexOf(other) + 1, named(id, overlay)); }
    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) { overlays.add(indexOf(other), named(id, overlay)); }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < overlays.size(); i++) if (overlays.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("No overlay " + id);
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        return new NamedGuiOverlay(new ResourceLocation(namespace, id), overlay);
    }
}
