// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** Result DENY: no tag is drawn. */
@Event.HasResult
public class RenderNameTagEvent extends Event {
    private final Entity entity;
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content) { this.entity = entity; this.content = content; }
    public Entity getEntity() { return entity; }
    public Component getContent() { return content; }
    public void setContent(Component c) { content = c; }
}
