package com.example.commandblocker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.commandblocker.managers.ConfigManager;
import com.example.standin.StandinServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/**
 * Each job of the plug-in, enabled from its plugin.yml on the stand-in server, with Alex (no permissions),
 * Olga (op), Mads (bspb.admin) and Vera (bspb.bypass) online.
 */
class CommandBlockerTest {

    /**
     * JUnit makes a new folder for each test, so config files written by one test never reach
     * another.
     */
    @TempDir
    File dir;
    private File configFile;
    /**
     * Every message from the console, the players and the plug-in's logger lands here, in the
     * order it is printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandinServer server;
    private CommandBlocker plugin;

    /**
     * A null config leaves the plug-in to write its own default. Otherwise the file is written
     * before enable, so the plug-in reads it instead of copying its default over it.
     */
    private void start(String config) throws Exception {
        configFile = new File(dir, "plugins/CommandBlocker/config.yml");
        if (config != null) {
            configFile.getParentFile().mkdirs();
            Files.writeString(configFile.toPath(), config);
        }
        // The constructor also installs this server as Bukkit's static server, so Bukkit calls in
        // the tests reach it.
        server = new StandinServer(dir, new PrintStream(out, true, UTF_8));
        plugin = (CommandBlocker) server.load(getClass().getResource("/plugin.yml"), getClass().getClassLoader());
        server.enable(plugin);
        // Each entry becomes a join line: a word op makes the player an operator, and any other
        // word after the name is a permission the player holds.
        for (String player : new String[] {"Alex", "Olga op", "Mads bspb.admin", "Vera bspb.bypass"}) {
            server.run("join " + player);
        }
    }

    /**
     * server.run waits for the line to finish on the main thread, so all synchronous output is in
     * the buffer when it is read.
     */
    private String run(String line) {
        out.reset();
        server.run(line);
        return out.toString(UTF_8);
    }

