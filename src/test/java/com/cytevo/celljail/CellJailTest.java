package com.cytevo.celljail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, driven through the stand-in server's console and ticks. */
class CellJailTest {

    private static final String CELL = "teleport world 10.0 70.0 10.0";

    /**
     * A new folder for each test; it outlives stop and start within one test, which the restart
     * tests rely on.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints; run empties it after each read.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;
    /**
     * Output of the setup lines, kept here because run resets the buffer and
     * startWritesConfigAndJailData checks it later.
     */
    private String startLog;

    @BeforeEach
    void startWithCell() throws Exception {
        start();
        // Ana is made op and moved before setcell, so the cell is stored at her position; Beto
        // joins without op for the permission checks.
        startLog = run("join Ana", "op Ana", "tp Ana 10 70 10", "as Ana /setcell carcel c1", "join Beto");
    }

    private void start() throws Exception {
        // Each new Server sets Bukkit.server, so static Bukkit calls from the tests and the
        // plug-in reach the latest instance.
        server = new Server(new File(dir, "plugins"), getClass().getClassLoader(), new PrintStream(printed, true, UTF_8));
    }

    private String run(String... lines) throws Exception {
        for (String line : lines) server.line(line);
        // Reads, then resets the buffer, so a call with no lines returns just what ticks printed
        // since the last read.
        String out = printed.toString(UTF_8);
        printed.reset();
        return out;
    }

    private String tick(int ticks) throws Exception {
        // Each tick moves the scheduler clock by one; at 20 ticks a second, 1s runs out on the
        // 20th tick and 10m on the 12000th.
        for (int i = 0; i < ticks; i++) Bukkit.getScheduler().tick();
        return run();
    }

    /**
     * plugins/CellJail matches the data folder that Server builds from the plug-in name in
     * plugin.yml.
     */
    private Path data(String name) { return dir.toPath().resolve("plugins/CellJail/" + name); }

    private YamlConfiguration yaml(String name) { return YamlConfiguration.loadConfiguration(data(name).toFile()); }

    private static void assertPrinted(String out, String... lines) {
        // The trailing newline means each expected text must end a printed line; the order of the
        // lines is not checked.
        for (String line : lines) assertTrue(out.contains(line + "\n"), () -> "no \"" + line + "\" in:\n" + out);
    }

    @Test
    void startWritesConfigAndJailData() {
        assertPrinted(startLog, "[CellJail] CellJail habilitado.", "Ana: Celda guardada: carcel / c1");
        assertEquals("carcel", yaml("config.yml").getString("default-jail"));
        assertTrue(Files.exists(data("jaildata.yml")));
    }

    @Test
    void helpIsForAnyone() throws Exception {
        assertPrinted(run("as Beto jailhelp"), "Beto: /jailplayer <jugador> [carcel] [tiempo] - Encarcela a un jugador");
    }

    @Test
    void setCellSavesWhereThePlayerStands() throws Exception {
        YamlConfiguration config = yaml("config.yml");
        assertEquals("world", config.getString("jails.carcel.c1.world"));
        assertEquals(70.0, config.getDouble("jails.carcel.c1.y"));
        assertFalse(config.getBoolean("jails.carcel.c1.occupied", true));

        // Three refusals: a non-op, the console, which has no position, and a missing cell name;
        // none of them may store c2.
        assertPrinted(run("as Beto setcell carcel c2", "setcell carcel c2", "as Ana setcell carcel"),
                "Beto: No tienes permiso.", "CONSOLE: Solo jugadores.", "Ana: Uso: /setcell <carcel> <celda>");
        assertFalse(yaml("config.yml").isSet("jails.carcel.c2"));
    }

    @Test
    void jailPlayerTakesTheFirstFreeCell() throws Exception {
        // The console jails Beto with no jail or time given, so the default jail carcel and its
        // only cell, c1, are used.
        assertPrinted(run("jailplayer Beto"), "Beto gamemode ADVENTURE", "Beto " + CELL, "CONSOLE: Beto encarcelado correctamente.");
        assertTrue(yaml("config.yml").getBoolean("jails.carcel.c1.occupied", false));
        String uuid = Bukkit.getPlayerExact("Beto").getUniqueId().toString();
        assertEquals("c1", yaml("jaildata.yml").getString("players." + uuid + ".cell"));
    }

    @Test
    void jailNamedLikeATimeNeedsATimeAfterIt() throws Exception {
        // Creates a jail whose name, 5, could also be read as minutes, with its cell at 30 70 30.
        run("tp Ana 30 70 30", "as Ana setcell 5 c1", "join Carla");
        // With a time after it, 5 is taken as the jail; a lone 10m is taken as the time, so the
        // default jail is used.
        assertPrinted(run("jailplayer Beto 5 1h"), "Beto teleport world 30.0 70.0 30.0");
        assertPrinted(run("jailplayer Carla 10m"), "Carla " + CELL);
    }

