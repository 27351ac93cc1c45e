package io.calnetec.betterlibrarian;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * The stand-in server with the plug-in loaded from target/classes, as the server loads a plug-in jar.
 * Each call returns what the console printed since the last one.
 */
final class StandInConsole {

    final File config;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInServer server;

    StandInConsole(File root) {
        config = new File(root, "plugins/BetterLibrarian/config.yml");
        server = new StandInServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.loadPlugin(new File("target/classes"));
    }

    /**
     * Writes config.yml into the plug-in's data folder, as an admin edits it by hand.
     */
    StandInConsole withConfig(String yaml) {
        try {
            Files.createDirectories(config.getParentFile().toPath());
            Files.writeString(config.toPath(), yaml);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String configText() {
        try {
            return Files.readString(config.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String start() {
        server.enablePlugins();
        return output();
    }

    String run(String... lines) {
        try {
            server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
            return output();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String stop() {
        server.disablePlugins();
        return output();
    }

    private String output() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }
}
