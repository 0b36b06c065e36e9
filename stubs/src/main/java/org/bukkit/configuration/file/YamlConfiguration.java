// Stand-in for the Bukkit API (not the real server): called members only.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.*;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML by SnakeYAML, comments included. */
public class YamlConfiguration extends MemorySection {

    // SnakeYAML hangs the comments at the top of a file on the first key (with no keys: on the top
    // mapping), those at the end on the top mapping. The top ones up to the last blank line are kept
    // as the header, so they stay on top whichever keys come or go.
    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();
    /** Comments at the end of a key's line, by "section path.key". */
    private final Map<String, List<CommentLine>> inline = new HashMap<>();

    public YamlConfiguration() {}

    public void load(File file) throws IOException, InvalidConfigurationException {
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) { reader.transferTo(text); }
        loadFromString(text.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        getKeys(false).forEach(key -> set(key, null));
        inline.clear();
        LoaderOptions options = new LoaderOptions();
        // Bukkit reads comments only when its parseComments option is on, which is the default;
        // here they are always read.
        options.setProcessComments(true);
        try {
            Node root = new Yaml(options).compose(new StringReader(contents));
            header = text(root == null ? null : root.getBlockComments());
            footer = text(root == null ? null : root.getEndComments());
            if (root == null || root instanceof ScalarNode && root.getTag().equals(Tag.NULL))
                return;
            if (!(root instanceof MappingNode map))
                throw new InvalidConfigurationException("The top level of the YAML is not a mapping of keys");
            Node first = map.getValue().isEmpty() ? null : map.getValue().get(0).getKeyNode();
            if (first != null && first.getBlockComments() != null) {
                List<CommentLine> top = first.getBlockComments();
                int cut = 0;
                for (int i = 0; i < top.size(); i++)
                    if (top.get(i).getCommentType() == CommentType.BLANK_LINE)
                        cut = i + 1;
                header.addAll(text(top.subList(0, cut)));
                first.setBlockComments(top.subList(cut, top.size()));
            }
            read(this, map, new Values(options));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private void read(ConfigurationSection section, MappingNode node, Values values) {
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode(), valueNode = tuple.getValueNode();
            String key = keyNode instanceof ScalarNode s ? s.getValue() : String.valueOf(values.make(keyNode));
            if (valueNode instanceof MappingNode map)
                read(section.createSection(key), map, values);
            else
                section.set(key, values.make(valueNode));
            section.setComments(key, text(keyNode.getBlockComments()));
            // SnakeYAML puts a comment at the end of the line on a plain value, else on the key.
            Node end = valueNode instanceof ScalarNode ? valueNode : keyNode;
            if (end.getInLineComments() != null && !end.getInLineComments().isEmpty())
                inline.put(section.getCurrentPath() + "." + key, end.getInLineComments());
        }
    }

    /** SnakeYAML's comment lines as texts, a blank line as null. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        for (CommentLine line : lines == null ? List.<CommentLine>of() : lines)
            out.add(line.getCommentType() == CommentType.BLANK_LINE ? null : line.getValue());
        return out;
    }

    /** Texts as SnakeYAML's comment lines, or null for none. */
    private static List<CommentLine> lines(List<String> texts) {
        List<CommentLine> out = new ArrayList<>();
        for (String text : texts)
            if (text == null)
                out.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else
                for (String part : text.split("\n", -1))
                    out.add(new CommentLine(null, null, part, CommentType.BLOCK));
        return out.isEmpty() ? null : out;
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setProcessComments(true);
        options.setSplitLines(false);
        // Bukkit takes the indent and line width from the configuration's options; here both are
        // fixed and long lines are never split.
        options.setWidth(1_000_000);
        // Bukkit's representer writes ConfigurationSerializable objects as maps with an '==' type
        // key; this plain SnakeYAML one does not.
        Representer representer = new Representer(options);
        MappingNode root = mapping(this, representer);
        // The header is written here, as with no keys SnakeYAML would write "{}" under it.
        List<String> top = new ArrayList<>(header);
        if (root.getValue().isEmpty())
            top.addAll(footer);
        StringWriter out = new StringWriter();
        for (String line : top)
            out.append(line == null ? "" : "#" + line.replace("\n", "\n#")).append('\n');
        if (!root.getValue().isEmpty()) {
            root.setEndComments(lines(footer));
            new Yaml(representer, options).serialize(root, out);
        }
        return out.toString();
    }

    private MappingNode mapping(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node valueNode = value instanceof ConfigurationSection child
                ? mapping(child, representer) : representer.represent(value);
            Node keyNode = new ScalarNode(Tag.STR, key, null, null, DumperOptions.ScalarStyle.PLAIN);
            keyNode.setBlockComments(lines(section.getComments(key)));
            List<CommentLine> end = inline.get(section.getCurrentPath() + "." + key);
            (valueNode instanceof ScalarNode ? valueNode : keyNode).setInLineComments(end);
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    public void save(File file) throws IOException {
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null)
            Files.createDirectories(folder.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(file); } catch (java.io.FileNotFoundException e) { /* a missing file reads as empty */ } catch (Exception e) { warn(file.getPath(), e); }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(reader); } catch (Exception e) { warn("a configuration", e); }
        return config;
    }

    private static void warn(String what, Exception e) {
        String why = String.valueOf(e.getMessage()).replaceAll("\\s+", " ").trim();
        // Bukkit logs the failure at SEVERE through the server logger, stack trace included; this
        // stub prints one line to standard error.
        System.err.println("[stand-in] Could not load " + what + ": " + why);
    }

    /** Builds plain Java values (strings, numbers, booleans, lists, maps) from YAML nodes. */
    private static final class Values extends SafeConstructor {
        /**
         * Bukkit's constructor also rebuilds maps carrying the '==' type key into serializable
         * objects; this one leaves them as plain maps.
         */
        Values(LoaderOptions options) { super(options); }
        Object make(Node node) { return constructObject(node); }
    }
}
