// Stand-in for the Paper server: the BukkitScheduler, driven by ticks of the console.
package com.fenrorel.standin.server;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Tasks run on the main thread when a tick reaches them, in the order they fall due and were scheduled.
 * runTask is due next tick, runTaskLater(d) d ticks later (at least 1), runTaskTimer repeats. A task
 * scheduled while a tick runs waits for the next tick. Safe to schedule from any thread.
 */
public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(Objects.requireNonNull(plugin, "plugin"), task, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(Objects.requireNonNull(plugin, "plugin"), task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick here; Paper treats 0 as 1 but runs a task with a
        // negative period once.
        return schedule(Objects.requireNonNull(plugin, "plugin"), task, delay, Math.max(1, period));
    }

    /** A task of the server itself (no plugin), due next tick. */
    void runServerTask(Runnable task) {
        schedule(null, task, 1, -1);
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Objects.requireNonNull(runnable, "task");
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public synchronized long currentTick() {
        return currentTick;
    }

    /** Advances one tick and runs every task due on it. Call on the main thread. */
    public void tick() {
        List<Task> due;
        long now;
        synchronized (this) {
            now = ++currentTick;
            due = tasks.stream()
                    .filter(task -> task.dueTick <= now)
                    .sorted(Comparator.comparingLong((Task task) -> task.dueTick).thenComparingInt(task -> task.id))
                    .toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.cancelled) {
                    continue;
                }
                if (task.period > 0) {
                    task.dueTick = now + task.period;
                } else {
                    tasks.remove(task);
                }
            }
            try {
                task.runnable.run();
            } catch (Throwable failure) {
                server.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                        + (task.owner == null ? "the server" : task.owner.getName())
                        + " generated an exception", failure);
            }
        }
    }

    /** Cancels every task of a plugin (on disable). */
    synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.owner == plugin) {
                task.cancelled = true;
                return true;
            }
            return false;
        });
    }

    private synchronized void cancel(Task task) {
        task.cancelled = true;
        tasks.remove(task);
    }

    /** One scheduled task. */
    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period;
        long dueTick;
        boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, long dueTick, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            StandInScheduler.this.cancel(this);
        }

        @Override
        public boolean isCancelled() {
            synchronized (StandInScheduler.this) {
                return cancelled;
            }
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }
    }
}
