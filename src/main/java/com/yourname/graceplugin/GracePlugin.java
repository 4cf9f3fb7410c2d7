/*
 * Runs timed grace periods and region or global rule flags for a Bukkit server from one class that
 * is the plugin, the event listener and the /grace command executor. A start records an absolute
 * end time, and a one-second repeating task counts it down, updates a boss bar, and at zero clears
 * the period, notifies players and saves the cleared state to config.yml; pause stores the
 * milliseconds left and resume rebuilds the end time from them. Event handlers ask
 * getRegionFlagValue for the first claimed cuboid in grace.yml that covers the location and sets
 * the flag, and fall back to the in-memory global flags, which grace.yml also stores. Region
 * corners come from right-clicks with two named wooden tools and are written to grace.yml by the
 * claim subcommand. Period state is read back in onEnable and written in onDisable, so a restart
 * continues a running or paused period.
 */
package com.yourname.graceplugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as its own listener and command executor in registerEventsAndCommands, so every
 * handler below shares the fields of this one instance.
 */
public class GracePlugin extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * True from a start until endGracePeriod runs or until onEnable finds the saved end already
     * passed; a paused period stays true.
     */
    private boolean graceActive = false;
    /**
     * Absolute end in epoch milliseconds, 0 when no period runs; while paused it keeps its old
     * value and the code reads gracePausedTime instead.
     */
    private long graceEndTime = 0;
    /**
     * Seconds of the period last started, used as the denominator of the boss bar progress; a
     * reload resets it from config.
     */
    private long graceDurationSeconds = 300;
    /**
     * Read only by the auto-start branch of onEnable, which uses it in place of the per-world
     * durations.
     */
    private long autoStartDurationSeconds = 120;
    private BukkitRunnable graceTimer;
    private FileConfiguration config;
    private FileConfiguration graceYml;
    private File graceYmlFile;
    /**
     * Set by the pause command, cleared by resume, and restored from config on enable.
     */
    private boolean gracePaused = false;
    /**
     * Milliseconds left at the moment of pausing, not a timestamp; resume adds it to the current
     * time.
     */
    private long gracePausedTime = 0;

    private String graceEndTitle;
    private String graceEndSubtitle;
    private String graceEndMessage;
    private String pvpDisabledMessage;
    private String noPermissionMessage;
    private String graceStartedMessage;
    private String configReloadedMessage;
    private String graceActiveAlreadyMessage;

    /**
     * Per-player time of the last throttled message, in epoch milliseconds, read and written by
     * sendCooldownMessage.
     */
    private final Map<UUID, Long> lastMessageTime = new HashMap<>();
    /**
     * Flag name to value as loaded from the global-flags section of grace.yml; a name absent here
     * counts as true in isGlobalFlagEnabled.
     */
    private final Map<String, Boolean> globalFlags = new HashMap<>();

    /**
     * Created by startGracePeriod and set back to null by cancelGraceTimer, so every use checks
     * for null first.
     */
    private BossBar bossBar;

    /**
     * Reference items that isPluginTool and isSimilar compare held items against;
     * handleToolsCommand hands out clones of them.
     */
    private final ItemStack woodenPickaxe = createTool(Material.WOODEN_PICKAXE, ChatColor.GREEN + "Grace Region Selector - Corner 1");
    private final ItemStack woodenShovel = createTool(Material.WOODEN_SHOVEL, ChatColor.GREEN + "Grace Region Selector - Corner 2");
    /**
     * Index 0 holds the pickaxe corner and index 1 the shovel corner; the entry is removed after a
     * successful claim.
     */
    private final Map<UUID, Location[]> regionSelections = new HashMap<>();

    /**
     * The names accepted by the region flag command and set to false on every newly claimed
     * region; the global flag command does not check names against this list.
     */
    private static final List<String> FLAG_NAMES = List.of(
        "pvp", "block-breaking", "block-placing", "mob-damage",
        "mob-spawning", "invincible-players", "command-blocking",
        "allow-flight", "item-drop", "item-pickup"
    );

    @Override
    public void onEnable() {
        // Config must load first because the durations, messages and world settings read below all
        // come from it.
        loadConfig();
        loadGraceYml();
        loadGlobalFlags();
        registerEventsAndCommands();
        initializeMessages();

        // Restores the period state written by onDisable, startGracePeriod and endGracePeriod.
        graceEndTime = config.getLong("grace-end-time", 0);
        graceActive = config.getBoolean("grace-active", false);
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120);
        gracePaused = config.getBoolean("grace-paused", false);
        gracePausedTime = config.getLong("grace-paused-time", 0);

        // The timer is restored only if the period is paused or the saved end is still ahead.
        // Otherwise the stale state is cleared and saved, so an expired period is not revived.
        if (graceActive && (gracePaused || graceEndTime > System.currentTimeMillis())) {
            startGraceTimer();
        } else if (graceActive) {
            graceActive = false;
            graceEndTime = 0;
            config.set("grace-active", false);
            config.set("grace-end-time", 0);
            saveConfig();
        }

        // Auto-start runs only when no period was restored. Each enabled world calls
        // startGracePeriod with the same duration, and every call replaces the end time, timer and
        // boss bar, so the worlds end up sharing one period.
        if (!graceActive && config.getBoolean("auto-start", false)) {
            for (String worldName : config.getConfigurationSection("worlds").getKeys(false)) {
                if (isGraceEnabledForWorld(worldName)) {
                    graceDurationSeconds = autoStartDurationSeconds;
                    startGracePeriod(Bukkit.getConsoleSender(), Bukkit.getWorld(worldName), autoStartDurationSeconds);
                }
            }
        }

        getLogger().info("GracePlugin has been enabled!");
    }

    @Override
    public void onDisable() {
        // Cancelling also removes the boss bar. A paused flag is saved only together with an
        // active period, and the saved end time is zeroed when nothing is active.
        cancelGraceTimer();
        config.set("grace-end-time", graceActive ? graceEndTime : 0);
        config.set("grace-active", graceActive);
        config.set("grace-paused", graceActive && gracePaused);
        config.set("grace-paused-time", gracePausedTime);
        saveConfig();
        getLogger().info("GracePlugin has been disabled!");
    }

    // --- Config and File Management ---
    private void loadConfig() {
        // saveDefaultConfig copies the bundled config.yml only when no file exists, so edits on
        // the server are kept.
        saveDefaultConfig();
        config = getConfig();
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120);
    }

    private void loadGraceYml() {
        graceYmlFile = new File(getDataFolder(), "grace.yml");
        if (!graceYmlFile.exists()) {
            // The bundled grace.yml is likewise written only when the file is missing, so claimed
            // regions and saved flags survive.
            saveResource("grace.yml", false);
        }
        graceYml = YamlConfiguration.loadConfiguration(graceYmlFile);
    }

    private void loadGlobalFlags() {
        // Cleared first so a reload drops flags removed from the file. Keys are stored as written
        // while isGlobalFlagEnabled lowercases its lookup, so a key with capitals in the file is
        // not matched.
        globalFlags.clear();
        if (graceYml.contains("global-flags")) {
            ConfigurationSection section = graceYml.getConfigurationSection("global-flags");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    globalFlags.put(key, section.getBoolean(key));
                }
            }
        }
    }

    private void saveGraceYml() {
        try {
            // Failures are logged and swallowed, so the in-memory change stays in effect even when
            // the file was not written.
            graceYml.save(graceYmlFile);
        } catch (IOException ex) {
            getLogger().severe("Could not save grace.yml!");
            ex.printStackTrace();
        }
    }

    private void registerEventsAndCommands() {
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("grace").setExecutor(this);
    }

    private void initializeMessages() {
        // Each message takes '&' colour codes from config.yml and is translated once here;
        // handleReloadCommand calls this again so edits apply without a restart.
        graceEndTitle = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-title", "&4Grace Period Ended!"));
        graceEndSubtitle = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-subtitle", "&ePVP is now enabled!"));
        graceEndMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-end-message", "&cGrace period has ended! PVP is now enabled."));
        pvpDisabledMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.pvp-disabled-message", "&cPVP is disabled!"));
        graceActiveAlreadyMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-active-already", "&cGrace period is already active!"));
        noPermissionMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.no-permission", "&cYou don't have permission to use this command!"));
        graceStartedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.grace-started", "&aGrace period started for %time%!"));
        configReloadedMessage = ChatColor.translateAlternateColorCodes('&', config.getString("messages.config-reloaded", "&aGrace plugin config reloaded!"));
    }

    // --- Flag and Region Checks ---

    private boolean isGraceEnabledForWorld(String worldName) {
        // Worlds not listed under worlds, or without grace-enabled, count as disabled.
        return config.getBoolean("worlds." + worldName + ".grace-enabled", false);
    }

    private long getGraceDurationForWorld(String worldName) {
        // Falls back to the current graceDurationSeconds, e.g. 300 s when the world sets no
        // duration and config keeps the default.
        return config.getLong("worlds." + worldName + ".duration", graceDurationSeconds);
    }

    /**
     * Even before the timer ends the period, a past end time counts as inactive, unless paused.
     */
    private boolean isGraceActiveForWorld(World world) {
        if (!graceActive) return false;
        if (!gracePaused && System.currentTimeMillis() > graceEndTime) return false;
        return isGraceEnabledForWorld(world.getName());
    }

    private boolean isGlobalFlagEnabled(String flag) {
        // Unset flags default to true, which every caller reads as allowed; most handlers negate
        // this and block only when it returns false.
        return globalFlags.getOrDefault(flag.toLowerCase(), true);
    }

    /**
     * Returns the flag value from the first region, in the key order of the regions section, that
     * lies in the location's world, contains the block and sets that flag; a covering region
     * without the flag is passed over so a later overlapping one can answer.
     */
    private Optional<Boolean> getRegionFlagValue(Location loc, String flag) {
        if (graceYml == null || !graceYml.contains("regions")) return Optional.empty();

        ConfigurationSection regions = graceYml.getConfigurationSection("regions");
        if (regions == null) return Optional.empty();

        for (String regionName : regions.getKeys(false)) {
            String basePath = "regions." + regionName;
            String worldName = graceYml.getString(basePath + ".world");
            if (worldName == null || !loc.getWorld().getName().equals(worldName)) continue;

            // Missing coordinates read as 0. Bounds are inclusive: with min.x 0 and max.x 10,
            // block x 10 is inside and 11 is not. Regions written by handleClaimCommand have each
            // min at most its max.
            int minX = graceYml.getInt(basePath + ".min.x");
            int minY = graceYml.getInt(basePath + ".min.y");
            int minZ = graceYml.getInt(basePath + ".min.z");
            int maxX = graceYml.getInt(basePath + ".max.x");
            int maxY = graceYml.getInt(basePath + ".max.y");
            int maxZ = graceYml.getInt(basePath + ".max.z");

            if (loc.getBlockX() < minX || loc.getBlockX() > maxX ||
                loc.getBlockY() < minY || loc.getBlockY() > maxY ||
                loc.getBlockZ() < minZ || loc.getBlockZ() > maxZ) continue;

            // The flag name is looked up as passed; handleFlagCommand writes names lowercased.
            String flagPath = basePath + ".flags." + flag;
            if (graceYml.contains(flagPath)) {
                return Optional.of(graceYml.getBoolean(flagPath));
            }
        }
        return Optional.empty();
    }

    // --- Event Handlers ---

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only living victims are considered; damage to other entities passes untouched.
        if (!(event.getEntity() instanceof LivingEntity)) return;

        boolean blockPvp = false;
        boolean blockMobDamage = false;

        // A region value of true blocks PvP, while a global value blocks it only when false, since
        // only the global value is negated; mob-damage below follows the same rule.
        Optional<Boolean> pvpRegionFlag = getRegionFlagValue(event.getEntity().getLocation(), "pvp");
        if (pvpRegionFlag.isPresent()) {
            blockPvp = pvpRegionFlag.get();
        } else {
            blockPvp = !isGlobalFlagEnabled("pvp");
        }

        Optional<Boolean> mobDamageRegionFlag = getRegionFlagValue(event.getEntity().getLocation(), "mob-damage");
        if (mobDamageRegionFlag.isPresent()) {
            blockMobDamage = mobDamageRegionFlag.get();
        } else {
            blockMobDamage = !isGlobalFlagEnabled("mob-damage");
        }

        // A region or global block is checked first; otherwise an active grace period in the
        // victim's world cancels the hit. Only a damager that is itself a Player is handled here.
        if (event.getDamager() instanceof Player && event.getEntity() instanceof Player) {
            if (blockPvp) {
                event.setCancelled(true);
                sendCooldownMessage((Player) event.getDamager(), pvpDisabledMessage);
            } else if (isGraceActiveForWorld(event.getEntity().getWorld())) {
                event.setCancelled(true);
                // replace changes every '!', e.g. the default 'PVP is disabled!' becomes 'PVP is
                // disabled during grace period!'.
                sendCooldownMessage((Player) event.getDamager(), pvpDisabledMessage.replace("!", " during grace period!"));
            }
        } else if (event.getDamager() instanceof Player && !(event.getEntity() instanceof Player)) {
            if (blockMobDamage) {
                event.setCancelled(true);
                sendCooldownMessage((Player) event.getDamager(), ChatColor.RED + "Mob damage is disabled.");
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // This handler also receives damage dealt by entities, so an invincible player is
        // protected even where PvP is allowed. A region true or a global false turns invincibility
        // on, and it cancels damage to players only.
        Entity entity = event.getEntity();
        Optional<Boolean> invincibleRegion = getRegionFlagValue(entity.getLocation(), "invincible-players");
        boolean invincibleFlag = invincibleRegion.isPresent() ? invincibleRegion.get() : !isGlobalFlagEnabled("invincible-players");
        if (invincibleFlag) {
            if (entity instanceof Player) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // No spawn reason is checked, so any creature spawn at a blocked location is cancelled.
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getLocation(), "mob-spawning");
        boolean spawningDisabled = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("mob-spawning");
        if (spawningDisabled) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getBlock().getLocation(), "block-breaking");
        boolean breakingDisabled = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("block-breaking");
        if (breakingDisabled) {
            event.setCancelled(true);
            // Sent on every blocked break with no cooldown, unlike the damage messages.
            event.getPlayer().sendMessage(ChatColor.RED + "Block breaking is disabled here.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getBlock().getLocation(), "block-placing");
        boolean placingDisabled = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("block-placing");
        if (placingDisabled) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "Block placing is disabled here.");
        }
    }

    /**
     * Allows one message per player per 5000 ms whatever its text: a player attacking every tick
     * sees the warning once, then again only after more than five seconds have passed.
     */
    private void sendCooldownMessage(Player player, String message) {
        long currentTime = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();
        if (!lastMessageTime.containsKey(uuid) || currentTime - lastMessageTime.get(uuid) > 5000) {
            player.sendMessage(message);
            lastMessageTime.put(uuid, currentTime);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Sync the player's flight permission with the allow-flight flag
        handleFlight(player);

        if (isGraceActiveForWorld(player.getWorld())) {
            // While paused the stored milliseconds left are used; e.g. gracePausedTime 90500 gives
            // 90 after integer division.
            long remaining = (gracePaused ? gracePausedTime : graceEndTime - System.currentTimeMillis()) / 1000L;
            // A period in its last second rounds to 0 and is not announced.
            if (remaining > 0) {
                player.sendMessage(ChatColor.GOLD + "Grace period is active! Time remaining: " + formatTime(remaining));
                // The bar is null while paused or before any start, so a joining player then gets
                // no bar.
                if (bossBar != null) {
                    bossBar.addPlayer(player);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (bossBar != null) {
            bossBar.removePlayer(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Players without grace.tools use these items as ordinary tools.
        if (!player.hasPermission("grace.tools")) return;

        ItemStack item = event.getItem();
        if (item == null || !isPluginTool(item)) return;

        // Matching on the action name limits selection to right-clicks on a block, where
        // getClickedBlock is set.
        if (event.getAction().toString().contains("RIGHT_CLICK_BLOCK")) {
            Location clickedLoc = event.getClickedBlock().getLocation();
            UUID uuid = player.getUniqueId();
            // A fresh two-slot array is created on the first click and stored by the put below;
            // later clicks update the stored array in place.
            Location[] corners = regionSelections.getOrDefault(uuid, new Location[2]);

            if (item.isSimilar(woodenPickaxe)) {
                corners[0] = clickedLoc;
                player.sendMessage(ChatColor.GREEN + "Selected corner 1 at " + formatLocation(clickedLoc));
            } else if (item.isSimilar(woodenShovel)) {
                corners[1] = clickedLoc;
                player.sendMessage(ChatColor.GREEN + "Selected corner 2 at " + formatLocation(clickedLoc));
            }

            regionSelections.put(uuid, corners);
            // Cancelling keeps the click from also acting on the block, such as the shovel turning
            // grass into a path.
            event.setCancelled(true);
        }
    }

    private boolean isPluginTool(ItemStack item) {
        // Only the material and the coloured display name are compared, so any item of that
        // material carrying the same name counts as the tool.
        if (item.getType() == Material.WOODEN_PICKAXE && item.hasItemMeta()) {
            return item.getItemMeta().getDisplayName().equals(woodenPickaxe.getItemMeta().getDisplayName());
        }
        if (item.getType() == Material.WOODEN_SHOVEL && item.hasItemMeta()) {
            return item.getItemMeta().getDisplayName().equals(woodenShovel.getItemMeta().getDisplayName());
        }
        return false;
    }

    private String formatLocation(Location loc) {
        return String.format("X:%d Y:%d Z:%d", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    // --- Command handling ---

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Bare /grace shows help; every path returns true, so Bukkit never prints the command's
        // usage text.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands match case-insensitively.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "start":
                handleStartCommand(sender);
                break;
            case "help":
                sendHelp(sender);
                break;
            case "reload":
                handleReloadCommand(sender);
                break;
            case "status":
                handleStatusCommand(sender);
                break;
            case "tools":
                handleToolsCommand(sender);
                break;
            case "pause":
                handlePauseCommand(sender);
                break;
            case "resume":
                handleResumeCommand(sender);
                break;
            case "flag":
                handleGlobalFlagCommand(sender, args);
                break;
            case "claim":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /grace claim <name>");
                    return true;
                }
                handleClaimCommand(sender, args[1]);
                break;
            default:
                // Any other first word with exactly three arguments is read as /grace <region>
                // <flag> <value>, so a region named after a subcommand, such as start, cannot be
                // flagged through this path.
                if (args.length == 3) {
                    handleFlagCommand(sender, args[0], args[1], args[2]);
                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown command. Use /grace help for assistance.");
                }
                break;
        }
        return true;
    }

    private void handleGlobalFlagCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (args.length != 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /grace flag <flagname> <true|false>");
            return;
        }

        // Both parts are lowercased, so 'PVP TRUE' stores pvp true. Any name is stored, but
        // handlers look up only the fixed names they use.
        String flagName = args[1].toLowerCase();
        String value = args[2].toLowerCase();
        boolean boolValue;

        if (value.equals("true")) {
            boolValue = true;
        } else if (value.equals("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Value must be 'true' or 'false'.");
            return;
        }

        // Memory and file are updated together, so the change applies at once and survives a
        // reload.
        globalFlags.put(flagName, boolValue);

        // Save flag to grace.yml under "global-flags"
        graceYml.set("global-flags." + flagName, boolValue);
        saveGraceYml();

        sender.sendMessage(ChatColor.GREEN + "Global flag '" + flagName + "' set to " + boolValue + ".");
    }

    private void handlePauseCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.pause")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        // Only an active, running period can be paused.
        if (!graceActive || gracePaused) {
            sender.sendMessage(ChatColor.RED + "Grace is not active or is already paused.");
            return;
        }

        gracePaused = true;
        // This keeps the milliseconds left, not a time. graceEndTime is left as it was, so
        // isGraceActiveForWorld, the join message and status use gracePausedTime while paused.
        gracePausedTime = graceEndTime - System.currentTimeMillis();
        // Cancelling the timer also removes and discards the boss bar, and startGraceTimer only
        // updates an existing bar, so no bar shows after a resume.
        cancelGraceTimer();
        Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period has been paused.");
    }

    private void handleResumeCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.resume")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (!graceActive || !gracePaused) {
            sender.sendMessage(ChatColor.RED + "Grace is not active or is not paused.");
            return;
        }

        gracePaused = false;
        // Example: 90000 ms left at pause gives an end 90 s after the resume, however long the
        // pause lasted.
        graceEndTime = System.currentTimeMillis() + gracePausedTime;
        // Replaces any previous task; the first run follows on the next tick.
        startGraceTimer();
        Bukkit.broadcastMessage(ChatColor.GOLD + "Grace period has been resumed.");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Takes the first word, lowercases it and drops the leading slash: '/Spawn home' becomes
        // 'spawn'. It is matched against blocked-commands as is, so entries there must be
        // lowercase and without the slash.
        String command = event.getMessage().split(" ")[0].toLowerCase().substring(1);
        List<String> blockedCommands = config.getStringList("blocked-commands");
        
        Optional<Boolean> regionFlag = getRegionFlagValue(player.getLocation(), "command-blocking");
        // True here means blocking is on: a region true or a global false turns it on.
        boolean commandBlockingDisabled = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("command-blocking");
        
        if (commandBlockingDisabled && blockedCommands.contains(command)) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "You cannot use that command here.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Runs on every movement, so crossing into or out of a region updates flight at once.
        handleFlight(event.getPlayer());
    }

    private void handleFlight(Player player) {
        // Skip flight handling for Creative and Spectator mode players
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        
        Optional<Boolean> regionFlag = getRegionFlagValue(player.getLocation(), "allow-flight");
        // Unlike the other flags, allow-flight is not negated: a region or global true allows
        // flight, and a missing global flag also allows it. A newly claimed region sets it to
        // false, so flight is withdrawn inside.
        boolean canFly = regionFlag.isPresent() ? regionFlag.get() : isGlobalFlagEnabled("allow-flight");
        
        // Comparing first avoids calling setAllowFlight on every move event.
        if (canFly != player.getAllowFlight()) {
            player.setAllowFlight(canFly);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getPlayer().getLocation(), "item-drop");
        // A region true or a global false blocks dropping.
        boolean dropDisabled = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("item-drop");
        
        if (dropDisabled) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You cannot drop items here.");
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Only players are restricted; mobs pick up items as usual.
        if (!(event.getEntity() instanceof Player)) return;
        
        Optional<Boolean> regionFlag = getRegionFlagValue(event.getEntity().getLocation(), "item-pickup");
        // A region true or a global false blocks pickup, which is cancelled without a message.
        boolean pickupDisabled = regionFlag.isPresent() ? regionFlag.get() : !isGlobalFlagEnabled("item-pickup");
        
        if (pickupDisabled) {
            event.setCancelled(true);
        }
    }

    private void handleStartCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.start")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        // A running or paused period must end before a new one starts.
        if (graceActive) {
            sender.sendMessage(graceActiveAlreadyMessage);
            return;
        }

        // Each enabled world starts a period with its own duration, but they share one end time,
        // so the last world iterated sets it.
        for (String worldName : config.getConfigurationSection("worlds").getKeys(false)) {
            if (isGraceEnabledForWorld(worldName)) {
                long duration = getGraceDurationForWorld(worldName);
                startGracePeriod(sender, Bukkit.getWorld(worldName), duration);
            }
        }
    }

    private void startGracePeriod(CommandSender sender, World world, long durationSeconds) {
        graceActive = true;
        // The duration is kept as the boss bar denominator; e.g. 300 s started at t ms ends at t +
        // 300000.
        graceDurationSeconds = durationSeconds;
        graceEndTime = System.currentTimeMillis() + (durationSeconds * 1000L);
        startGraceTimer();

        String formattedTime = formatTime(graceDurationSeconds);
        String broadcastMessage = graceStartedMessage.replace("%time%", formattedTime);
        // The broadcast reaches online players and the console; the sender also gets it directly.
        Bukkit.broadcastMessage(broadcastMessage);

        if (sender instanceof Player || sender instanceof ConsoleCommandSender) {
            sender.sendMessage(broadcastMessage);
        }

        // Saved immediately, so a crash still leaves the end time for onEnable.
        config.set("grace-end-time", graceEndTime);
        config.set("grace-active", graceActive);
        saveConfig();

        if (bossBar != null) {
            bossBar.removeAll();
        }

        // The timer's first run comes on a later tick, after this bar exists, and from then on
        // retitles it each second.
        bossBar = Bukkit.createBossBar(ChatColor.RED + "Grace Period Ends In: " + formattedTime, BarColor.RED, BarStyle.SOLID);
        for (Player player : Bukkit.getOnlinePlayers()) {
            bossBar.addPlayer(player);
        }

        bossBar.setProgress(1.0);
    }

    private void startGraceTimer() {
        // Keeps a single countdown task alive; it also clears the boss bar, which startGracePeriod
        // recreates after this call.
        cancelGraceTimer();

        graceTimer = new BukkitRunnable() {
            @Override
            public void run() {
                // A paused period keeps the task scheduled but idle.
                if (gracePaused) return;

                // Integer division truncates, e.g. 10999 ms left reads as 10 s and 999 ms as 0,
                // which ends the period within its last second.
                long timeLeft = (graceEndTime - System.currentTimeMillis()) / 1000L;

                if (timeLeft <= 0) {
                    endGracePeriod();
                    cancel();
                } else {
                    // The last ten seconds broadcast a countdown on each run.
                    if (timeLeft <= 10) {
                        Bukkit.broadcastMessage(ChatColor.RED + "Grace ends in " + timeLeft + " second(s)!");
                    }
                    if (bossBar != null) {
                        // For example, 150 s left of 300 gives progress 0.5. setProgress accepts
                        // only 0 to 1, hence the floor at 0 and the ceiling at 1, as a reload can
                        // set a shorter graceDurationSeconds while a longer period runs.
                        bossBar.setProgress(Math.min(1, Math.max(0, (double) timeLeft / graceDurationSeconds)));
                        bossBar.setTitle(ChatColor.RED + "Grace Period Ends In: " + formatTime(timeLeft));
                    }
                }
            }
        };
        // No delay and 20 ticks between runs, which is one second at the normal 20 ticks per
        // second.
        graceTimer.runTaskTimer(this, 0L, 20L);
    }

    private void cancelGraceTimer() {
        if (graceTimer != null) {
            graceTimer.cancel();
            graceTimer = null;
        }
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    }

    private void endGracePeriod() {
        // State is cleared before players are notified and saved at the end; cancelGraceTimer also
        // removes the bar.
        graceActive = false;
        graceEndTime = 0;
        cancelGraceTimer();

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Title timings are in ticks: 10 to fade in, 70 to stay, 20 to fade out.
            player.sendTitle(graceEndTitle, graceEndSubtitle, 10, 70, 20);
            player.sendMessage(ChatColor.RED + "GRACE IS OVER! PVP IS ENABLED!");
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
        }

        Bukkit.broadcastMessage(graceEndMessage);

        config.set("grace-active", false);
        config.set("grace-end-time", 0);
        saveConfig();
    }

    private void handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.reload")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }
        // reloadConfig re-reads config.yml from disk, and the field must be refreshed because
        // getConfig then returns the new object.
        reloadConfig();
        config = getConfig();
        loadGraceYml();
        loadGlobalFlags();

        // An active period keeps its end time; only the boss bar denominator and the auto-start
        // duration change.
        graceDurationSeconds = config.getLong("grace-duration-seconds", 300);
        autoStartDurationSeconds = config.getLong("auto-start-duration-seconds", 120);
        initializeMessages();
        sender.sendMessage(configReloadedMessage);
    }

    private void handleStatusCommand(CommandSender sender) {
        if (!sender.hasPermission("grace.status")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }

        if (graceActive) {
            // Same arithmetic as the join message, but it reports any active period regardless of
            // world. A period past its end that the timer has not yet ended shows 0 seconds,
            // because formatTime clamps negatives.
            long remaining = (gracePaused ? gracePausedTime : graceEndTime - System.currentTimeMillis()) / 1000L;
            sender.sendMessage(ChatColor.GOLD + "Grace period is active! Time remaining: " + formatTime(remaining));
        } else {
            sender.sendMessage(ChatColor.GREEN + "No active grace period.");
        }
    }

    private void handleToolsCommand(CommandSender sender) {
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (!player.hasPermission("grace.tools")) {
                player.sendMessage(noPermissionMessage);
                return;
            }
            // Clones are handed out so the reference items stay unchanged.
            player.getInventory().addItem(woodenPickaxe.clone());
            player.getInventory().addItem(woodenShovel.clone());
            player.sendMessage(ChatColor.GREEN + "You have been given the Grace region selection tools.");
        } else {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
        }
    }

    private void handleClaimCommand(CommandSender sender, String regionName) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can claim regions.");
            return;
        }
        Player player = (Player) sender;
        if (!player.hasPermission("grace.claim")) {
            player.sendMessage(noPermissionMessage);
            return;
        }
        UUID uuid = player.getUniqueId();
        Location[] corners = regionSelections.get(uuid);
        // Both corners are required; the region is stored in the world of the first corner.
        if (corners == null || corners[0] == null || corners[1] == null) {
            player.sendMessage(ChatColor.RED + "You must select two corners first using the tools.");
            return;
        }
        // Sorting each axis makes min at most max, e.g. corners (5,70,-3) and (1,64,8) give min
        // (1,64,-3) and max (5,70,8), as the bounds test in getRegionFlagValue needs.
        Location min = getMinimumLocation(corners[0], corners[1]);
        Location max = getMaximumLocation(corners[0], corners[1]);
        // Claiming an existing name overwrites its world, bounds and flags.
        String path = "regions." + regionName;
        graceYml.set(path + ".world", min.getWorld().getName());
        graceYml.set(path + ".min.x", min.getBlockX());
        graceYml.set(path + ".min.y", min.getBlockY());
        graceYml.set(path + ".min.z", min.getBlockZ());
        graceYml.set(path + ".max.x", max.getBlockX());
        graceYml.set(path + ".max.y", max.getBlockY());
        graceYml.set(path + ".max.z", max.getBlockZ());
        // Every flag is written as false. For the negated flags this means not blocked inside the
        // region, overriding a global block; for allow-flight it means flight is denied.
        for (String flag : FLAG_NAMES) {
            graceYml.set(path + ".flags." + flag, false);
        }
        saveGraceYml();
        player.sendMessage(ChatColor.GREEN + "Region '" + regionName + "' claimed successfully with all flags disabled by default.");
        // The selection is consumed, so the next claim needs fresh corners.
        regionSelections.remove(uuid);
    }

    private Location getMinimumLocation(Location loc1, Location loc2) {
        return new Location(loc1.getWorld(), 
            Math.min(loc1.getBlockX(), loc2.getBlockX()),
            Math.min(loc1.getBlockY(), loc2.getBlockY()),
            Math.min(loc1.getBlockZ(), loc2.getBlockZ()));
    }

    private Location getMaximumLocation(Location loc1, Location loc2) {
        return new Location(loc1.getWorld(), 
            Math.max(loc1.getBlockX(), loc2.getBlockX()),
            Math.max(loc1.getBlockY(), loc2.getBlockY()),
            Math.max(loc1.getBlockZ(), loc2.getBlockZ()));
    }

    private void handleFlagCommand(CommandSender sender, String regionName, String flag, String value) {
        if (!sender.hasPermission("grace.flags")) {
            sender.sendMessage(noPermissionMessage);
            return;
        }
        // The flag name is case-insensitive and stored lowercased; the region name must match
        // exactly as claimed.
        if (!FLAG_NAMES.contains(flag.toLowerCase())) {
            sender.sendMessage(ChatColor.RED + "Invalid flag name. Valid flags: " + String.join(", ", FLAG_NAMES));
            return;
        }
        if (!graceYml.contains("regions." + regionName)) {
            sender.sendMessage(ChatColor.RED + "Region '" + regionName + "' does not exist.");
            return;
        }
        boolean boolValue;
        if (value.equalsIgnoreCase("true")) {
            boolValue = true;
        } else if (value.equalsIgnoreCase("false")) {
            boolValue = false;
        } else {
            sender.sendMessage(ChatColor.RED + "Flag value must be true or false.");
            return;
        }
        graceYml.set("regions." + regionName + ".flags." + flag.toLowerCase(), boolValue);
        saveGraceYml();
        sender.sendMessage(ChatColor.GREEN + "Flag '" + flag + "' for region '" + regionName + "' set to " + boolValue + ".");
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "=== Grace Plugin Commands ===");
        // Each line shows only when the sender holds its permission; the help line itself is
        // always listed.
        if (sender.hasPermission("grace.start")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace start - Starts the grace period");
        }
        if (sender.hasPermission("grace.pause")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace pause - Pauses the grace period");
        }
        if (sender.hasPermission("grace.resume")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace resume - Resumes the grace period");
        }
        sender.sendMessage(ChatColor.YELLOW + "/grace help - Shows this help menu");
        if (sender.hasPermission("grace.status")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace status - Shows current grace status");
        }
        if (sender.hasPermission("grace.reload")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace reload - Reloads the config file");
        }
        if (sender.hasPermission("grace.tools")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace tools - Get region selection tools");
        }
        if (sender.hasPermission("grace.claim")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace claim <name> - Claim a safe zone region");
        }
        if (sender.hasPermission("grace.flags")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace <regionName> <flag> <true|false> - Set flags for a region");
            sender.sendMessage(ChatColor.YELLOW + "Flags: " + String.join(", ", FLAG_NAMES));
        }
        if (sender.hasPermission("grace.globalflag")) {
            sender.sendMessage(ChatColor.YELLOW + "/grace flag <flagname> <true|false> - Set a global flag");
        }
        sender.sendMessage(ChatColor.GOLD + "============================");
    }

    private String formatTime(long seconds) {
        // Negative input prints as zero. Example: 125 gives 2 minute(s) and 5 second(s), since 125
        // - 120 = 5.
        if (seconds < 0) seconds = 0;
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long remainingSeconds = seconds - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format("%d minute(s) and %d second(s)", minutes, remainingSeconds);
    }

    private static ItemStack createTool(Material material, String displayName) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Guarded because getItemMeta may return null; when it does, the tool keeps its plain name
        // and isPluginTool will not match it.
        if (meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }
}
