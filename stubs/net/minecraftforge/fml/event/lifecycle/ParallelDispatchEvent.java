// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    /** Runs the work at once (setup is not parallel here). */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
