/*
 * Runs the plug-in end to end: each test launches StandInProxy as a second JVM whose working
 * folder is the test's temporary folder, feeds it lines on standard input and checks what it
 * prints and the YAML files it leaves under plugins/CmdBlock. start must come first, because it
 * copies the jar, optionally seeds config.yml and opens the pipes that type, await and stop use. A
 * background thread appends every printed line to one shared buffer, which await polls and stop
 * returns. installMute has to run before start, since the proxy looks for plug-in jars only at
 * launch. File checks made after stop see the state the plug-in saved while it was being disabled.
 */
package me.velrador.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.yaml.snakeyaml.Yaml;

/**
 * Each test starts the stand-in proxy from stubs/ with the built plug-in jar in a fresh plugins
 * folder and the servers lobby and survival, types lines into it as players and the console would,
 * and reads what comes back and what the plug-in's files hold.
 */
class CmdBlockIT {

    /**
     * A fresh folder per test, so the copy in start never meets an existing jar and the relative
     * plugins path of the proxy resolves inside it.
     */
    @TempDir
    Path dir;

    private Process proxy;
    private BufferedWriter input;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer output = new StringBuffer();
    private Thread reader;

    /**
     * data(".") names the plug-in's data folder itself, which start creates.
     */
    private Path data(String file) {
        return dir.resolve("plugins/CmdBlock/" + file);
    }

