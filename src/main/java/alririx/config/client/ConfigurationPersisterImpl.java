package alririx.config.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the launcher files for a device into <baseDir>/alririx-<device>. Only these paths are
 * resolved through ValueResolver.
 */
public class ConfigurationPersisterImpl implements ConfigurationPersister {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationPersisterImpl.class);

    private final File baseDir;
    private final ValueResolver resolver;
    /**
     * Static and shared by all instances. It is read once per constructor call, so replace it
     * before constructing.
     */
    static Supplier<Map<String, String>> envSupplier = System::getenv;

    /**
     * @see #ConfigurationPersisterImpl(File)
     */
    public ConfigurationPersisterImpl() {
        // CONFIG_DIR selects the base directory; if unset, the temp directory is used.
        this(Optional.ofNullable(envSupplier.get().get("CONFIG_DIR"))
                .map(File::new)
                .orElse(null));
    }

    /**
     * Constructs {@link ConfigurationPersisterImpl} with a specific base directory.
     *
     * @param baseDir the base directory where the configuration files will be written and read; can be
     *                {@code null} so that the temp dir is used
     */
    public ConfigurationPersisterImpl(File baseDir) {
        this.baseDir = Objects.requireNonNullElseGet(baseDir, () -> new File(System.getProperty("java.io.tmpdir")));
        this.resolver = new ValueResolver(envSupplier);
    }

    /**
     * Returns a subdirectory for a specific device.
     *
     * @param device the device identifier
     * @return the directory for the specified device
     */
    private File getDeviceDir(String device) {
        // mkdirs returns false both when the directory exists and when creation fails. A failure
        // only shows up at the first write. hasPersistedConfig also creates it.
        var deviceDir = new File(baseDir, "alririx-" + device);
        if (deviceDir.mkdirs()) {
            LOG.debug("Created directory {}", deviceDir);
        }
        return deviceDir;
    }

    private String convertPath(String path) {
        // Only forward slashes are rewritten, e.g. "lib/a.jar" becomes "lib\a.jar" on Windows.
        if (System.getProperty("os.name").startsWith("Windows")) {
            return path.replace("/", "\\");
        } else {
            return path;
        }
    }

    // Resolves all values in the config and returns a new resolved instance.
    private AlriRixConfig resolveConfig(AlriRixConfig config) {
        return new AlriRixConfig(
                config.device(),
                config.xmlFile(),
                resolver.resolve(config.libraryPath()),
                resolver.resolve(config.classPath()),
                config.systemProperties(),
                resolver.resolve(config.localXmlFilePath()));
    }

    @Override
    public void saveRemoteConfig(AlriRixConfig originalConfig) throws IOException {
        LOG.debug("Save updated configuration");
        var config = resolveConfig(originalConfig);

        File deviceDir = getDeviceDir(config.device());

        String populatorFilePath;
        // A local populator file takes precedence, and alririx.xml is then not written.
        if (config.localXmlFilePath() != null) {
            LOG.debug("Use local populator XML file: {}", config.localXmlFilePath());
            populatorFilePath = config.localXmlFilePath();
        } else {
            // Create the `alririx.xml` file.
            var xmlFile = new File(deviceDir, "alririx.xml");
            writeString(xmlFile, config.xmlFile());
            populatorFilePath = xmlFile.getCanonicalPath();
        }

        // Create the `alririx_classpath.txt` file.
        writeString(new File(deviceDir, "alririx_classpath.txt"), convertPath(config.classPath()));

        // Create the `alririx_props.txt` file.
        Map<String, String> properties = new HashMap<>(config.systemProperties());
        // These two entries overwrite any same-named keys from systemProperties.
        properties.put("java.library.path", convertPath(config.libraryPath()));
        properties.put("jpos.config.populatorFile", populatorFilePath);
        // HashMap order, so argument order is not stable. Example: -Djava.library.path="/opt/lib"
        // -Djpos.config.populatorFile="/tmp/alririx-42/alririx.xml"
        String props = properties.entrySet().stream()
                .filter(this::isQuotableProperty)
                .map(p -> "-D%s=\"%s\"".formatted(p.getKey(), p.getValue()))
                .collect(Collectors.joining(" "));
        writeString(new File(deviceDir, "alririx_props.txt"), props);
    }

    // Checks that a property can be written as -Dkey="value" without changing the argument boundaries.
    private boolean isQuotableProperty(Map.Entry<String, String> property) {
        String key = property.getKey();
        String value = property.getValue();
        boolean validKey = key != null && !key.isEmpty()
                && key.chars().noneMatch(c -> c == '"' || Character.isWhitespace(c));
        // A trailing backslash would escape the closing quote. A null value passes and is written
        // as "null".
        boolean validValue = value == null
                || (value.chars().noneMatch(c -> c == '"' || c == '\r' || c == '\n') && !value.endsWith("\\"));
        if (!validKey || !validValue) {
            LOG.warn("Skip system property that cannot be written as a quoted argument: {}", key);
            return false;
        }
        return true;
    }

    // Creates a file with the provided data in the device's config directory.
    private void writeString(File file, String data) throws IOException {
        LOG.debug("Create {}", file);
        // Creates the file or truncates an existing one.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

    @Override
    public boolean hasPersistedConfig(String device) {
        var deviceDir = getDeviceDir(device);
        var classPath = new File(deviceDir, "alririx_classpath.txt");
        var propsPath = new File(deviceDir, "alririx_props.txt");
        // alririx.xml is not required because a local populator file may be used instead.
        return classPath.isFile() && propsPath.isFile();
    }
}
