import alririx.config.client.AlriRixConfig;
import alririx.config.client.ConfigurationDownloader;
import alririx.config.client.ConfigurationDownloaderImpl;
import alririx.config.client.ConfigurationPersister;
import alririx.config.client.ConfigurationPersisterImpl;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Does what a launcher does: downloads the configuration of the device named by the argument and
 * saves it as launcher files, keeping the files saved before when the download fails.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        String device = args[0];
        ConfigurationDownloader downloader = new ConfigurationDownloaderImpl();
        ConfigurationPersister persister = new ConfigurationPersisterImpl();
        try {
            AlriRixConfig config = downloader.downloadAlriRixConfig(device);
            persister.saveRemoteConfig(config);
        } catch (IOException e) {
            if (!persister.hasPersistedConfig(device)) {
                throw e;
            }
            System.out.println("Download failed, keeping the saved files: " + e.getMessage());
        }
        String baseDir = Objects.requireNonNullElseGet(System.getenv("CONFIG_DIR"),
                () -> System.getProperty("java.io.tmpdir"));
        System.out.println(new File(baseDir, "alririx-" + device).getAbsolutePath());
    }
}
