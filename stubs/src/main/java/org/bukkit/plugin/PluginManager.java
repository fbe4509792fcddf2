// Stand-in for the Paper API: registers listeners and disables plug-ins.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
