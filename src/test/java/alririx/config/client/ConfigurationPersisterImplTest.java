/*
 * Tests ConfigurationPersisterImpl by swapping its static envSupplier for a fixed map, writing
 * into a JUnit temporary folder and reading the launcher files back.
 */
package alririx.config.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationPersisterImplTest {
    @TempDir
    Path dir;

    @AfterEach
    void restoreEnv() {
        // envSupplier is static, so without this reset a fake environment would leak into later
        // tests.
        ConfigurationPersisterImpl.envSupplier = System::getenv;
    }

    private Set<String> props(Path deviceDir) throws IOException {
        // The props file holds space-separated -Dname="value" entries, and a set makes the check
        // ignore their order.
        return Arrays.stream(Files.readString(deviceDir.resolve("alririx_props.txt")).split(" "))
                .collect(Collectors.toSet());
    }

    @Test
    void saveWritesLauncherFilesIntoConfigDir() throws IOException {
        ConfigurationPersisterImpl.envSupplier = () -> Map.of("CONFIG_DIR", dir.toString(), "HOME", "/home/pos");
        var persister = new ConfigurationPersisterImpl();
        // Resolution turns "${HOME}/a.jar:${UNSET}/b.jar" into "/home/pos/a.jar:${UNSET}/b.jar",
        // because UNSET is not in the map.
        var config = new AlriRixConfig("pos-1", "<x/>", "${HOME}/lib", "${HOME}/a.jar:${UNSET}/b.jar",
                Map.of("store", "42", "bad", "a\"b", "java.library.path", "ignored"), null);

        assertFalse(persister.hasPersistedConfig("pos-1"));
        persister.saveRemoteConfig(config);
        assertTrue(persister.hasPersistedConfig("pos-1"));

        Path deviceDir = dir.resolve("alririx-pos-1");
        File xml = deviceDir.resolve("alririx.xml").toFile();
        assertEquals("<x/>", Files.readString(xml.toPath()));
        assertEquals("/home/pos/a.jar:${UNSET}/b.jar", Files.readString(deviceDir.resolve("alririx_classpath.txt")));
        // "bad" is left out because its value holds a quote. The java.library.path from the
        // properties gives way to the resolved libraryPath. The populator file is the canonical
        // path of alririx.xml.
        assertEquals(Set.of("-Dstore=\"42\"", "-Djava.library.path=\"/home/pos/lib\"",
                "-Djpos.config.populatorFile=\"" + xml.getCanonicalPath() + "\""), props(deviceDir));
    }

    @Test
    void localXmlFileReplacesAlririxXml() throws IOException {
        ConfigurationPersisterImpl.envSupplier = () -> Map.of("ETC", "/etc");
        // The File argument gives the base folder directly, since this environment has no
        // CONFIG_DIR.
        var persister = new ConfigurationPersisterImpl(dir.toFile());

        persister.saveRemoteConfig(new AlriRixConfig("d", null, "l", "c", Map.of(), "${ETC}/jpos.xml"));

        Path deviceDir = dir.resolve("alririx-d");
        // With localXmlFilePath set, no alririx.xml is written, and the populator points at the
        // resolved "/etc/jpos.xml".
        assertFalse(Files.exists(deviceDir.resolve("alririx.xml")));
        assertEquals(Set.of("-Djava.library.path=\"l\"", "-Djpos.config.populatorFile=\"/etc/jpos.xml\""),
                props(deviceDir));
    }
}
