package alririx.config.client;

import java.io.IOException;

/**
 * Downloads the AlriRix configuration of a device.
 */
public interface ConfigurationDownloader {

    AlriRixConfig downloadAlriRixConfig(String device) throws IOException;
}
