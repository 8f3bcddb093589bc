// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The host plays one client and its integrated server in one process. */
    public static final Dist dist = Dist.CLIENT;
}
