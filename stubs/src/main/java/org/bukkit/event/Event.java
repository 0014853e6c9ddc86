// Stand-in for the Paper API (org.bukkit.event.Event), written from the plugin's calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    /**
     * No getHandlers() is needed here, while in Paper every event must supply it.
     */
    public Event() {
        this(false);
    }

    public Event(boolean async) {
        this.async = async;
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
