// Stand-in for the game server: loads plug-ins, runs 20 ticks a second and takes console lines (see README.md).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

/**
 * A class built by its own constructor here, whereas Bukkit's Server is an interface that the game
 * software implements.
 */
public class Server {
    final Map<String, World> worlds = new HashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final List<BossBar> bossBars = new ArrayList<>();
    final ConsoleCommandSender console;
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();

    /** A server working in folder, printing to out, with the world "world". */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        console = new ConsoleCommandSender(out);
        worlds.put("world", new World("world"));
        // Replaces any earlier server, whereas Bukkit.setServer throws once a server is already
        // set.
        Bukkit.server = this;
    }

    /** Loads the plug-in jars named, then takes console lines from standard input until stop or its end. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        for (String jar : args) {
            server.load(new File(jar));
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            try {
                if (line == null) {
                    server.tick();
                } else if (!server.console(line)) {
                    return;
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    /** Reads plugin.yml from the jar or class folder, loads the main class, registers its commands and enables it. */
    public void load(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        ConfigurationSection description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new ConfigurationSection(new Yaml().load(in));
        }
        Map<String, PluginCommand> declared = new HashMap<>();
        description.getConfigurationSection("commands").getKeys(false).forEach(name -> declared.put(name, new PluginCommand()));
        commands.putAll(declared);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.getString("name")), declared);
        plugins.add(plugin);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    /** One tick: runs the tasks that are due and drops the cancelled ones. */
    public void tick() {
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (!task.tick()) {
                tasks.remove(task);
            }
        }
    }

    /** Runs one console line, as README.md lists them; false after stop. */
    public boolean console(String line) {
        String[] word = line.trim().split("\\s+");
        Player player = players.get(word.length > 1 ? word[1] : "");
        switch (word[0]) {
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                return false;
            }
            case "join" -> {
                World world = worlds.computeIfAbsent(word.length > 2 ? word[2] : "world", World::new);
                Player joined = new Player(word[1], new Location(world, 0, 64, 0), out);
                players.put(word[1], joined);
                pluginManager.callEvent(new PlayerJoinEvent(joined));
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(word[1]);
            }
            case "op" -> player.setOp(true);
            case "gamemode" -> players.get(word[2]).setGameMode(GameMode.valueOf(word[1].toUpperCase()));
            case "move" -> {
                player.teleport(at(player.getWorld(), word, 2));
                pluginManager.callEvent(new PlayerMoveEvent(player));
            }
            case "as" -> {
                String text = line.trim().split("\\s+", 3)[2];
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + text);
                fire(event);
                if (!event.isCancelled()) {
                    run(player, text.split("\\s+"));
                }
            }
            case "hit" -> fire(new EntityDamageByEntityEvent(entity(word[1], word[2]), entity(word[2], word[1])));
            case "damage" -> fire(new EntityDamageEvent(entity(word[1], null)));
            case "spawn" -> fire(new CreatureSpawnEvent(new LivingEntity(word[1], at(worlds.get("world"), word, 2))));
            case "break" -> fire(new BlockBreakEvent(new Block(at(player.getWorld(), word, 2)), player));
            case "place" -> fire(new BlockPlaceEvent(new Block(at(player.getWorld(), word, 2)), player));
            case "click" -> fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                    player.getInventory().getContents().get(Integer.parseInt(word[2])), new Block(at(player.getWorld(), word, 3))));
            case "drop" -> fire(new PlayerDropItemEvent(player));
            case "pickup" -> fire(new EntityPickupItemEvent(entity(word[1], null)));
            case "info" -> info(player);
            default -> run(console, word);
        }
        return true;
    }

    /** Runs a plug-in command; a player's other commands are only logged. */
    private void run(CommandSender sender, String[] word) {
        PluginCommand command = commands.get(word[0]);
        if (command != null) {
            command.execute(sender, word[0], Arrays.copyOfRange(word, 1, word.length));
        } else if (sender instanceof Player player) {
            out.println(player.getName() + " issued server command: /" + String.join(" ", word));
        } else {
            out.println("Unknown command");
        }
    }

    private void fire(Event event) {
        pluginManager.callEvent(event);
        out.println(event.isCancelled() ? "cancelled" : "allowed");
    }

    /** The online player of that name, or else a mob of that type where the other player stands, or at 0 64 0 of world. */
    private LivingEntity entity(String name, String other) {
        if (players.containsKey(name)) {
            return players.get(name);
        }
        Player near = players.get(other);
        return new LivingEntity(name, near != null ? near.getLocation() : new Location(worlds.get("world"), 0, 64, 0));
    }

    private static Location at(World world, String[] word, int first) {
        return new Location(world, Double.parseDouble(word[first]), Double.parseDouble(word[first + 1]), Double.parseDouble(word[first + 2]));
    }

    private void info(Player player) {
        Location at = player.getLocation();
        out.println(player.getName() + ": " + at.getWorld().getName() + " " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ()
                + " " + player.getGameMode() + " op=" + player.isOp() + " allow-flight=" + player.getAllowFlight());
        for (ItemStack item : player.getInventory().getContents()) {
            out.println("  item: " + item.getType() + " " + item.getItemMeta().getDisplayName());
        }
        for (BossBar bar : bossBars) {
            if (bar.getPlayers().contains(player)) {
                out.println("  boss bar: " + bar.getTitle() + " " + bar.getProgress());
            }
        }
    }
}
