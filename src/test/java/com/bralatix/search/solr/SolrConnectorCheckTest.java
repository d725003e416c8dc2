/*
 * Builds two Solr engines while host.home points at a temporary home: the first reads a settings
 * file naming a host and port that does not answer, then the file is deleted so the second finds
 * no settings. It checks that the collection check fails for the first, is a configuration error
 * for the second, and that the second reports no product version.
 */
package com.bralatix.search.solr;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.search.SearchConnector;
import example.SolrCommands;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The collection check when Solr does not answer and when Solr is not configured (present and missing: SolrJobsTest). */
class SolrConnectorCheckTest {
    @Test
    void checkFailsWhenSolrDoesNotAnswerAndIsAConfigurationErrorWithoutSettings(@TempDir Path home) throws Exception {
        SolrCommands.engine();
        Context admin = SolrCommands.context("alice", new TractionUrl("/traction", Map.of()), null);
        Path settings = Files.createDirectories(home.resolve("settings")).resolve("solr.properties");
        // Port 1 on the local host gives a connection that Solr does not answer.
        Files.writeString(settings, "host=127.0.0.1\nport=1\n");
        SolrEngine down = new SolrEngine(new Configuration());
        SolrEngine unconfigured = new SolrEngine(new Configuration());
        // Set only after both engines exist and cleared in finally, so the settings are read by
        // getSearchConfig and no later test sees this home.
        System.setProperty("host.home", home.toString());
        try {
            down.getSearchConfig();
            // Deleting between the two calls is what lets one engine see the settings and the
            // other see none.
            Files.delete(settings);
            unconfigured.getSearchConfig();
        } finally {
            System.clearProperty("host.home");
        }
        assertInstanceOf(SearchConnector.FailedCollectionExistenceStatusCheckResult.class, down.getSearchConnector().checkCollectionExists(admin));
        assertInstanceOf(SearchConnector.ConfigurationErrorCollectionExistenceStatusCheckResult.class, unconfigured.getSearchConnector().checkCollectionExists(admin));
        assertNull(unconfigured.getProductDisplay(admin).versionId());
    }
}
