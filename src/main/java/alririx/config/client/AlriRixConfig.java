package alririx.config.client;

import java.util.Map;

/**
 * One device's AlriRix configuration, as downloaded from the alririx-configuration API.
 */
public record AlriRixConfig(String device, String xmlFile, String libraryPath, String classPath,
                            Map<String, String> systemProperties, String localXmlFilePath) {
}
