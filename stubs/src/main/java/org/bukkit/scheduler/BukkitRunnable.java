// Stand-in for the Bukkit API: a task that the server runs on its ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private long wait;
    private long period;
    private boolean cancelled;

    /** Runs on the tick after delay ticks, then every period ticks, until cancelled. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.wait = delay;
        this.period = period;
        plugin.getServer().schedule(this);
    }

    public void cancel() {
        cancelled = true;
    }

    /** Called by the server each tick; false once cancelled, so that the server drops it. */
    public boolean tick() {
        if (!cancelled && wait-- <= 0) {
            wait = period - 1;
            run();
        }
        return !cancelled;
    }
}
