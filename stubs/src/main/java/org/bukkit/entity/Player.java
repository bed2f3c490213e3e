// Stand-in for the Bukkit server API: an online player of an offline-mode server, whose UUID comes
// from the name alone; teleports and game-mode changes are printed.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name, boolean op, PrintStream out, Location location) {
        super(name, op, out);
        this.location = location;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() { return location; }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        print(" gamemode " + gameMode);
    }

    public boolean teleport(Location location) {
        this.location = location;
        print(" teleport " + location);
        return true;
    }
}
