// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityTeleportEvent extends EntityEvent {
    public EntityTeleportEvent(Entity entity) { super(entity); }

    public static class EnderPearl extends EntityTeleportEvent {
        public EnderPearl(Entity entity) { super(entity); }
    }
}
