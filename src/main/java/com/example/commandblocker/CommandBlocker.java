/*
 * Plugin entry point that turns command blocking on and off with the server. On enable it saves
 * the default config and builds the shared ConfigManager. It then registers the command listener
 * and the /bsblock executor, which both read that manager in their constructors, so the manager
 * must exist first. It prints a startup banner to the console, adds the blocked-command count one
 * second later, and starts a repeating asynchronous save. On disable it saves once more and prints
 * a closing banner.
 */
package com.example.commandblocker;

import com.example.commandblocker.commands.CommandBlockerCommand;
import com.example.commandblocker.listeners.CommandListener;
import com.example.commandblocker.managers.ConfigManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandBlocker extends JavaPlugin {

    /**
     * Set at the start of onEnable, so getInstance returns null until the server enables the
     * plugin.
     */
    private static CommandBlocker instance;
    /**
     * Null until onEnable builds it; the null checks in the delayed banner task, the autosave task
     * and onDisable cover runs where it was never built.
     */
    private ConfigManager configManager;

    @Override
    public void onEnable() {
        instance = this;

        // 保存默认配置文件
        saveDefaultConfig();

        // 初始化配置管理器
        configManager = new ConfigManager(this);

        // 注册事件监听器
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);

        // 注册命令
        registerCommands();

        // 打印作者信息
        printAuthorInfo();

        // 启动定期保存任务（每5分钟保存一次）
        startAutoSaveTask();

        getLogger().info("BSblock 插件已成功启用！");
    }

    /**
     * 注册插件命令
     */
    private void registerCommands() {
        try {
            // getCommand returns null when plugin.yml does not declare this name, and that case is
            // handled by disabling the plugin.
            PluginCommand bsblockCommand = getCommand("bsblock");
            if (bsblockCommand == null) {
                getLogger().severe("无法获取命令 'bsblock'，请检查 plugin.yml 文件！");
                getLogger().severe("插件将禁用，无法注册命令。");
                Bukkit.getPluginManager().disablePlugin(this);
                return;
            }

            // One object serves as both executor and tab completer; it reads the config manager in
            // its constructor, so this has to run after configManager is assigned.
            CommandBlockerCommand commandExecutor = new CommandBlockerCommand(this);
            bsblockCommand.setExecutor(commandExecutor);
            bsblockCommand.setTabCompleter(commandExecutor);

            // 设置命令描述和用法
            bsblockCommand.setDescription("BSblock 插件管理命令");
            bsblockCommand.setUsage("/bsblock [reload|add|remove|list]");

            getLogger().info("命令已成功注册：/bsblock");
        } catch (Exception e) {
            // Any runtime failure during registration is only logged, and the plugin stays enabled
            // without the command.
            getLogger().severe("注册命令时发生错误：" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 打印作者信息
     */
    private void printAuthorInfo() {
        Bukkit.getConsoleSender().sendMessage(Component.text("==========================================", NamedTextColor.GOLD));
        Bukkit.getConsoleSender().sendMessage(Component.text("BSblock 插件已成功加载!", NamedTextColor.GREEN));
        Bukkit.getConsoleSender().sendMessage(Component.text("版本: ", NamedTextColor.GREEN)
                .append(Component.text(getDescription().getVersion(), NamedTextColor.WHITE)));
        Bukkit.getConsoleSender().sendMessage(Component.text("作者: ", NamedTextColor.GREEN)
                .append(Component.text("示例作者", NamedTextColor.WHITE)));
        Bukkit.getConsoleSender().sendMessage(Component.text("闲鱼: ", NamedTextColor.GREEN)
                .append(Component.text("搜索「示例作者」", NamedTextColor.WHITE)));
        Bukkit.getConsoleSender().sendMessage(Component.text("网址: ", NamedTextColor.GREEN)
                .append(Component.text("https://profile.example/members/author/", NamedTextColor.WHITE)));
        Bukkit.getConsoleSender().sendMessage(Component.text("支持版本: ", NamedTextColor.GREEN)
                .append(Component.text("1.20.1 - 1.21.11", NamedTextColor.WHITE)));

        // 延迟显示已加载的屏蔽命令数量
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // Checked again inside the task because it runs 20 ticks (one second at 20 ticks per
            // second) later; without a manager, only the closing rule line is printed.
            if (configManager != null) {
                Bukkit.getConsoleSender().sendMessage(Component.text("已加载屏蔽命令: ", NamedTextColor.GREEN)
                        .append(Component.text(configManager.getBlockedCommands().size() + " 个", NamedTextColor.WHITE)));
            }
            Bukkit.getConsoleSender().sendMessage(Component.text("==========================================", NamedTextColor.GOLD));
        }, 20L); // 延迟1秒
    }

    @Override
    public void onDisable() {
        // 保存数据
        if (configManager != null) {
            // A final save writes any changes made since the last five-minute autosave before
            // shutdown.
            configManager.saveData();
        }

        Bukkit.getConsoleSender().sendMessage(Component.text("==========================================", NamedTextColor.RED));
        Bukkit.getConsoleSender().sendMessage(Component.text("BSblock 插件已禁用!", NamedTextColor.RED));
        Bukkit.getConsoleSender().sendMessage(Component.text("==========================================", NamedTextColor.RED));
    }

    /**
     * Static access for code that holds no plugin reference; returns null before onEnable has run.
     */
    public static CommandBlocker getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * 启动定期保存任务
     */
    private void startAutoSaveTask() {
        // Runs off the main thread every 6000 ticks: 6000 / 20 ticks per second = 300 s = 5
        // minutes, and the first run waits the same delay.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (configManager != null) {
                    configManager.saveData();
                }
            }
        }.runTaskTimerAsynchronously(this, 6000L, 6000L); // 每5分钟执行一次（20 ticks = 1秒，6000 ticks = 5分钟）
    }
}
