// Stand-in for the Bukkit server API: only what CellJail calls, answered by the stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    private Bukkit() {}

    public static BukkitScheduler getScheduler() { return server.scheduler; }

    public static PluginManager getPluginManager() { return server.pluginManager; }

    public static Player getPlayer(UUID id) {
        return server.players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /**
     * Names match case-sensitively here, unlike Bukkit, where getPlayerExact ignores case.
     */
    public static Player getPlayerExact(String name) { return server.players.get(name); }

    public static World getWorld(String name) { return server.worlds.get(name); }
}