    /**
     * The server is null when start was never reached or the test already stopped it.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void enableWritesConfigAndPrintsBannerThenDisableSaysSo() throws Exception {
        start(null);
        // The count line may be printed after enable returns, so this polls every 50 ms for at
        // most 3 seconds before checking the log.
        long until = System.currentTimeMillis() + 3000;
        while (!out.toString(UTF_8).contains("已加载屏蔽命令: 8 个") && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        String log = out.toString(UTF_8);
        assertTrue(log.contains("版本: 1.0.0\n"));
        assertTrue(log.contains("命令已成功注册：/bsblock\n"));
        assertTrue(log.contains("BSblock 插件已成功启用！\n"));
        assertTrue(log.contains("已加载屏蔽命令: 8 个\n"));
        // No config was given, so this key shows that the plug-in's default file was copied to
        // disk.
        assertTrue(Files.readString(configFile.toPath()).contains("op-notification:"));
        // Reads plugin.yml itself, to check that it declares exactly these two permissions.
        Map<String, Map<String, ?>> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        assertEquals(Set.of("bspb.admin", "bspb.bypass"), description.get("permissions").keySet());

        // Stopped by hand so the disable output can be checked; setting the field to null keeps
        // AfterEach from stopping it twice.
        server.stop();
        server = null;
        assertTrue(out.toString(UTF_8).endsWith("BSblock 插件已禁用!\n==========================================\n"));
    }

    @Test
    void blockedCommandIsCancelledAndReported() throws Exception {
        start(null);
        // Players are kept in join order, so this is the first player joined, the one with no
        // permissions, whose UUID the console log prints.
        String uuid = Bukkit.getOnlinePlayers().iterator().next().getUniqueId().toString();
        // One blocked attempt yields, in this order, the denial to the sender, a notice to the op
        // and to the bspb.admin holder (none to the bypass holder), then one console log line.
        assertEquals("[to Alex] 你没有权限执行此命令！\n"
                + "[to Olga] [BS-PB] 玩家 Alex 试图执行: /pl <b>now\n"
                + "[to Mads] [BS-PB] 玩家 Alex 试图执行: /pl <b>now\n"
                + "[INFO] [CommandBlocker] [BS-PB] 玩家 Alex (" + uuid + ") 试图执行屏蔽命令: /pl <b>now\n",
                run("chat Alex /pl <b>now"));
        // The bypass holder and the op (an op has every permission on this server) are not
        // cancelled. The server knows no such commands, so Unknown command shows the line got
        // through to dispatch.
        assertEquals("[to Vera] Unknown command: plugins\n", run("chat Vera /plugins"));
        assertEquals("[to Olga] Unknown command: ver\n", run("chat Olga /ver"));
        // spawn is not among the default patterns, so it passes too.
        assertEquals("[to Alex] Unknown command: spawn\n", run("chat Alex /spawn"));
    }

    @Test
    void addRemoveAndListAreSavedToConfig() throws Exception {
        start(null);
        // The console holds every permission, and its replies carry no [to ...] prefix.
        assertEquals("已添加屏蔽命令: ^seed$\n", run("bsblock add ^seed$"));
        assertEquals("[to Mads] 已移除屏蔽命令: ^help$\n", run("chat Mads /bspb remove ^help$"));
        String config = Files.readString(configFile.toPath());
        // Both the add and the remove are already saved to disk when the reply arrives.
        assertTrue(config.contains("- ^seed$") && !config.contains("^help$"));
        // A newly added pattern takes effect for the next command without a reload.
        assertTrue(run("chat Alex /seed").startsWith("[to Alex] 你没有权限执行此命令！\n"));

        // The count is 8 again: 8 defaults, minus ^help$, plus ^seed$. Entries are numbered from
        // 1, with the added pattern last.
        String list = run("chat Mads /bspb list");
        assertTrue(list.startsWith("[to Mads] === 屏蔽命令列表 (8) ===\n[to Mads] 1. ^pl(ugins?)?$\n"));
        assertTrue(list.endsWith("[to Mads] 8. ^seed$\n"));
        assertEquals("[to Mads] 用法: /bspb add <命令正则表达式>\n[to Mads] 示例: /bspb add ^pl(ugins?)?$\n",
                run("chat Mads /bspb add"));
        assertEquals("[to Mads] 用法: /bspb remove <命令正则表达式>\n", run("chat Mads /bspb remove"));
    }

    @Test
    void reloadReadsConfigEditedByHand() throws Exception {
        start(null);
        // A hand-written file with one pattern and its own deny message replaces the defaults on
        // disk.
        Files.writeString(configFile.toPath(), "deny-message: <red>No\nblocked-commands:\n  - ^spawn$\n");
        assertTrue(run("chat Mads /bspb reload").endsWith("已加载 1 个屏蔽命令\n[to Mads] 配置已重载!\n"));
        // The <red> prefix does not appear in the text the player gets; only the words of the
        // message do.
        assertTrue(run("chat Alex /spawn").startsWith("[to Alex] No\n"));
        // After the reload the list holds only ^spawn$, so /pl passes.
        assertEquals("[to Alex] Unknown command: pl\n", run("chat Alex /pl"));
    }

    @Test
    void helpForNoUnknownOrHelpSubcommandAndRefusalWithoutAdmin() throws Exception {
        start(null);
        // No argument, help and an unknown subcommand all give the same help text.
        String help = run("chat Mads /bspb");
        assertTrue(help.startsWith("[to Mads] === BSbspb 插件帮助 ===\n[to Mads] /bspb reload - 重载配置\n"));
        assertEquals(help, run("chat Mads /bspb help"));
        assertEquals(help, run("chat Mads /bspb what"));
        assertEquals("[to Alex] 你没有权限使用此命令!\n", run("chat Alex /bspb list"));
    }

    @Test
    void tabCompletesSubcommandsAndStoredPatternsForAdminsOnly() throws Exception {
        start(null);
        assertEquals("[reload, remove]\n", run("tab Mads bspb re"));
        // After remove, the second argument is completed with every stored pattern, not narrowed
        // by the typed x. The server prints the list with println, which gives the same text as
        // its toString.
        assertEquals(plugin.getConfigManager().getBlockedCommands() + "\n", run("tab Mads bspb remove x"));
        // Without admin rights the completion list is empty, not an error.
        assertEquals("[]\n", run("tab Alex bspb re"));
    }

    @Test
    void emptyListGetsDefaultsWrittenBackAndNotifyAndLogCanBeOff() throws Exception {
        // An empty pattern list, with op notices and console logging turned off.
        start("notify-op: false\nlog-to-console: false\nblocked-commands: []\n");
        // The empty list was replaced by the 8 defaults, and these were written back to the file.
        assertEquals(8, YamlConfiguration.loadConfiguration(configFile).getStringList("blocked-commands").size());
        // With both switches off, the sender's denial is the only output.
        assertEquals("[to Alex] 你没有权限执行此命令！\n", run("chat Alex /pl"));
    }

    @Test
    void otherPluginsGetTheEnabledManager() throws Exception {
        start(null);
        // The static accessor gives the very same manager object as the enabled plug-in.
        assertSame(plugin.getConfigManager(), CommandBlocker.getInstance().getConfigManager());
        assertTrue(CommandBlocker.getInstance().getConfigManager().isCommandBlocked("/version"));
    }

    @Test
    void patternsMatchTheLowercasedCommandNameOnly() throws Exception {
        start(null);
        ConfigManager manager = plugin.getConfigManager();
        // Matching uses only the first word, lowercased and without the slash: /PLUGINS all is
        // checked as plugins, which ^pl(ugins?)?$ accepts.
        assertTrue(manager.isCommandBlocked("/PLUGINS all"));
        assertTrue(manager.isCommandBlocked("about"));
        // The patterns are anchored, so plx matches none of them.
        assertFalse(manager.isCommandBlocked("/plx"));
        // [x is not a valid regular expression, yet it can be added, and it then blocks a command
        // typed exactly as it, in any case.
        manager.addBlockedCommand("[x");
        assertTrue(manager.isCommandBlocked("/[X"));
    }
}
