package alririx.config.client;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.ocms.OcmsCredentials;

import com.google.auth.oauth2.AccessToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches one device's AlriRix configuration as JSON from the alririx-configuration API and maps
 * it onto a AlriRixConfig.
 */
public class ConfigurationDownloaderImpl implements ConfigurationDownloader {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationDownloaderImpl.class);
    private static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int READ_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Read once when the class loads, so setting the system property later does not change this
     * default.
     */
    private static final String DEFAULT_BASE_URL =
            System.getProperty("alririx.config.baseUrl", "https://alririx-config.vendor.example");

    private final WorkloadCredentials credentials;
    private final String configBaseUrl;

    /**
     * Create a default instance using the default configuration base URL using the
     * {@link OcmsCredentials}.
     *
     * @see #ConfigurationDownloaderImpl(WorkloadCredentials)
     */
    public ConfigurationDownloaderImpl() {
        // This constructor and the String one call OcmsCredentials.create() at construction time,
        // not on first download.
        this(DEFAULT_BASE_URL);
    }

    /**
     * Create instance using the default configuration base URL and the provided credentials.
     *
     * @param credentials {@link WorkloadCredentials} to use for OAuth2 authentication with the
     *                    alririx-configuration API
     */
    public ConfigurationDownloaderImpl(WorkloadCredentials credentials) {
        this(DEFAULT_BASE_URL, credentials);
    }

    /**
     * Create a default instance using the provided configuration base URL and the default
     * credentials {@link OcmsCredentials}.
     *
     * @param configBaseUrl Base URL of alririx-configuration API
     * @see #ConfigurationDownloaderImpl(WorkloadCredentials)
     */
    public ConfigurationDownloaderImpl(String configBaseUrl) {
        this(configBaseUrl, OcmsCredentials.create());
    }

    /**
     * Create instance using the provided configuration base URL and credentials.
     *
     * @param credentials   {@link WorkloadCredentials} to use for OAuth2 authentication with the
     *                      alririx-configuration API
     * @param configBaseUrl Base URL of alririx-configuration API
     */
    public ConfigurationDownloaderImpl(String configBaseUrl, WorkloadCredentials credentials) {
        this.credentials = credentials;
        // Only the base URL is checked here; null credentials would fail on the first download.
        this.configBaseUrl = Objects.requireNonNull(configBaseUrl, "'configBaseUrl' cannot be null");
    }

    @Override
    public AlriRixConfig downloadAlriRixConfig(String device) throws IOException {
        LOG.info("Download configuration files for device [{}]", device);
        // String.valueOf turns a null device into the query value "null" instead of failing in
        // URLEncoder.
        var conn = (HttpURLConnection) new URL(configBaseUrl + "/api/v1/config?device="
                + URLEncoder.encode(String.valueOf(device), StandardCharsets.UTF_8))
                .openConnection();

        // Add OAuth Authorization header.
        credentials.getIdToken()
                .map(AccessToken::getTokenValue)
                .map(token -> "Bearer " + token)
                .ifPresent(token -> conn.addRequestProperty("Authorization", token));

        // Tell api Proxy domain validation to be turned off
        conn.addRequestProperty("Ignore-Domain-Check", "true");
        // Method and timeouts must be set before getResponseCode, which opens the connection. Here
        // that is a 10 s connect and 30 s read timeout.
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);

        // Check the response code
        int responseCode = conn.getResponseCode();
        // Only exactly 200 is accepted; any other status, including other 2xx codes, becomes an
        // IOException without reading the body.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                // Gson reports a malformed body with its own unchecked exceptions, not
                // IOException.
                JsonElement json = JsonParser.parseReader(reader);
                return configFromJson(device, json);
            }
        } else {
            conn.disconnect();
            throw new IOException(String.format("Failed to download AlriRix configuration for [%s]. Response code: %d",
                    device, responseCode));
        }
    }

    /**
     * libraryPath and classPath are required. xmlFile and localXmlFilePath are each optional, but
     * at least one must be present.
     */
    private AlriRixConfig configFromJson(String device, JsonElement json) throws IOException {
        if (!json.isJsonObject()) {
            throw new IOException("Expected JsonObject in response.");
        }
        var config = json.getAsJsonObject();

        var alriRixConfig = new AlriRixConfig(
                device,
                elementAsString(config, "xmlFile", true),
                elementAsString(config, "libraryPath"),
                elementAsString(config, "classPath"),
                systemPropertiesMap(config),
                elementAsString(config, "localXmlFilePath", true));

        if (alriRixConfig.localXmlFilePath() != null || alriRixConfig.xmlFile() != null) {
            return alriRixConfig;
        } else {
            throw new IOException("Missing required property xmlFile");
        }
    }

    /**
     * Only a missing key counts as absent. An explicit JSON null is not primitive, so it is
     * rejected even when optional. Numbers and booleans come back in their string form.
     */
    private String elementAsString(JsonObject json, String name, boolean optional) throws IOException {
        var element = json.get(name);
        if (element == null) {
            if (optional) {
                return null;
            }
            throw new IOException("Missing required property '" + name + "'.");
        }
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        } else {
            throw new IOException("Invalid JSON response");
        }
    }

    private String elementAsString(JsonObject json, String name) throws IOException {
        return elementAsString(json, name, false);
    }

    private Map<String, String> systemPropertiesMap(JsonObject json) {
        var object = json.getAsJsonObject("systemProperties");
        if (object == null) {
            return Collections.emptyMap();
        }

        var stringMap = new HashMap<String, String>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Null, array and object values are skipped with a warning instead of failing the
            // whole download.
            if (entry.getValue().isJsonPrimitive()) {
                stringMap.put(entry.getKey(), entry.getValue().getAsString());
            } else {
                LOG.warn("Skip invalid (non-primitive) system property: {}", entry.getKey());
            }
        }
        return stringMap;
    }
}