    @Test
    void jailPlayerErrors() throws Exception {
        // The bad-time error is printed under Beto's name, so it goes to the player being jailed
        // and not to the console.
        assertPrinted(run("as Beto jailplayer Ana", "jailplayer", "jailplayer Nadie", "jailplayer Beto carcel 5x"),
                "Beto: No tienes permiso.", "CONSOLE: Uso: /jailplayer <jugador> [carcel] [tiempo]",
                "CONSOLE: Jugador no encontrado.", "Beto: Tiempo inválido. Usa 10m, 30s, 2h, 1d… (o número= minutos).");
        // Jails Beto twice, then jails Carla while c1 is taken; the last case prints a message
        // both to Carla and to the console.
        assertPrinted(run("jailplayer Beto", "jailplayer Beto", "join Carla", "jailplayer Carla"),
                "Beto: Ya estás encarcelado.", "Carla: No hay celdas libres en la cárcel 'carcel'.",
                "CONSOLE: No hay celdas libres o falta configurar la cárcel/celda.");

        run("tp Ana 20 70 20", "as Ana setcell lejos c1", "stop");
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("world: world", "world: perdido"));
        start();
        assertPrinted(run("join Carla", "jailplayer Carla lejos"), "Carla: La celda c1 de lejos no tiene ubicación válida.");
    }

    @Test
    void timedJailReleasesWhenTheTimeRunsOut() throws Exception {
        run("jailplayer Beto 1s");
        // One second is 20 ticks, so nothing about Beto may be printed after 19.
        assertFalse(tick(19).contains("Beto"));
        assertPrinted(tick(1), "Beto teleport world 0.0 64.0 0.0", "Beto gamemode SURVIVAL", "Beto: Has sido liberado.");
        assertFalse(yaml("config.yml").getBoolean("jails.carcel.c1.occupied", true));

        // The time runs out while Beto is offline, but the cell stays occupied until he rejoins.
        run("jailplayer Beto 1s", "quit Beto");
        tick(20);
        assertTrue(yaml("config.yml").getBoolean("jails.carcel.c1.occupied", false));
        // Rejoining at the cell's coordinates lets the teleport to 0 64 0 show the release, one
        // tick after the join.
        assertPrinted(run("join Beto 10 70 10") + tick(1), "Beto teleport world 0.0 64.0 0.0", "Beto: Has sido liberado.");
    }

    @Test
    void releasePlayerByHand() throws Exception {
        run("jailplayer Beto 10m");
        assertPrinted(run("as Beto releaseplayer Beto", "releaseplayer", "releaseplayer Nadie", "releaseplayer Beto"),
                "Beto: No tienes permiso.", "CONSOLE: Uso: /releaseplayer <jugador>",
                "CONSOLE: Jugador no encontrado o desconectado.", "Beto teleport world 0.0 64.0 0.0",
                "Beto gamemode SURVIVAL", "CONSOLE: Beto liberado.");
        assertPrinted(run("releaseplayer Beto"), "CONSOLE: Ese jugador no estaba encarcelado.");
        // 12000 ticks are ten minutes; printing nothing shows that the release by hand also
        // dropped the timer.
        assertEquals("", tick(12000));
    }

    @Test
    void restartKeepsSessionsAndTheirTime() throws Exception {
        assertPrinted(run("jailplayer Beto 10m", "quit Beto", "stop"), "[CellJail] CellJail deshabilitado.");
        start();
        // One tick after Beto rejoins on the new server, he is sent back into c1.
        assertPrinted(run("join Beto") + tick(1), "Beto " + CELL);
        // No ticks passed before the stop, so the whole 10 minutes remain: 1 + 11999 = 12000
        // ticks.
        assertPrinted(tick(11999), "Beto: Has sido liberado.");
    }

    @Test
    void timeThatRanOutWhileStoppedReleasesOnTheNextTick() throws Exception {
        run("jailplayer Beto 10m", "quit Beto", "stop");
        // Every stored releaseAt becomes 1, which the test expects to count as time that ran out
        // while the server was stopped.
        Files.writeString(data("jaildata.yml"), Files.readString(data("jaildata.yml")).replaceAll("releaseAt: \\d+", "releaseAt: 1"));
        start();
        // Before Beto rejoins, the restarted plug-in still marks c1 as occupied.
        assertTrue(yaml("config.yml").getBoolean("jails.carcel.c1.occupied", false));
        run("join Beto");
        tick(1);
        assertFalse(yaml("config.yml").getBoolean("jails.carcel.c1.occupied", true));
        // Release removes Beto's entry, which leaves no players section in jaildata.yml.
        assertFalse(yaml("jaildata.yml").isSet("players"));
    }

    @Test
    void jailedPlayerRejoinsInTheCell() throws Exception {
        run("jailplayer Beto", "quit Beto");
        // A jailing without a time also survives a quit: one tick after rejoining, Beto is back in
        // c1.
        assertPrinted(run("join Beto") + tick(1), "Beto " + CELL);
    }
}
