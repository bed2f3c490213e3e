/*
 * Keeps one jail session per player in memory, keyed by UUID, while cell definitions and their
 * occupied flags live in the plugin config under jails.<jail>.<cell>. Jailing takes the first free
 * cell that has a position, records the player's previous location and game mode, marks the cell
 * occupied, switches the player to adventure mode, teleports them, and for timed sentences
 * schedules a release. After each jail or online release, savePersistent rewrites the whole
 * players section of jaildata.yml from the map. At startup, loadPersistent rebuilds the map from
 * that file and reschedules the timers, and shutdown cancels the timers and saves.
 */
package com.cytevo.celljail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class CellJailData {

    private final CellJailPlugin plugin;
    /**
     * Whether a key is present is the whole test in isJailed. A player who was offline when
     * released keeps an entry here with releaseAt set to that moment.
     */
    private final Map<UUID, JailSession> sessions = new HashMap<>();

    private File dataFile; // jaildata.yml
    /**
     * Stays null until loadPersistent runs; savePersistent creates an empty configuration if it is
     * still null.
     */
    private YamlConfiguration dataCfg;

    public CellJailData(CellJailPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "jaildata.yml");
    }

    // =============================
    //       CONFIG CELDAS
    // =============================

    // config.yml:
    // jails:
    //   <cárcel>:
    //     <celda1>:
    //       world: <mundo>
    //       x, y, z, yaw, pitch
    //       occupied: false
    //     <celda2>: ...

    public boolean setCellLocation(String jail, String cell, Location loc) {
        FileConfiguration cfg = plugin.getConfig();
        // For example, jail "Alcatraz" and cell "c1" give the path "jails.Alcatraz.c1".
        String base = "jails." + jail + "." + cell;
        try {
            cfg.set(base + ".world", loc.getWorld().getName());
            cfg.set(base + ".x", loc.getX());
            cfg.set(base + ".y", loc.getY());
            cfg.set(base + ".z", loc.getZ());
            cfg.set(base + ".yaw", loc.getYaw());
            cfg.set(base + ".pitch", loc.getPitch());
            // Keeps an existing occupied flag, so moving a cell that is in use does not free it.
            if (!cfg.isSet(base + ".occupied")) {
                cfg.set(base + ".occupied", false);
            }
            plugin.saveConfig();
            return true;
        } catch (Exception ex) {
            plugin.getLogger().severe("Error guardando celda: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Encarcela al jugador buscando una celda libre en la cárcel indicada.
     * Si jailName es null o vacío, usa 'default-jail' de config.
     * durationArg puede ser null o cadena tipo 10m, 30s, 2h, 1d, etc.
     */
    public boolean jailPlayer(Player p, String jailName, String durationArg) {
        // Returns true, so the caller reports success, while the existing session and its cell
        // stay as they were.
        if (isJailed(p.getUniqueId())) {
            p.sendMessage(color(plugin.getConfig().getString("messages.already-jailed", "&cYa estás encarcelado.")));
            return true;
        }

        // Determinar cárcel
        if (jailName == null || jailName.isEmpty()) {
            jailName = plugin.getConfig().getString("default-jail", null);
        }
        if (jailName == null) {
            p.sendMessage("§cNo hay cárcel por defecto configurada. Añade 'default-jail' al config o indica una cárcel.");
            return false;
        }

        // Buscar celda libre
        CellRef freeCell = findFreeCell(jailName);
        if (freeCell == null) {
            p.sendMessage("§cNo hay celdas libres en la cárcel '" + jailName + "'.");
            return false;
        }

        // Location de la celda
        Location jailLoc = readCellLocation(freeCell);
        if (jailLoc == null) {
            p.sendMessage("§cLa celda " + freeCell.cell + " de " + freeCell.jail + " no tiene ubicación válida.");
            return false;
        }

        // Parsear duración
        long seconds = -1; // -1 = indefinido
        if (durationArg != null && !durationArg.isEmpty()) {
            Long parsed = parseDurationSeconds(durationArg);
            if (parsed == null) {
                p.sendMessage("§cTiempo inválido. Usa 10m, 30s, 2h, 1d… (o número= minutos).");
                return false;
            }
            seconds = parsed;
        }

        // Crear sesión
        JailSession session = new JailSession();
        session.uuid = p.getUniqueId();
        session.prevLocation = p.getLocation();
        session.prevGameMode = p.getGameMode();
        session.cell = freeCell;
        // For example, "10m" parses to 600 s, so releaseAt is now + 600000 ms.
        session.releaseAt = (seconds > 0) ? (System.currentTimeMillis() + seconds * 1000L) : -1L;

        // The session is registered before the cell is marked and the player is moved, so isJailed
        // is already true during those steps.
        sessions.put(p.getUniqueId(), session);

        // Marcar celda ocupada
        setOccupied(freeCell, true);

        // Aplicar encarcelamiento
        p.setGameMode(GameMode.ADVENTURE);
        p.teleport(jailLoc);
        p.sendMessage(color(plugin.getConfig().getString("messages.jailed", "&cHas sido encarcelado.")));

        // Programar liberación si hay duración
        if (seconds > 0) {
            // Converts at the nominal 20 ticks per second, so 600 s gives 12000 ticks.
            long ticks = seconds * 20L;
            // The timed release passes fromCommand = true, so the player also receives the
            // unjailed message.
            session.task = Bukkit.getScheduler().runTaskLater(plugin, () -> releasePlayer(p.getUniqueId(), true), ticks);
        }

        // Persistir sesiones
        savePersistent();
        return true;
    }

    public JailSession getJailSession(UUID id) { return sessions.get(id); }

    /**
     * Returns true only when an online player's state was restored. It returns false when there is
     * no session or when the player is offline.
     */
    public boolean releasePlayer(UUID id, boolean fromCommand) {
        JailSession session = sessions.remove(id);
        if (session == null) return false;

        // An offline player keeps the session, and with it the cell, due from now: the listener
        // releases them when they join, so the location and game mode are restored then.
        Player p = Bukkit.getPlayer(id);
        if (p == null) {
            session.releaseAt = System.currentTimeMillis();
            sessions.put(id, session);
            return false;
        }

        // Liberar celda
        setOccupied(session.cell, false);

        // Cancelar tarea pendiente si existe
        if (session.task != null) {
            // Stops a pending timed release after a command release; a late run would find no
            // session and return false anyway.
            try { session.task.cancel(); } catch (Exception ignored) {}
            session.task = null;
        }

        // Restaurar estado previo
        if (session.prevLocation != null) p.teleport(session.prevLocation);
        if (session.prevGameMode != null) p.setGameMode(session.prevGameMode);
        if (fromCommand) p.sendMessage(color(plugin.getConfig().getString("messages.unjailed", "&aHas sido liberado.")));

        // Persistir cambios
        savePersistent();
        return true;
    }

    public boolean isJailed(UUID id) {
        return sessions.containsKey(id);
    }

    // =============================
    //        PERSISTENCIA
    // =============================

    public void loadPersistent() {
        // Asegurar fichero
        if (!dataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("No se pudo crear jaildata.yml: " + e.getMessage());
            }
        }
        dataCfg = YamlConfiguration.loadConfiguration(dataFile);

        // Replaces the map completely with the contents of the file.
        sessions.clear();

        ConfigurationSection players = dataCfg.getConfigurationSection("players");
        if (players == null) return;

        long now = System.currentTimeMillis();
        for (String key : players.getKeys(false)) {
            try {
                // A key that is not a UUID throws here, and the catch below skips only that entry.
                UUID id = UUID.fromString(key);
                ConfigurationSection sec = players.getConfigurationSection(key);
                if (sec == null) continue;

                JailSession s = new JailSession();
                s.uuid = id;
                String jail = sec.getString("jail");
                String cell = sec.getString("cell");
                s.cell = new CellRef(jail, cell);
                s.prevLocation = readLocationFromSection(sec.getConfigurationSection("prev"));
                String gm = sec.getString("prev.gamemode");
                if (gm != null) {
                    try { s.prevGameMode = GameMode.valueOf(gm); } catch (IllegalArgumentException ignored) {}
                }
                // Missing values default to -1, meaning no time limit.
                s.releaseAt = sec.getLong("releaseAt", -1);

                // Registrar sesión
                sessions.put(id, s);

                // Si el jugador está online, re-aplicar ubicación y modo aventura
                Player p = Bukkit.getPlayer(id);
                if (p != null) {
                    // Teletransportar y modo aventura
                    Location jailLoc = readCellLocation(s.cell);
                    if (jailLoc != null) {
                        p.setGameMode(GameMode.ADVENTURE);
                        p.teleport(jailLoc);
                    }
                }

                // Reprogramar liberación si corresponde
                if (s.releaseAt > 0) {
                    long remainingMs = s.releaseAt - now;
                    // An expired sentence is released on the next tick. If the player is offline,
                    // releasePlayer keeps the session due now and the join listener finishes the
                    // release.
                    if (remainingMs <= 0) {
                        // Liberar en el siguiente tick
                        Bukkit.getScheduler().runTask(plugin, () -> releasePlayer(id, true));
                    } else {
                        // Milliseconds divided by 50 give ticks, so 90000 ms becomes 1800 ticks;
                        // anything under 50 ms gives 0, which Math.max raises to 1.
                        long ticks = remainingMs / 50L; // ms -> ticks
                        s.task = Bukkit.getScheduler().runTaskLater(plugin, () -> releasePlayer(id, true), Math.max(1, ticks));
                    }
                }
            } catch (Exception ex) {
                plugin.getLogger().severe("Error cargando jugador en jaildata.yml: " + key + " -> " + ex.getMessage());
            }
        }
    }

    public void savePersistent() {
        if (dataCfg == null) dataCfg = new YamlConfiguration();

        // Limpiar sección players y reescribir
        dataCfg.set("players", null);

        for (JailSession s : sessions.values()) {
            String base = "players." + s.uuid;
            dataCfg.set(base + ".jail", s.cell != null ? s.cell.jail : null);
            dataCfg.set(base + ".cell", s.cell != null ? s.cell.cell : null);
            if (s.prevLocation != null) {
                // The location fields and prev.gamemode share the prev subsection, matching what
                // loadPersistent reads back.
                writeLocationToSection(dataCfg, base + ".prev", s.prevLocation);
            }
            dataCfg.set(base + ".prev.gamemode", s.prevGameMode != null ? s.prevGameMode.name() : null);
            // Because releaseAt is absolute wall-clock time, time spent while the server is down
            // also counts toward the sentence on the next load.
            dataCfg.set(base + ".releaseAt", s.releaseAt);
        }

        try {
            dataCfg.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("No se pudo guardar jaildata.yml: " + e.getMessage());
        }
    }

    /**
     * Cancels every pending release, then saves, so the sessions survive to the next
     * loadPersistent.
     */
    public void shutdown() {
        // Cancelar tareas programadas
        for (JailSession s : sessions.values()) {
            if (s.task != null) {
                try { s.task.cancel(); } catch (Exception ignored) {}
            }
        }
        savePersistent();
    }

    // =============================
    //         UTILIDADES
    // =============================

    public CellRef findFreeCell(String jailName) {
        FileConfiguration cfg = plugin.getConfig();
        String base = "jails." + jailName;
        if (!cfg.isConfigurationSection(base)) return null;
        ConfigurationSection sec = cfg.getConfigurationSection(base);
        if (sec == null) return null;

        for (String cell : sec.getKeys(false)) {
            String path = base + "." + cell;
            // Only world, x, y and z make a cell usable; yaw and pitch default to 0 when read.
            boolean hasLoc =
                    cfg.isSet(path + ".world") && cfg.isSet(path + ".x") &&
                            cfg.isSet(path + ".y") && cfg.isSet(path + ".z");
            // A cell with no occupied key counts as free.
            boolean occupied = cfg.getBoolean(path + ".occupied", false);
            if (hasLoc && !occupied) return new CellRef(jailName, cell);
        }
        return null;
    }

    public Location readCellLocation(CellRef ref) {
        if (ref == null) return null;
        String base = "jails." + ref.jail + "." + ref.cell;
        FileConfiguration cfg = plugin.getConfig();
        String worldName = cfg.getString(base + ".world", null);
        if (worldName == null) return null;
        World w = Bukkit.getWorld(worldName);
        // A world that is unknown or not loaded yields null, and jailPlayer reports the cell as
        // having no valid location.
        if (w == null) return null;

        double x = cfg.getDouble(base + ".x");
        double y = cfg.getDouble(base + ".y");
        double z = cfg.getDouble(base + ".z");
        float yaw = (float) cfg.getDouble(base + ".yaw", 0);
        float pitch = (float) cfg.getDouble(base + ".pitch", 0);

        return new Location(w, x, y, z, yaw, pitch);
    }

    public void setOccupied(CellRef ref, boolean occupied) {
        if (ref == null) return;
        String base = "jails." + ref.jail + "." + ref.cell + ".occupied";
        plugin.getConfig().set(base, occupied);
        // Writes config.yml on every change, so occupancy survives a restart.
        plugin.saveConfig();
    }

    // Acepta 10m, 30s, 2h, 1d (o number -> minutos)
    private static final Pattern DUR = Pattern.compile("^(\\d+)([smhdSMHD]?)$");

    /**
     * Lets the command tell a lone duration apart from a jail name.
     */
    public static boolean isDurationLike(String s) { return DUR.matcher(s).matches(); }

    public static Long parseDurationSeconds(String s) {
        Matcher m = DUR.matcher(s);
        if (!m.matches()) return null;
        // A digit string too large for a long makes parseLong throw NumberFormatException instead
        // of returning null.
        long value = Long.parseLong(m.group(1));
        String unit = m.group(2);
        // The optional unit group matches the empty string, so "45" yields 45 × 60 = 2700 s.
        if (unit == null || unit.isEmpty()) { // número solo = minutos
            return value * 60;
        }
        // For example, "2h" gives 7200 and "1d" gives 86400; the pattern only allows these four
        // letters.
        switch (Character.toLowerCase(unit.charAt(0))) {
            case 's': return value;
            case 'm': return value * 60;
            case 'h': return value * 3600;
            case 'd': return value * 86400;
            default: return null;
        }
    }

    // =============================
    //        HELPERS I/O YAML
    // =============================

    private Location readLocationFromSection(ConfigurationSection sec) {
        if (sec == null) return null;
        String worldName = sec.getString("world", null);
        if (worldName == null) return null;
        World w = Bukkit.getWorld(worldName);
        if (w == null) return null;
        double x = sec.getDouble("x");
        double y = sec.getDouble("y");
        double z = sec.getDouble("z");
        float yaw = (float) sec.getDouble("yaw", 0);
        float pitch = (float) sec.getDouble("pitch", 0);
        return new Location(w, x, y, z, yaw, pitch);
    }

    private void writeLocationToSection(YamlConfiguration cfg, String base, Location loc) {
        cfg.set(base + ".world", loc.getWorld().getName());
        cfg.set(base + ".x", loc.getX());
        cfg.set(base + ".y", loc.getY());
        cfg.set(base + ".z", loc.getZ());
        cfg.set(base + ".yaw", loc.getYaw());
        cfg.set(base + ".pitch", loc.getPitch());
    }

    private String color(String s) {
        if (s == null) return "";
        // Turns '&' codes into '§' codes, the section sign Minecraft uses for legacy colour and
        // format codes.
        return s.replace('&','§');
    }

    // =============================
    //         ESTRUCTURAS
    // =============================

    public static class CellRef {
        public final String jail;
        public final String cell;
        public CellRef(String jail, String cell) { this.jail = jail; this.cell = cell; }
    }

    /**
     * Holds the state needed to undo a jailing: where the player was, their game mode, which cell
     * to free, and when to release.
     */
    public static class JailSession {
        public UUID uuid;
        public Location prevLocation;
        public GameMode prevGameMode;
        public CellRef cell;
        /**
         * jailPlayer only sets a positive value when the duration is greater than zero.
         */
        public long releaseAt = -1; // epoch ms, -1 = sin límite
        /**
         * Rebuilt by loadPersistent from releaseAt after a restart.
         */
        public BukkitTask task;     // no persistida (solo runtime)
    }
}
