// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Posted once by the host on the mod bus before setup: every DeferredRegister registered on it fills its registry. */
public class RegisterEvent extends Event {}
