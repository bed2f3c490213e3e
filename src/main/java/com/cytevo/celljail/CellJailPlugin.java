/*
 * Serves as the plugin entry point. On enable it writes and reloads the config, builds
 * CellJailData, restores saved sessions and then registers the join listener; on disable it shuts
 * that data down. Four commands are handled by name, each checking permission and arguments before
 * handing the work to CellJailData.
 */
package com.cytevo.celljail;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CellJailPlugin extends JavaPlugin {

    private CellJailData jailData;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if no file exists yet.
        saveDefaultConfig();
        // Asegura config cargada
        reloadConfig();

        jailData = new CellJailData(this);
        // Sessions are loaded before the listener is registered, so join events see the restored
        // state.
        jailData.loadPersistent();

        Bukkit.getPluginManager().registerEvents(new CellJailListener(this, jailData), this);

        getLogger().info("CellJail habilitado.");
    }

    @Override
    public void onDisable() {
        // Guards the case where onDisable runs without onEnable having assigned jailData.
        if (jailData != null) {
            jailData.shutdown();
        }
        getLogger().info("CellJail deshabilitado.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switches on the registered command name, not on the alias the sender typed.
        String cmd = command.getName().toLowerCase();

        switch (cmd) {
            case "jailhelp": {
                sender.sendMessage("§6§lCellJail");
                sender.sendMessage("§eComandos disponibles:");
                sender.sendMessage("§a/setcell <carcel> <celda> §7- Guarda tu ubicación como celda");
                sender.sendMessage("§a/jailplayer <jugador> [carcel] [tiempo] §7- Encarcela a un jugador");
                sender.sendMessage("§a/releaseplayer <jugador> §7- Libera a un jugador");
                sender.sendMessage("§a/jailhelp §7- Muestra esta ayuda");
                sender.sendMessage("§eAutor: §bExampleAuthor");
                return true;
            }

            case "setcell": {
                if (!sender.hasPermission("jail.setcell")) {
                    sender.sendMessage("§cNo tienes permiso."); return true;
                }
                // The cell position is taken from the sender's own location, so the console cannot
                // use this command.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cSolo jugadores."); return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("§eUso: /setcell <carcel> <celda>"); return true;
                }
                Player p = (Player) sender;
                // Any arguments after the second are ignored.
                boolean ok = jailData.setCellLocation(args[0], args[1], p.getLocation());
                if (ok) {
                    sender.sendMessage("§aCelda guardada: " + args[0] + " / " + args[1]);
                } else {
                    sender.sendMessage("§cNo se pudo guardar la celda. Revisa consola.");
                }
                return true;
            }

            case "jailplayer": {
                if (!sender.hasPermission("jail.jailplayer")) {
                    sender.sendMessage("§cNo tienes permiso."); return true;
                }
                if (args.length < 1) {
                    sender.sendMessage("§eUso: /jailplayer <jugador> [carcel] [tiempo]");
                    sender.sendMessage("§7Ejemplos: /jailplayer Steve 10m  |  /jailplayer Steve Alcatraz 1h");
                    return true;
                }
                // Matches only an online player with exactly this name.
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) {
                    sender.sendMessage("§cJugador no encontrado."); return true;
                }

                // For example, "Steve 10m" gives the default jail for 10 minutes, "Steve Alcatraz"
                // an indefinite stay in Alcatraz, and "Steve Alcatraz 1h" one hour there;
                // arguments past the third are ignored.
                String jailName = null;
                String durationArg = null;

                // Caso A: solo duración -> usar cárcel por defecto
                if (args.length >= 2) {
                    // A lone second argument made only of digits with an optional s/m/h/d is
                    // taken as a duration, so such a jail name needs a duration after it.
                    if (args.length == 2 && CellJailData.isDurationLike(args[1])) {
                        durationArg = args[1];
                    } else {
                        jailName = args[1];
                    }
                }
                // Caso B: cárcel + duración
                if (args.length >= 3) {
                    // The third argument is always read as the duration, and jailPlayer rejects it
                    // if it is invalid.
                    durationArg = args[2];
                }

                // jailPlayer sends its detailed error to the target, while the sender only gets
                // the generic line. A target who is already jailed counts as a success.
                boolean ok = jailData.jailPlayer(target, jailName, durationArg);
                if (ok) sender.sendMessage("§a" + target.getName() + " encarcelado correctamente.");
                else sender.sendMessage("§cNo hay celdas libres o falta configurar la cárcel/celda.");
                return true;
            }

            case "releaseplayer": {
                if (!sender.hasPermission("jail.releaseplayer")) {
                    sender.sendMessage("§cNo tienes permiso."); return true;
                }
                if (args.length < 1) {
                    sender.sendMessage("§eUso: /releaseplayer <jugador>"); return true;
                }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) { sender.sendMessage("§cJugador no encontrado o desconectado."); return true; }

                // The target is online here, so false can only mean there was no session.
                boolean ok = jailData.releasePlayer(target.getUniqueId(), true);
                if (ok) sender.sendMessage("§a" + target.getName() + " liberado.");
                else sender.sendMessage("§eEse jugador no estaba encarcelado.");
                return true;
            }

            default:
                // Returning false makes Bukkit show the command's usage text.
                return false;
        }
    }

    // Getter
    CellJailData getJailData() { return jailData; }
}
