/*
 * Intercepts player commands before they run and cancels those the config manager marks as
 * blocked, unless the player is whitelisted. A cancelled command sends the player the configured
 * deny message. It can also alert every online operator or bspb.admin holder, and log the player's
 * name, UUID and command to the console.
 */
package com.example.commandblocker.listeners;

import com.example.commandblocker.CommandBlocker;
import com.example.commandblocker.managers.ConfigManager;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final CommandBlocker plugin;
    private final ConfigManager configManager;

    public CommandListener(CommandBlocker plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    /**
     * HIGHEST runs after lower-priority listeners, so this sees their changes to the message;
     * ignoreCancelled skips commands another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // The full message as typed, including the leading slash and any arguments; the same
        // string is matched and shown in notifications.
        String command = event.getMessage();

        // 如果命令不在屏蔽列表中，直接返回
        if (!configManager.isCommandBlocked(command)) {
            return;
        }

        // 检查白名单 - 如果在白名单中，允许执行命令
        if (configManager.isWhitelisted(player)) {
            return;
        }

        // 命令被屏蔽且玩家不在白名单中，取消命令并通知OP
        event.setCancelled(true);

        // 给执行命令的玩家发送消息
        player.sendMessage(configManager.getDenyMessage());

        // 通知OP
        if (configManager.shouldNotifyOP()) {
            Component notification = configManager.getOpNotification(player.getName(), command);

            // 遍历所有在线玩家，检查是否是OP或管理员
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                // Either condition qualifies, and a player who meets both still gets only one
                // message.
                if (onlinePlayer.isOp() || onlinePlayer.hasPermission("bspb.admin")) {
                    onlinePlayer.sendMessage(notification);
                }
            }
        }

        // 控制台日志
        if (configManager.shouldLogToConsole()) {
            plugin.getLogger().info(String.format(
                "[BS-PB] 玩家 %s (%s) 试图执行屏蔽命令: %s",
                player.getName(),
                player.getUniqueId(),
                command
            ));
        }
    }
}
