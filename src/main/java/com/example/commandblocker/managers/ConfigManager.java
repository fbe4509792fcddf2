/*
 * Reads config.yml from the plugin data folder and caches its settings: the deny message, the op
 * notification template, two flags and the blocked-command patterns. If the file is missing, it is
 * created first. If the pattern list is empty, defaults are written in. The constructor and reload
 * both go through loadConfig, so every getter sees the most recent load. isCommandBlocked checks
 * the first word of a command against the cached patterns. addBlockedCommand and
 * removeBlockedCommand change the cache and then write the whole list back to disk.
 */
package com.example.commandblocker.managers;

import com.example.commandblocker.CommandBlocker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class ConfigManager {

    private final CommandBlocker plugin;
    private FileConfiguration config;
    private File configFile;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // 缓存设置
    private List<String> blockedCommands = new ArrayList<>();
    private Component denyMessage;
    private boolean notifyOP = true;
    private Component opNotification;
    private boolean logToConsole = true;

    public ConfigManager(CommandBlocker plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * 加载配置文件
     */
    public void loadConfig() {
        // 创建配置文件
        configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            // Passing false means an existing file is never overwritten; the bundled copy is
            // written only when none exists.
            plugin.saveResource("config.yml", false);
            plugin.getLogger().info("已创建默认配置文件");
        }

        config = YamlConfiguration.loadConfiguration(configFile);

        // 加载设置
        String denyMessageText = config.getString("deny-message", "<red>你没有权限执行此命令！");
        denyMessage = miniMessage.deserialize(denyMessageText);
        
        notifyOP = config.getBoolean("notify-op", true);
        
        String opNotificationText = config.getString("op-notification", 
                "<yellow>[BS-PB] <gray>玩家 <white>%player% <gray>试图执行: <white>%command%");
        opNotification = miniMessage.deserialize(opNotificationText);
        
        logToConsole = config.getBoolean("log-to-console", true);

        // 加载屏蔽命令列表
        blockedCommands.clear();
        List<String> commands = config.getStringList("blocked-commands");
        // getStringList gives an empty list when the key is absent, so both a missing key and an
        // empty list restore these defaults and save them to disk.
        if (commands.isEmpty()) {
            // 默认配置
            commands = Arrays.asList(
                "^pl(ugins?)?$",
                "^ver(sion)?$",
                "^about$",
                "^help$",
                "^bukkit:?pl(ugins?)?$",
                "^bukkit:?ver(sion)?$",
                "^minecraft:?pl(ugins?)?$",
                "^minecraft:?ver(sion)?$"
            );
            config.set("blocked-commands", commands);
            saveConfig();
        }
        // The list was cleared just above, so a reload replaces the old patterns instead of adding
        // duplicates.
        blockedCommands.addAll(commands);
        
        plugin.getLogger().info("已加载 " + blockedCommands.size() + " 个屏蔽命令");
    }

    /**
     * 检查命令是否被屏蔽
     */
    public boolean isCommandBlocked(String command) {
        if (command == null || command.isEmpty()) return false;

        // 移除斜杠
        String cmd = command.trim();
        if (cmd.startsWith("/")) {
            cmd = cmd.substring(1);
        }

        // 提取主命令名（第一个空格之前的部分）
        String[] parts = cmd.split("\\s+");
        if (parts.length == 0) return false;
        // Only the first word is checked, lowercased. For example, "/Bukkit:PL foo" becomes
        // "bukkit:pl", which matches "^bukkit:?pl(ugins?)?$".
        String mainCommand = parts[0].toLowerCase();

        // 检查是否匹配任何屏蔽模式
        for (String pattern : blockedCommands) {
            try {
                // Pattern.matches needs the whole string to match and compiles the pattern on
                // every call.
                if (Pattern.matches(pattern, mainCommand)) {
                    return true;
                }
            } catch (Exception e) {
                // 如果正则表达式无效，则作为普通字符串比较
                if (mainCommand.equals(pattern.toLowerCase())) {
                    // Reached only when the pattern throws, for example on invalid regex syntax;
                    // the pattern is then compared as literal text, ignoring case.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 检查玩家是否在白名单中
     */
    public boolean isWhitelisted(Player player) {
        if (player == null) return false;
        // Operators are exempt even without the bspb.bypass permission.
        return player.hasPermission("bspb.bypass") || player.isOp();
    }

    /**
     * 添加屏蔽命令
     */
    public void addBlockedCommand(String pattern) {
        // Duplicates are detected by exact string equality, so "^pl$" and "^PL$" are stored
        // separately.
        if (!blockedCommands.contains(pattern)) {
            blockedCommands.add(pattern);
            // The whole cached list is written back and saved to disk on every change.
            config.set("blocked-commands", blockedCommands);
            saveConfig();
        }
    }

    /**
     * 移除屏蔽命令
     */
    public void removeBlockedCommand(String pattern) {
        // The file is saved even when the pattern was not in the list.
        blockedCommands.remove(pattern);
        config.set("blocked-commands", blockedCommands);
        saveConfig();
    }

    /**
     * 保存配置文件
     */
    private void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存配置文件: " + e.getMessage());
        }
    }

    /**
     * 保存数据
     */
    public void saveData() {
        // 暂时无需额外保存数据
    }

    /**
     * 获取所有屏蔽命令
     */
    public List<String> getBlockedCommands() {
        // Returns a copy, so callers cannot change the cached list.
        return new ArrayList<>(blockedCommands);
    }

    /**
     * 获取拒绝执行消息
     */
    public Component getDenyMessage() {
        return denyMessage;
    }

    /**
     * 是否通知管理员
     */
    public boolean shouldNotifyOP() {
        return notifyOP;
    }

    /**
     * 获取管理员通知消息
     */
    public Component getOpNotification(String playerName, String command) {
        // The template is turned back into MiniMessage text so the placeholders can be replaced as
        // plain strings. The player name and command are escaped so that any tags in them show as
        // literal text instead of being parsed.
        String text = miniMessage.serialize(opNotification);
        // 转义玩家输入，防止注入 MiniMessage 标签
        text = text.replace("%player%", miniMessage.escapeTags(playerName))
                   .replace("%command%", miniMessage.escapeTags(command));
        return miniMessage.deserialize(text);
    }

    /**
     * 是否记录到控制台
     */
    public boolean shouldLogToConsole() {
        return logToConsole;
    }

    /**
     * 重载配置
     */
    public void reload() {
        // This has the same effect as the first load, including creating the file and restoring
        // the default patterns if needed.
        loadConfig();
    }
}
