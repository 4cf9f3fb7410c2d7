// Stand-in for the Bukkit API: static access to the one running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static World getWorld(String name) {
        return server.worlds.get(name);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server.console;
    }

    /** Sends the message to every online player, then to the console. */
    public static void broadcastMessage(String message) {
        server.players.values().forEach(player -> player.sendMessage(message));
        server.console.sendMessage(message);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title);
        server.bossBars.add(bar);
        return bar;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }
}
