// Stand-in for the Forge host API (not the real class): only the members the mod uses.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;

    public boolean isCancelable() { return getClass().isAnnotationPresent(Cancelable.class); }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        canceled = cancel;
    }
    public boolean hasResult() { return getClass().isAnnotationPresent(HasResult.class); }
    public Result getResult() { return result; }
    public void setResult(Result value) { result = value; }

    public enum Result { DENY, DEFAULT, ALLOW }

    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HasResult {}
}
