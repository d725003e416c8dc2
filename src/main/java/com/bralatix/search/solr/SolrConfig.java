/*
 * Loads the Solr connector settings and derives the URLs used to reach the server. The no-argument
 * constructor reads settings/solr.properties through the engine's system file mapping, and every
 * other constructor passes on to the GetProperty one. That constructor reads the host, port and
 * secure flag, picks the configuration set name, and builds the base URI, the connect URI and the
 * highlight options. A blank host or a non-positive port leaves both URIs null. Callers then see
 * empty URL strings, a false hasConnectionProperties and an exception from getClientConnectRoot.
 */
package com.bralatix.search.solr;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class SolrConfig extends SearchConfig {
    public static final String ENGINE_NAME = "solr";
    public static final String INDEX_SIGNATURE = "__signature";
    public static final String INDEX_DOCUMENT_BODY_HEAD = "text_head";
    public static final String INDEX_HWBOOST = "hwboost";

    private static final String DEFAULT_CONFIG_SET_NAME = "traction";
    private static final String JOURNAL_PROP_NAME_CONFIGURATION_SET = "configset";
    private static final int DEFAULT_SOLR_SERVICE_PORT = 8983;
    private static final String CONNECT_STRING_ROOT_PATH = "/solr/";

    private static final String SOLR_CONNECTOR_CONFIGURATION_FILE_NAME = "solr.properties";
    private static final String SOLR_CONNECTOR_CONFIGURATION_FILE_PATH = "settings" + File.separator + SOLR_CONNECTOR_CONFIGURATION_FILE_NAME;
    
    /**
     * Resolves the settings path through the engine's system file mapping; the separator in the
     * path follows the platform.
     */
    private static final File getConnectorConfigurationFile() {
        return Engine.config.getMappedSystemFile(SolrConfig.SOLR_CONNECTOR_CONFIGURATION_FILE_PATH);
    }

    /**
     * A missing or unreadable file gives empty properties, so the connection counts as unconfigured.
     */
    private static final Properties loadProperties(File file) {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            Debug.logWarning(Debug.extsearch, e, "Can't read the Solr settings " + file);
        }
        return props;
    }

    /**
     * Reads the "configset" external search property for the given engine from the server's search
     * factory; a null result means the journal has no value.
     */
    private static final String getConfigSetNameFromJournal(String engineName) {
        return ServerConfiguration.getInstance().getSearchFactory().getExternalSearchProperty(engineName, JOURNAL_PROP_NAME_CONFIGURATION_SET);
    }
    
    /**
     * Only names ending in "_nl" are refused, so "title_nl" gives false while "title" and null
     * give true.
     */
    public static final boolean shouldSetField(String fieldName) {
        if (fieldName != null && fieldName.endsWith("_nl")) {
            return false;
        }

        return true;
    }

    /**
     * Immutable options built from properties; it overrides the method and both markup values but
     * keeps the interface defaults for break iterator and encoding.
     */
    private static final class HighlightOptionsImpl implements HighlightOptions {
        /**
         * Reads keys from the solr_highlight namespace: method goes through Method.fromString,
         * snippet_count defaults to 3 and max_analyze_chars to -1, and blank markup falls back to
         * <b> and </b>.
         */
        public static HighlightOptions createInstance(GetProperty props) {
            return new HighlightOptionsImpl(
                    HighlightOptions.Method.fromString(props.getProperty("method")),
                    SimpleProperties.loadInt(props, "snippet_count", 3),
                    SimpleProperties.loadInt(props, "max_analyze_chars", -1),
                    StringUtils.defaultIfBlank(props.getProperty("markup_before_hit"), "<b>"),
                    StringUtils.defaultIfBlank(props.getProperty("markup_after_hit"), "</b>"));
        }
        
        private final HighlightOptions.Method method;
        private final int snippetCount;
        private final int maxAnalyzedChars;
        private final String markupBefore;
        private final String markupAfter;
        
        private HighlightOptionsImpl(HighlightOptions.Method method, int snippetCount, int maxAnalyzedChars, String markupBefore, String markupAfter) {
            this.method = method;
            this.snippetCount = snippetCount;
            this.maxAnalyzedChars = maxAnalyzedChars;
            this.markupBefore = markupBefore;
            this.markupAfter = markupAfter;
        }
        
        @Override
        public final HighlightOptions.Method getMethod() {
            return this.method;
        }
        
        @Override
        public final int getSnippetCount() {
            return this.snippetCount;
        }
        
        @Override
        public final int getMaximumAnalyzedCharacters() {
            return this.maxAnalyzedChars;
        }
        
        @Override
        public final String getMarkupBeforeHit() {
            return this.markupBefore;
        }
        
        @Override
        public final String getMarkupAfterHit() {
            return this.markupAfter;
        }

    }

    private final URI baseUri;
    /**
     * Builds a URI with only scheme, host and port. For example, host "localhost", port 8983 and
     * secure false give the scheme from UrlUtil followed by "://localhost:8983". A blank host or a
     * port at or below zero gives null, as does a host the URI constructor rejects; that rejection
     * is logged.
     */
    private static final URI getBaseUri(String host, final int port, final boolean secure) {
        if (StringUtils.isBlank(host) || port <= 0) {
            return null;
        }

        try {
            return new URI(
                UrlUtil.getHttpSchemeName(secure),
                null,
                host,
                port,
                null,
                null,
                null);
        } catch (URISyntaxException e) {
            Debug.logError(e, "Can't make Solr base URI; invalid connection details?");
        }

        return null;
    }

    public final String host;
    public final boolean secure;
    public final int port;

    private final URI connectUri;
    /**
     * Resolving the absolute path "/solr/" replaces any path on the base, so "...:8983" becomes
     * "...:8983/solr/". The trailing slash makes later relative resolves append below /solr/
     * instead of replacing its last segment.
     */
    private static final URI getConnectUri(URI baseUri) {
        if (baseUri == null) {
            return null;
        }

        try {
            return baseUri.resolve(CONNECT_STRING_ROOT_PATH);
        } catch (IllegalArgumentException e) {
            Debug.logError(e, "Can't make Solr connect URI; invalid connection details?");
        }

        return null;
    }
    
    private final String configSetName;
    private final HighlightOptions highlightOptions;
    
    public SolrConfig() {
        this(getConnectorConfigurationFile());
    }

    @VisibleForTesting
    public SolrConfig(File file) {
        this(loadProperties(file));
    }

    @VisibleForTesting
    public SolrConfig(Properties props) {
        this(SimpleProperties.asGetProperty(props));
    }
    
    @VisibleForTesting
    public SolrConfig(GetProperty props) {
        super(props);

        this.host = SimpleProperties.loadString(props, "host");
        // The port defaults to 8983 when unset; an explicit zero or negative port still disables
        // the connection because getBaseUri then returns null.
        this.port = SimpleProperties.loadInt(props, "port", DEFAULT_SOLR_SERVICE_PORT);
        this.secure = SimpleProperties.loadBoolean(props, "secure");

        // Use the configuration set name from the journal when available;
        // otherwise fall back to the default Traction configuration set name.
        this.configSetName = Objects.toString(SolrConfig.getConfigSetNameFromJournal(this.getEngineName()), SolrConfig.DEFAULT_CONFIG_SET_NAME);
        
        // The connect URI is derived from the base URI, so the base must be built first; a null
        // base always gives a null connect URI.
        this.baseUri = SolrConfig.getBaseUri(this.host, this.port, this.secure);
        this.connectUri = SolrConfig.getConnectUri(this.baseUri);

        final GetProperty highlightProperties = props.getNamespace("solr_highlight");
        this.highlightOptions = HighlightOptionsImpl.createInstance(highlightProperties);
    }
    
    @Override
    public final String getEngineName() {
        return ENGINE_NAME;
    }
    
    /**
     * @return The Solr connect root URL (ending with a slash), or an empty
     *         string if the connection details are not configured.
     */
    @Override
    public final String getAdminBaseUrl() {
        if (this.connectUri == null) {
            return "";
        }

        return connectUri.toString();
    }

    /**
     * Returns the base URI without the /solr/ path, or an empty string when it is not configured.
     */
    @Override
    public final String getServerBaseUrl() {
        if (this.baseUri == null) {
            return "";
        }

        return baseUri.toString();
    }

    @Override
    public final boolean hasConnectionProperties() {
        if (this.baseUri == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Throws ConfigurationException rather than returning null, so callers should check
     * hasConnectionProperties first.
     */
    public final URI getClientConnectRoot() {
        if (this.connectUri == null) {
            throw new ConfigurationException("The Solr server connection details have not been configured.");
        }
        
        return connectUri;
    }

    /**
     * Appends the collection name below the connect root, so collection "main" gives
     * ".../solr/main"; it throws the same exception as getClientConnectRoot when the connection is
     * not configured.
     */
    public final URI getClientConnect() {
        return getClientConnectRoot().resolve(this.getCollectionName());
    }
    
    public final String getConfigSetName() {
        return this.configSetName;
    }
    
    public HighlightOptions getHighlightOptions() {
        return this.highlightOptions;
    }

}
