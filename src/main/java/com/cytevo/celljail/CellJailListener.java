package com.cytevo.celljail;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class CellJailListener implements Listener {

    private final CellJailPlugin plugin;
    private final CellJailData data;

    public CellJailListener(CellJailPlugin plugin, CellJailData data) {
        this.plugin = plugin;
        this.data = data;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        if (!data.isJailed(id)) return;

        // Si estaba encarcelado, aseguramos su ubicación en la celda.
        CellJailData.JailSession s = plugin.getJailData().getJailSession(id);
        if (s == null) return;

        // A time that ran out while the player was offline releases them on the next tick.
        if (s.releaseAt > 0 && s.releaseAt <= System.currentTimeMillis()) {
            Bukkit.getScheduler().runTask(plugin, () -> data.releasePlayer(id, true));
            return;
        }

        Location jail = plugin.getJailData().readCellLocation(s.cell);
        if (jail != null) {
            // Teletransportar en el siguiente tick
            Bukkit.getScheduler().runTask(plugin, () -> {
                e.getPlayer().teleport(jail);
            });
        }
    }
}
