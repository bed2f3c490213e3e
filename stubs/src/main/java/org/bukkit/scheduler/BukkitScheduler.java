// Stand-in for the Bukkit server API: the server calls tick() 20 times a second, and each tick runs
// the tasks that are due, in the order they were scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long now;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        BukkitTask t = new BukkitTask(task, now + Math.max(1, delay));
        tasks.add(t);
        return t;
    }

    public void tick() {
        now++;
        List<BukkitTask> due = tasks.stream().filter(t -> t.tick <= now).toList();
        tasks.removeAll(due);
        for (BukkitTask t : due) {
            if (!t.cancelled) t.task.run();
        }
    }
}
