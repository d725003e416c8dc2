/*
 * Creates a uniquely named collection once, runs the Solr jobs S1 to S10 against it through the
 * shared connector and admin context, and deletes it afterwards. The collection and the tracker
 * are shared across tests, so each test that counts hits first indexes the documents it needs, and
 * s3 empties the collection with removeAll. Searches go through SolrCommands with name/value
 * pairs, while admin pages are rendered through SolrCommands.view into a string.
 */
package com.bralatix.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.search.AbstractSearchResult;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.search.solr.sdl.tag.SolrDocumentField;
import example.SolrCommands;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** One test per job S1-S10 through the engine "solr" as the example host registers it, against the running Solr. */
class SolrJobsTest {
    /**
     * Eight random hex characters keep each run's collection apart from any existing one.
     */
    private static final String COLLECTION = "test_" + UUID.randomUUID().toString().substring(0, 8);
    private static SolrConnector connector;
    private static Context admin;

    @BeforeAll
    static void createCollection() throws Exception {
        connector = SolrCommands.connector();
        // The writer discards output, so job messages do not reach the test log.
        admin = SolrCommands.context("alice", new TractionUrl("/traction", Map.of()), new PrintWriter(new StringWriter()));
        // The collection is selected before it is created, and creation must return an
        // OperationResult after which the check reports it as existing.
        connector.setCollection(admin, COLLECTION);
        assertInstanceOf(SearchConnector.OperationResult.class, connector.createNonExistentCollection(admin));
        assertInstanceOf(SearchConnector.ExistentCollectionResultExistence.class, connector.checkCollectionExists(admin));
    }

    @AfterAll
    static void deleteCollection() throws Exception {
        // The collection is deleted before it is forgotten, while the connector still knows its
        // name.
        connector.deleteCollection(admin);
        connector.forgetCollection(admin);
    }

