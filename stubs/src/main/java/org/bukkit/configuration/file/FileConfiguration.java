// Stand-in of the Bukkit API (not the real server API): a configuration read from and saved to a
// YAML file with SnakeYAML, keeping each key's comments when comment parsing is on.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

/**
 * Bukkit's FileConfiguration is abstract and leaves the YAML work to YamlConfiguration; this stub
 * reads and writes YAML itself.
 */
public class FileConfiguration extends MemorySection {

    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfigurationOptions options() {
        return options;
    }

    public void load(File file) throws IOException {
        String text = Files.readString(file.toPath());
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setProcessComments(options.parseComments());
        Yaml yaml = new Yaml(loaderOptions);
        values.clear();
        comments.clear();
        // A top level that is not a mapping leaves the configuration empty here, where Bukkit's
        // YamlConfiguration throws InvalidConfigurationException.
        if (yaml.load(text) instanceof Map<?, ?> data) {
            read(this, data, yaml.compose(new StringReader(text)));
        }
    }

    public void save(File file) throws IOException {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(options.parseComments());
        Yaml yaml = new Yaml(dumperOptions);
        Node root = yaml.represent(plain(this));
        if (options.parseComments()) {
            attachComments(this, root);
        }
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            yaml.serialize(root, writer);
        }
    }

    private static void read(MemorySection section, Map<?, ?> data, Node node) {
        Map<String, NodeTuple> tuples = new HashMap<>();
        for (NodeTuple tuple : ((MappingNode) node).getValue()) {
            tuples.put(((ScalarNode) tuple.getKeyNode()).getValue(), tuple);
        }
        data.forEach((rawKey, rawValue) -> {
            String key = String.valueOf(rawKey);
            NodeTuple tuple = tuples.get(key);
            Object value = rawValue;
            if (rawValue instanceof Map<?, ?> map) {
                MemorySection child = new MemorySection();
                read(child, map, tuple.getValueNode());
                value = child;
            }
            section.set(key, value);
            // Only block comments above a key are read. Bukkit also keeps the inline comment after
            // a value, which this stub drops both here and on save.
            List<CommentLine> lines = tuple.getKeyNode().getBlockComments();
            if (lines != null && !lines.isEmpty()) {
                List<String> text = new ArrayList<>();
                lines.forEach(line -> text.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : line.getValue().startsWith(" ") ? line.getValue().substring(1) : line.getValue()));
                section.setComments(key, text);
            }
        });
    }

    private static Map<String, Object> plain(MemorySection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof MemorySection child ? plain(child) : value);
        }
        return map;
    }

    private static void attachComments(MemorySection section, Node node) {
        for (NodeTuple tuple : ((MappingNode) node).getValue()) {
            String key = ((ScalarNode) tuple.getKeyNode()).getValue();
            List<String> lines = section.getComments(key);
            if (!lines.isEmpty()) {
                tuple.getKeyNode().setBlockComments(lines.stream()
                        .map(line -> line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                                : new CommentLine(null, null, " " + line, CommentType.BLOCK))
                        .toList());
            }
            if (section.get(key) instanceof MemorySection child) {
                attachComments(child, tuple.getValueNode());
            }
        }
    }
}
