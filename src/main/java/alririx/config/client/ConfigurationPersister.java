package alririx.config.client;

import java.io.IOException;

/**
 * Writes a device's AlriRix configuration as launcher files and tells whether they exist.
 */
public interface ConfigurationPersister {

    void saveRemoteConfig(AlriRixConfig config) throws IOException;

    boolean hasPersistedConfig(String device);
}