    private void start(String config) throws Exception {
        // The data folder exists before the proxy runs, so a config.yml written here is already
        // present when the plug-in enables; startSeedsTheDataFolderAndRegistersTheCommands shows
        // the plug-in adding a missing perServer key to such a file.
        Files.createDirectories(data("."));
        Files.copy(Paths.get(System.getProperty("plugin.jar")), dir.resolve("plugins/cmdblock.jar"));
        if(config != null){
            write("config.yml", config);
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error goes to proxy.log, so log lines never mix with the printed lines the
        // tests compare and never fill an unread pipe.
        proxy = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "standin.StandInProxy", "lobby", "survival")
                .directory(dir.toFile()).redirectError(dir.resolve("proxy.log").toFile()).start();
        input = new BufferedWriter(new OutputStreamWriter(proxy.getOutputStream(), StandardCharsets.UTF_8));
        // Draining standard output all the time keeps the child from blocking on a full pipe; a
        // read failure is appended too, so it shows up in the failure message.
        reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8))) {
                for(String line = out.readLine(); line != null; line = out.readLine()){
                    output.append(line).append('\n');
                }
            } catch (Exception e) {
                output.append(e).append('\n');
            }
        });
        reader.start();
    }

    /** Adds another plug-in that cancels every chat line of the player "muted", before this plug-in's listener. */
    private void installMute() throws Exception {
        // The source sits in a folder named after its package, and javac without -d writes
        // Mute.class beside it, which is where the jar step reads it from.
        Path source = Files.createDirectories(dir.resolve("mute/mute")).resolve("Mute.java");
        Files.write(source, ("package mute;\n"
                + "public class Mute extends net.md_5.bungee.api.plugin.Plugin implements net.md_5.bungee.api.plugin.Listener {\n"
                + "    public void onEnable() { getProxy().getPluginManager().registerListener(this, this); }\n"
                + "    @net.md_5.bungee.event.EventHandler\n"
                + "    public void chat(net.md_5.bungee.api.event.ChatEvent event) {\n"
                + "        event.setCancelled(event.getSender().toString().equals(\"muted\"));\n"
                + "    }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // The compiler returns 0 on success; the null streams make it use the standard ones.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.toString()));
        Files.createDirectories(dir.resolve("plugins"));
        // The proxy's PluginManager finds the plug-in through plugin.yml, whose main entry must
        // match the compiled class.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/mute.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write("name: Mute\nmain: mute.Mute\n".getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("mute/Mute.class"));
            jar.write(Files.readAllBytes(source.resolveSibling("Mute.class")));
        }
    }

    /**
     * All lines are sent and flushed at once without waiting for replies; the proxy still handles
     * them one by one, in order.
     */
    private void type(String... lines) throws Exception {
        for(String line : lines){
            input.write(line + "\n");
        }
        input.flush();
    }

    /** Waits until the proxy has printed the text, so that files can be edited between lines. */
    private void await(String text) throws Exception {
        // Polls every 100 ms for at most 300 rounds, about 30 seconds, and then fails with
        // everything printed so far.
        for(int i = 0; i < 300 && !output.toString().contains(text); i++){
            Thread.sleep(100);
        }
        assertTrue(output.toString().contains(text), "no \"" + text + "\" in:\n" + output);
    }

    /** Waits until the plug-in, which saves after it replies, has written the command into the file. */
    private void awaitSaved(String file, String cmd) throws Exception {
        // Looks for the YAML block-list item "- <cmd>"; unlike await, it just stops waiting after
        // about 30 seconds and never fails.
        for(int i = 0; i < 300 && !(Files.exists(data(file)) && read(file).contains("- " + cmd + "\n")); i++){
            Thread.sleep(100);
        }
    }

    /** Ends the input, so the proxy disables the plug-in and exits, and returns all it printed. */
    private String stop() throws Exception {
        // End of input ends the proxy's read loop, which then disables each plug-in, and that is
        // when the plug-in saves its lists.
        input.close();
        assertTrue(proxy.waitFor(30, TimeUnit.SECONDS), "the proxy did not exit");
        // Joining the reader makes sure every line is in the buffer before it is returned.
        reader.join();
        return output.toString();
    }

    private void write(String file, String text) throws Exception {
        Files.write(data(file), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String file) throws Exception {
        return new String(Files.readAllBytes(data(file)), StandardCharsets.UTF_8);
    }

    private Map<?, ?> yaml(String file) throws Exception {
        try (Reader in = Files.newBufferedReader(data(file))) {
            // The files are expected to hold a YAML mapping at the top level; anything else fails
            // here with a ClassCastException.
            return (Map<?, ?>) new Yaml().load(in);
        }
    }

    private Object commands(String file) throws Exception {
        return yaml(file).get("Commands");
    }

    private static void assertHas(String out, String... texts) {
        for(String text : texts){
            assertTrue(out.contains(text), "no \"" + text + "\" in:\n" + out);
        }
    }

    @Test
    void startSeedsTheDataFolderAndRegistersTheCommands() throws Exception {
        // This config.yml has no perServer key, and the check below expects the plug-in to have
        // added perServer: false.
        start("# perServer is missing\n");
        type("console blist");
        // Waiting for the console's reply shows the plug-in is enabled and has written its files
        // before they are read.
        await("[to CONSOLE] Blocked commands:");
        assertEquals(false, yaml("config.yml").get("perServer"));
        // The seeded commands.yml must equal the server.yml resource inside the plug-in jar.
        try (JarFile jar = new JarFile(System.getProperty("plugin.jar"));
             Reader seed = new InputStreamReader(jar.getInputStream(jar.getEntry("server.yml")), StandardCharsets.UTF_8)) {
            assertEquals(new Yaml().load(seed), yaml("commands.yml"));
        }
        assertEquals(Collections.emptyList(), commands("commands.yml"));
        stop();
    }

    @Test
    void blockStoresTheCommand() throws Exception {
        start(null);
        type("grant player1 cmd.block", "player1@lobby /block spawn");
        assertHas(stop(), "[to player1] The command /spawn is now blocked.");
        assertEquals(Arrays.asList("/spawn"), commands("commands.yml"));
    }

    @Test
    void blockRefusesBadArgumentsDuplicatesAndOthers() throws Exception {
        start(null);
        // Trace: no argument and two arguments give the usage line, the alias /bcmd blocks spawn,
        // /blockcmd /spawn counts as the same command and is refused as a duplicate, and player2
        // lacks cmd.block. The console line gets no reply at all and kit is not stored, because
        // the whole output is compared with assertEquals.
        type("grant player1 cmd.block",
                "player1@lobby /block",
                "player1@lobby /block spawn survival",
                "player1@lobby /bcmd spawn",
                "player1@lobby /blockcmd /spawn",
                "player2@lobby /block kit",
                "console block kit");
        String out = stop();
        assertEquals("[to player1] Use: /block <command>\n"
                + "[to player1] Use: /block <command>\n"
                + "[to player1] The command /spawn is now blocked.\n"
                + "[to player1] The command /spawn is already blocked.\n"
                + "[to player2] You do not have permission to execute this command!\n", out);
        assertEquals(Arrays.asList("/spawn"), commands("commands.yml"));
    }

    @Test
    void unblockRemovesTheCommand() throws Exception {
        start(null);
        // Trace: the first unblock removes spawn, the alias /ucmd then finds it gone, and both no
        // argument and a second argument give the usage line.
        type("grant player1 cmd.block", "grant player1 cmd.unblock",
                "player1@lobby /block spawn",
                "player1@lobby /unblock spawn",
                "player1@lobby /ucmd spawn",
                "player1@lobby /unblock",
                "player1@lobby /unblock spawn lobby");
        assertHas(stop(), "[to player1] The command /spawn is no longer blocked.\n"
                + "[to player1] The command /spawn is not blocked.\n"
                + "[to player1] Use: /unblock <command>\n"
                + "[to player1] Use: /unblock <command>\n");
        assertEquals(Collections.emptyList(), commands("commands.yml"));
    }

    @Test
    void blockedChatCommandIsCancelled() throws Exception {
        // Mute is loaded first, so the line from muted reaches this plug-in already cancelled and
        // prints only "[cancelled] hello", with no reply from CmdBlock.
        installMute();
        start(null);
        // The non-command "hello" from player2 has to pass to lobby untouched.
        type("grant player1 cmd.block", "player1@lobby /block spawn", "player2@lobby /spawn home", "player2@lobby hello", "muted@lobby hello");
        assertHas(stop(), "[to player2] The command /spawn is blocked.\n[cancelled] /spawn home\n[to lobby] player2: hello\n[cancelled] hello\n");
    }

    @Test
    void chatMatchesTheFirstWordIgnoringCaseAndSparesBypassHolders() throws Exception {
        start(null);
        // Trace: /SPAWN on survival is blocked because matching ignores case and the list is
        // global, /spawnpoint differs in its first word, "spawn" without a slash is not a command,
        // and player3 holds cmd.bypass.
        type("grant player1 cmd.block", "grant player3 cmd.bypass",
                "player1@lobby /block spawn",
                "player2@survival /SPAWN",
                "player2@lobby /spawnpoint",
                "player2@lobby spawn",
                "player3@lobby /spawn");
        String out = stop();
        assertHas(out, "[to player2] The command /SPAWN is blocked.\n[cancelled] /SPAWN\n",
                "[to lobby] player2: /spawnpoint\n[to lobby] player2: spawn\n[to lobby] player3: /spawn\n");
    }

    @Test
    void listShowsTheBlockedCommands() throws Exception {
        start(null);
        type("grant player1 cmd.block", "player1@lobby /block spawn", "player1@lobby /block kit", "console blist");
        assertHas(stop(), "[to CONSOLE] Blocked commands: /spawn, /kit\n");
    }

    @Test
    void listIsVerticalWhenSetAndNeedsItsPermission() throws Exception {
        start(null);
        type("grant player1 cmd.block", "player1@lobby /block spawn", "player1@lobby /block kit");
        // The edit must follow the plug-in's own save, or that save could overwrite it.
        awaitSaved("commands.yml", "/kit");
        // No reload runs after this edit, yet the test expects the vertical form from /listcmd.
        write("commands.yml", read("commands.yml").replace("VerticalList: false", "VerticalList: true"));
        // /lcmd comes before the grant and is refused; /listcmd after it is allowed.
        type("player1@lobby /lcmd", "grant player1 cmd.list", "player1@lobby /listcmd");
        assertHas(stop(), "[to player1] You do not have permission to execute this command!\n"
                + "[to player1] Blocked commands: \n- /spawn\n- /kit\n");
    }

    @Test
    void cmdShowsTheBannerAndReloadRereadsTheFiles() throws Exception {
        start(null);
        // /cmd without arguments prints the banner, and the reload subcommand needs a permission
        // player1 lacks.
        type("player1@lobby /cmd", "player1@lobby /cmd reload");
        // Waiting here keeps the file edit from racing the lines typed before it.
        await("No permission.");
        write("commands.yml", read("commands.yml").replace("Commands: []", "Commands:\n- /fly"));
        // The first /fly still reaches lobby because the edited file is not read yet; after the
        // console reload the same line is cancelled.
        type("player1@lobby /fly", "console cmd reload", "player1@lobby /fly");
        String out = stop();
        assertHas(out, "Plugin: CmdBlock Version: v1.0",
                "[to player1] No permission.\n[to lobby] player1: /fly\n"
                + "[to CONSOLE] The configuration has been reloaded.\n"
                + "[to player1] The command /fly is blocked.\n[cancelled] /fly\n");
    }

    @Test
    void perServerListsAreKeptApart() throws Exception {
        installMute();
        // With perServer on, /block without a server name uses the player's current server, and
        // each server keeps its own file under server/.
        start("perServer: true\n");
        // Trace: spawn goes to lobby and kit to survival, so /spawn passes on survival but is
        // cancelled on lobby, and /kit is cancelled on survival.
        type("grant p cmd.block", "grant p cmd.unblock",
                "p@lobby /block spawn",
                "p@lobby /block kit survival",
                "p@survival /spawn",
                "p@lobby /spawn",
                "p@survival /kit",
                "muted@lobby hello");
        // The muted line is typed last, so seeing it handled means every earlier line has been
        // handled too.
        await("[cancelled] hello");
        assertEquals(Arrays.asList("/spawn"), commands("server/lobby.yml"));
        assertEquals(Arrays.asList("/kit"), commands("server/survival.yml"));
        // The global list stays empty while perServer is on.
        assertEquals(Collections.emptyList(), commands("commands.yml"));
        type("p@lobby /unblock spawn", "p@lobby /unblock kit survival", "p@lobby /spawn");
        String out = stop();
        assertHas(out, "[to p] The command /spawn is now blocked on that server.\n"
                + "[to p] The command /kit is now blocked on that server.\n"
                + "[to survival] p: /spawn\n"
                + "[to p] The command /spawn is blocked on this server.\n[cancelled] /spawn\n"
                + "[to p] The command /kit is blocked on this server.\n[cancelled] /kit\n",
                "[to p] The command /spawn is no longer blocked on that server.\n"
                + "[to p] The command /kit is no longer blocked on that server.\n"
                + "[to lobby] p: /spawn\n");
        assertEquals(Collections.emptyList(), commands("server/lobby.yml"));
        assertEquals(Collections.emptyList(), commands("server/survival.yml"));
    }

    @Test
    void perServerRefusesUnknownServersAndListsAndReloads() throws Exception {
        start("perServer: true\n");
        // Trace: nowhere is refused by both commands, three arguments give the "Usage:" line, no
        // argument gives the "Use:" line naming a server, and /blist shows an empty list.
        type("grant p cmd.block", "grant p cmd.unblock", "grant p cmd.list",
                "p@lobby /block spawn nowhere",
                "p@lobby /unblock spawn nowhere",
                "p@lobby /block spawn lobby survival",
                "p@lobby /unblock spawn lobby survival",
                "p@lobby /block",
                "p@lobby /blist");
        await("Blocked commands:");
        // A hand-written server file takes effect only after the reload typed next.
        write("server/lobby.yml", "Commands:\n- /fly\n");
        type("console cmd reload", "p@lobby /fly");
        await("[cancelled] /fly");
        // After perServer is switched off and reloaded, the global list applies again, so /fly
        // passes, and a second argument now gets the usage line without a server.
        write("config.yml", "perServer: false\n");
        type("console cmd reload", "p@lobby /fly", "p@lobby /block spawn survival");
        String out = stop();
        assertHas(out, "[to p] The server nowhere doesnt exist\n[to p] The server nowhere doesnt exist\n"
                + "[to p] Usage: /block <command> <server>\n[to p] Usage: /unblock <command> <server>\n"
                + "[to p] Use: /block <command> <server>\n"
                + "[to p] Blocked commands: \n",
                "[to CONSOLE] The configuration has been reloaded.\n"
                + "[to p] The command /fly is blocked on this server.\n[cancelled] /fly\n",
                "[to lobby] p: /fly\n[to p] Use: /block <command>\n");
        // Refusing an unknown server leaves no file behind for it.
        assertFalse(Files.exists(data("server/nowhere.yml")));
        assertEquals(Arrays.asList("/fly"), commands("server/lobby.yml"));
    }

    @ParameterizedTest
    @CsvSource({"perServer: false, commands.yml", "perServer: true, server/lobby.yml"})
    void shutdownSavesTheLists(String config, String file) throws Exception {
        // A row such as "perServer: true, server/lobby.yml" gives the config text and the file the
        // block should be saved to.
        start(config + "\n");
        type("grant p cmd.block", "p@lobby /block spawn");
        awaitSaved(file, "/spawn");
        // The file is emptied by hand after the plug-in has saved, so the list found after stop
        // can only come from the save made on disable.
        write(file, "Commands: []\n");
        stop();
        assertEquals(Arrays.asList("/spawn"), commands(file));
    }
}
