// Stand-in for the Paper API: a task the scheduler holds.
package org.bukkit.scheduler;

public interface BukkitTask {
}
