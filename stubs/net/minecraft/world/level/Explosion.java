// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Explosions break nothing in the stand-in; the host builds one to post explosion events. */
public class Explosion {
    private final Entity exploder;
    private final Vec3 position;

    public Explosion(Entity exploder, Vec3 position) { this.exploder = exploder; this.position = position; }

    public Entity getExploder() { return exploder; }

    public Vec3 getPosition() { return position; }
}
