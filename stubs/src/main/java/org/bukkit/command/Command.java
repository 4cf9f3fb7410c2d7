// Stand-in for the Bukkit API: a command as handed to CommandExecutor.
package org.bukkit.command;

public class Command {
}
