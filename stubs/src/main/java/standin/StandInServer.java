// Stand-in of a Bukkit server (not a real server): it loads the plug-in jars in ./plugins/, keeps one
// world of villagers, and runs console lines from standard input until "stop" or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Villager;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {

    private final File root;
    private final PrintStream out;
    private final SimplePluginManager pluginManager = new SimplePluginManager();
    private final List<Object> entities = new ArrayList<>();
    private final World world = new World() {
        @Override
        public <T> Collection<T> getEntitiesByClass(Class<T> cls) {
            return entities.stream().filter(cls::isInstance).map(cls::cast).toList();
        }
    };

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        Logger logger = Logger.getLogger("");
        Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the throwable's toString follows the message, where a server's log shows
                // the full stack trace.
                out.println("[" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in the order listFiles gives, which is unspecified, and are enabled in that
        // order. A server instead sorts plug-ins by the depend and softdepend entries of their
        // plugin.yml, which this stub ignores.
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(jar);
        }
        server.enablePlugins();
        System.out.println("Stand-in server ready with one world. Type stop to end.");
        server.run(new BufferedReader(new InputStreamReader(System.in)));
        server.disablePlugins();
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Loads a plug-in jar, or a folder of its classes and resources, with its data folder under plugins/.
     */
    public void loadPlugin(File file) {
        try {
            pluginManager.loadPlugin(file, new File(root, "plugins"));
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            Logger.getLogger("").log(Level.SEVERE, "Could not load " + file, e);
        }
    }

    public void enablePlugins() {
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
    }

    public void disablePlugins() {
        // Plug-ins are disabled in load order, where Bukkit's plug-in manager disables them in
        // reverse.
        pluginManager.getPlugins().forEach(pluginManager::disablePlugin);
    }

    /**
     * Runs console lines until "stop" or the end of input.
     */
    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                runLine(line.stripLeading(), new Sender(null, out));
            } catch (RuntimeException e) {
                Logger.getLogger("").log(Level.SEVERE, "An internal error occurred while running '" + line + "'", e);
            }
        }
    }

    private void runLine(String line, Sender sender) {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> {
            }
            case "as" -> {
                String[] parts = words[words.length - 1].stripLeading().split(" ", 2);
                runLine(parts.length > 1 ? parts[1].stripLeading() : "",
                        new Sender(parts[0].equals("none") ? Set.of() : Set.of(parts[0].split(",")), out));
            }
            case "tab" -> {
                String[] args = words.length > 1 ? words[1].split(" ", -1) : new String[] {""};
                PluginCommand command = command(args[0]);
                List<String> completions = command == null ? List.of()
                        : command.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
                out.println("Completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
            }
            case "summon" -> {
                Villager.Profession profession = Arrays.stream(Villager.Profession.values())
                        .filter(candidate -> candidate.name().equalsIgnoreCase(rest)).findFirst().orElse(null);
                if (profession == null) {
                    out.println("Unknown profession. Known: " + Arrays.toString(Villager.Profession.values()));
                    return;
                }
                StandInVillager villager = new StandInVillager(entities.size() + 1, profession);
                entities.add(villager);
                villager.acquireTrades(pluginManager);
                villager.printTrades(out);
            }
            case "trades" -> world.getEntitiesByClass(StandInVillager.class).forEach(villager -> villager.printTrades(out));
            // Unlike a server's reload, jars are not reread: the same plug-in objects are disabled
            // and enabled again.
            case "reload" -> {
                disablePlugins();
                enablePlugins();
                out.println("Reload complete.");
            }
            default -> {
                PluginCommand command = command(words[0]);
                if (command == null) {
                    out.println("Unknown command. Commands: summon <profession>, trades, reload, stop, as, tab, "
                            + "and those of the plug-ins.");
                } else {
                    command.execute(sender, words[0], rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                }
            }
        }
    }

    /**
     * Commands of disabled plug-ins are skipped, and the first enabled plug-in that declares a
     * label wins. A server also accepts the plugin:label form, which is not looked up here.
     */
    private PluginCommand command(String label) {
        return pluginManager.getPlugins().stream().filter(JavaPlugin::isEnabled)
                .map(plugin -> plugin.getCommand(label)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * The console when permissions is null, which holds every permission; else a player holding only those.
     */
    private record Sender(Set<String> permissions, PrintStream out) implements CommandSender {

        @Override
        public void sendMessage(String message) {
            out.println(message.replaceAll("§.", ""));
        }

        @Override
        public boolean hasPermission(String name) {
            return permissions == null || permissions.contains(name);
        }
    }
}
