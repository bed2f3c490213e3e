// Stand-in for the Bukkit server API: the console or a player; each message is printed as a line
// that begins with the sender's name, colour codes left out. An op has every permission.
package org.bukkit.command;

import java.io.PrintStream;

public class CommandSender {

    private final String name;
    private final PrintStream out;
    private boolean op;

    public CommandSender(String name, boolean op, PrintStream out) {
        this.name = name;
        this.op = op;
        this.out = out;
    }

    public String getName() { return name; }

    public void setOp(boolean op) { this.op = op; }

    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(String message) { print(": " + message.replaceAll("§.", "")); }

    protected void print(String line) { out.println(name + line); }
}