    static SolrQueryResult search(String... nameValues) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        // Pairs are gathered into a multi-valued map in the order given, so a repeated name adds
        // another value rather than replacing the first.
        for (int i = 0; i < nameValues.length; i += 2) params.computeIfAbsent(nameValues[i], n -> new ArrayList<>()).add(nameValues[i + 1]);
        SolrQueryResult result = SolrCommands.search(params);
        // Any search error fails here; tests that expect an error call SolrCommands.search
        // directly.
        assertEquals(null, result.getError());
        return result;
    }

    static DocumentStatus status(String id) {
        return connector.tracker().get(TrackedDocumentId.createInstance(id)).status();
    }

    static String view(String name, String user, Map<String, String> params) throws Exception {
        StringWriter page = new StringWriter();
        SolrCommands.view(name, user, params, new PrintWriter(page));
        return page.toString();
    }

    @Test
    void s1IndexesContentOfEntriesAndFiles() throws Exception {
        connector.addToIndex(admin, new BatchForAdd(1, SolrCommands.allDocuments()));
        connector.updateInIndex(admin, new BatchForUpdate(2, List.of(SolrCommands.document("1.file.3"))));
        assertEquals(DocumentStatus.INDEXED, status("1.file.3"));
        // Result ids carry the collection, which removeCollectionFromId strips so they compare
        // with tracker ids such as "1.entry.1".
        assertEquals("1.entry.1", connector.removeCollectionFromId(search("q", "pipeline").getSearchResultIterator().next().getDocumentId()));
        assertEquals(1, search("q", "kaleidoscope").getCount());
    }

    @Test
    void s1IndexesMetadataOnlyWhenContentFails() throws Exception {
        // A file that only claims to be a PDF, so content extraction fails and the job must still
        // index its metadata.
        Path broken = Files.createTempFile("broken", ".pdf");
        Files.writeString(broken, "%PDF-1.4 this is not a PDF");
        // Created with id 99 in project 1, the file is tracked as "1.file.99"; it must end INDEXED
        // with the file name as title and an empty text head snippet.
        File file = new File(99, Journal.get().getProject(1), Journal.get().getUser("bob"), new Date(), "files/broken.pdf", "application/pdf", "Broken", broken.toFile());
        connector.addToIndex(admin, new BatchForAdd(3, List.of(file)));
        assertEquals(DocumentStatus.INDEXED, status("1.file.99"));
        // Searching by id needs the collection added back to the tracker id.
        AbstractSearchResult<?> hit = search("id", connector.addCollectionToId("1.file.99")).getSearchResultIterator().next();
        assertEquals("broken.pdf", hit.getProperties().getProperty("title"));
        assertEquals("", hit.getTextHeadSnippet());
    }

    @Test
    void s2IndexesMetadata() throws Exception {
        // The metadata add makes "campaign" findable but not "webinar"; only after the metadata
        // update does "webinar" match.
        connector.addMetadataToIndex(admin, new BatchForMetadataAdd(4, List.of(SolrCommands.document("2.entry.3"))));
        assertEquals(1, search("q", "campaign").getCount());
        assertEquals(0, search("q", "webinar").getCount());
        connector.updateMetadataInIndex(admin, new BatchForMetadataUpdate(5, List.of(SolrCommands.document("2.entry.3"))));
        assertEquals(DocumentStatus.INDEXED, status("2.entry.3"));
        assertEquals(1, search("q", "webinar").getCount());
        // An empty metadata batch must complete without throwing.
        connector.addMetadataToIndex(admin, new BatchForMetadataAdd(11, List.of()));
    }

    @Test
    void s3Removes() throws Exception {
        connector.addToIndex(admin, new BatchForAdd(6, List.of(SolrCommands.document("1.entry.2"), SolrCommands.document("2.file.2"))));
        // Removing one of the two added documents drops "downtime" but keeps "lighthouse";
        // removeAll then leaves nothing even for an empty query.
        connector.removeFromIndex(admin, new BatchForRemove(7, List.of(TrackedDocumentId.createInstance("1.entry.2"))));
        assertEquals(0, search("q", "downtime").getCount());
        assertEquals(1, search("q", "lighthouse").getCount());
        connector.removeAll(admin);
        assertEquals(0, search("q", "").getCount());
    }

    @Test
    void s4Searches() throws Exception {
        connector.addToIndex(admin, new BatchForAdd(8, SolrCommands.allDocuments()));
        // The range runs through 29 February 2024, a leap day, and newest-first ordering puts
        // 1.file.1 ahead of the other hit.
        SolrQueryResult result = search("q", "release", "start", "2024-01-01", "end", "2024-02-29", "sortby", "newest");
        assertEquals(2, result.getCount());
        assertEquals(connector.addCollectionToId("1.file.1"), result.getSearchResultIterator().next().getDocumentId());
        // The second facet result holds projects; its first bucket's URL repeats the query
        // parameters in the order given and adds filter=p%3A1, the encoded form of "p:1".
        FacetResult<?, ?> projects = result.getAllFacetResults().get(1);
        FacetBucket engineering = projects.getBuckets().next();
        assertEquals("Engineering 2 /traction?q=release&start=2024-01-01&end=2024-02-29&sortby=newest&filter=p%3A1",
                engineering.getDisplayName() + " " + engineering.getHitCount() + " " + engineering.getUrlForFilteredSearch(Context::getUrl));
        // Restricting to entries, the first hit's snippet wraps the matched term in bold tags.
        assertTrue(search("q", "indexing", "type", "entry").getSearchResultIterator().next().getSnippetHtml().contains("<b>indexing</b>"));
        // An unbalanced parenthesis in an advanced search is a 400 that is not reported, the same
        // rule SolrErrorHandlerTest checks.
        SolrSearchException bad = (SolrSearchException) SolrCommands.search(Map.of("q", List.of("(release"), "searchtype", List.of("adv"))).getError();
        assertEquals(400, bad.getHttpResponseStatusCode());
        assertEquals(false, bad.shouldBeReported());
    }

    @Test
    void s5AdministersTheCollection() throws Exception {
        // A second collection is created, optimized and deleted; the finally block switches back
        // so later tests still use COLLECTION.
        String other = COLLECTION + "_other";
        connector.setCollection(admin, other);
        try {
            assertEquals(new SearchConnector.NonExistentCollectionResultExistence(other), connector.checkCollectionExists(admin));
            connector.createNonExistentCollection(admin);
            assertInstanceOf(SearchConnector.ExistentCollectionResultExistence.class, connector.checkCollectionExists(admin));
            connector.optimize(admin);
            connector.deleteCollection(admin);
            assertInstanceOf(SearchConnector.NonExistentCollectionResultExistence.class, connector.checkCollectionExists(admin));
        } finally {
            connector.setCollection(admin, COLLECTION);
        }
    }

    @Test
    void s6ListsSearchableDocuments() throws Exception {
        connector.addToIndex(admin, new BatchForAdd(9, SolrCommands.allDocuments()));
        Set<String> ids = new HashSet<>();
        // The anonymous OperationEvents overrides nothing; containsAll is used because other tests
        // may have indexed further documents such as 1.file.99.
        connector.getSearchableDocuments(admin, new SearchQuery.Parameters(Map.of()), new DocumentTrackerOperations.OperationEvents() {})
                .forEachRemaining(id -> ids.add(id.id()));
        assertTrue(ids.containsAll(Set.of("1.entry.1", "1.entry.2", "2.entry.3", "1.file.1", "2.file.2", "1.file.3")), ids.toString());
        ids.clear();
        // A query narrows the listing, here to the single file containing "kaleidoscope".
        connector.getSearchableDocuments(admin, new SearchQuery.Parameters(Map.of("q", List.of("kaleidoscope"))), new DocumentTrackerOperations.OperationEvents() {})
                .forEachRemaining(id -> ids.add(id.id()));
        assertEquals(Set.of("1.file.3"), ids);
    }

    @Test
    void s7ShowsTheProduct() {
        var product = SolrEngine.get().getProductDisplay(admin);
        assertEquals("Apache Solr", product.serverName());
        // The version must be three dot-separated numbers starting with 9.
        assertTrue(product.versionId().matches("9\\.\\d+\\.\\d+"), product.versionId());
    }

    @Test
    void s8ShowsTheAdminPage() throws Exception {
        connector.addToIndex(admin, new BatchForAdd(10, List.of(SolrCommands.document("1.entry.1"))));
        String page = view("SolrAdmin", "alice", Map.of());
        // After one add the admin page shows a positive searchable count with no external
        // documents, while bob is refused.
        assertTrue(page.matches("(?s).*<dt>solr_searchable</dt><dd>[1-9]\\d*</dd>.*<dt>searchableCount</dt><dd>\\{external=0, total=[1-9]\\d*\\}</dd>.*"), page);
        assertTrue(view("SolrAdmin", "bob", Map.of()).contains("Access denied"));
    }

    @Test
    void s9TestsIndexingOfAnEntryAndAFile() throws Exception {
        // rec uploads one record and prints Solr's response, path with extractOnly shows the
        // extracted text, and no parameter shows usage; bob is refused both on the page and when
        // asking the connector for a search client.
        assertTrue(view("TestSolrIndex", "alice", Map.of("rec", "1")).matches("(?s).*Uploaded <b>1</b> content to Solr:</p><pre>\\{responseHeader=\\{.*status=0.*"));
        assertTrue(view("TestSolrIndex", "alice", Map.of("path", "files/checklist.txt", "extractOnly", "true")).contains("regression suite"));
        assertTrue(view("TestSolrIndex", "alice", Map.of()).contains("Use the rec= parameter"));
        assertTrue(view("TestSolrIndex", "bob", Map.of("rec", "1")).contains("Access denied"));
        Context bob = SolrCommands.context("bob", new TractionUrl("/traction", Map.of()), new PrintWriter(new StringWriter()));
        assertThrows(AuthenticationException.class, () -> connector.createSearchClientForTesting(bob));
    }

    @Test
    void s10ReadsTheDocumentFieldTag() {
        Configuration config = new Configuration();
        // The tag's value is read from the value property of its configuration.
        config.setProperty("value", "title");
        assertEquals("title", new SolrDocumentField(config).getValue());
    }
}
