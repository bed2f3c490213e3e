// Stand-in for the Bukkit server API: a task waiting for its tick in the BukkitScheduler.
package org.bukkit.scheduler;

public class BukkitTask {

    final Runnable task;
    final long tick;
    boolean cancelled;

    BukkitTask(Runnable task, long tick) {
        this.task = task;
        this.tick = tick;
    }

    public void cancel() { cancelled = true; }
}
