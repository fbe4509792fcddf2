/*
 * Handles the admin command and its tab completion. Both paths first require the bspb.admin
 * permission; without it, the command replies with a refusal and completion offers nothing. The
 * lowercased first argument picks reload, add, remove, list or help, and any unknown word falls
 * back to help. Add and remove pass the second argument unchanged to the shared ConfigManager and
 * ignore any arguments after it.
 */
package com.example.commandblocker.commands;

import com.example.commandblocker.CommandBlocker;
import com.example.commandblocker.managers.ConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class CommandBlockerCommand implements CommandExecutor, TabCompleter {
    
    private final CommandBlocker plugin;
    /**
     * Read once in the constructor, so plugin.getConfigManager() must already be non-null when
     * this object is built, or every subcommand would hit a null manager.
     */
    private final ConfigManager configManager;
    
    public CommandBlockerCommand(CommandBlocker plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Sends a refusal message and returns true, so Bukkit shows no usage text.
        if (!sender.hasPermission("bspb.admin")) {
            sender.sendMessage(Component.text("你没有权限使用此命令!", NamedTextColor.RED));
            return true;
        }
        
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercased so that RELOAD and reload both match; only the subcommand is changed, and the
        // pattern in args[1] keeps its case.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload":
                configManager.reload();
                sender.sendMessage(Component.text("配置已重载!", NamedTextColor.GREEN));
                break;
                
            case "add":
                if (args.length > 1) {
                    // Only args[1] is used; the server splits arguments on spaces, so any words
                    // after the first are dropped from the pattern.
                    configManager.addBlockedCommand(args[1]);
                    sender.sendMessage(Component.text("已添加屏蔽命令: " + args[1], NamedTextColor.GREEN));
                } else {
                    sender.sendMessage(Component.text("用法: /bspb add <命令正则表达式>", NamedTextColor.RED));
                    sender.sendMessage(Component.text("示例: /bspb add ^pl(ugins?)?$", NamedTextColor.GRAY));
                }
                break;
                
            case "remove":
                if (args.length > 1) {
                    // The confirmation is sent without checking whether the pattern was actually
                    // stored.
                    configManager.removeBlockedCommand(args[1]);
                    sender.sendMessage(Component.text("已移除屏蔽命令: " + args[1], NamedTextColor.GREEN));
                } else {
                    sender.sendMessage(Component.text("用法: /bspb remove <命令正则表达式>", NamedTextColor.RED));
                }
                break;
                
            case "list":
                // Numbered from 1 for display, so index 0 prints as "1. "; an empty list prints
                // only the header with a count of 0.
                List<String> commands = configManager.getBlockedCommands();
                sender.sendMessage(Component.text("=== 屏蔽命令列表 (" + commands.size() + ") ===", NamedTextColor.GOLD));
                for (int i = 0; i < commands.size(); i++) {
                    sender.sendMessage(Component.text((i + 1) + ". ", NamedTextColor.YELLOW)
                            .append(Component.text(commands.get(i), NamedTextColor.WHITE)));
                }
                break;
                
            case "help":
            // "help" and any unrecognised subcommand share the help text.
            default:
                sendHelp(sender);
                break;
        }
        
        // Returning true on every path stops Bukkit from printing the command's usage string.
        return true;
    }
    
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("=== BSbspb 插件帮助 ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/bspb reload ", NamedTextColor.YELLOW)
                .append(Component.text("- 重载配置", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/bspb add <命令> ", NamedTextColor.YELLOW)
                .append(Component.text("- 添加屏蔽命令", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/bspb remove <命令> ", NamedTextColor.YELLOW)
                .append(Component.text("- 移除屏蔽命令", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/bspb list ", NamedTextColor.YELLOW)
                .append(Component.text("- 列出所有屏蔽命令", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("==========================", NamedTextColor.GOLD));
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Returned empty rather than null for senders without permission, so they get no
        // suggestions instead of Bukkit's default player-name list.
        List<String> completions = new ArrayList<>();
        
        if (!sender.hasPermission("bspb.admin")) {
            return completions;
        }
        
        if (args.length == 1) {
            List<String> subCommands = Arrays.asList("reload", "add", "remove", "list", "help");
            for (String sub : subCommands) {
                // Prefix match on the lowercased partial word: typing "re" yields reload and
                // remove, and an empty first word yields all five.
                if (sub.startsWith(args[0].toLowerCase())) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            // For remove, every stored pattern is offered without filtering by what has been typed
            // so far.
            completions.addAll(configManager.getBlockedCommands());
        }
        
        return completions;
    }
}
