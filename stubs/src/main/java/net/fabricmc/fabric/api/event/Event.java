/* Stand-in for Fabric Loader / Fabric API (not served by any registry): only what NIRC and the stand-in host call. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T handler) { handlers.add(handler); }

    /** The registered handlers, in order. */
    public List<T> handlers() { return handlers; }
}
