/*
 * Feeds Solr exceptions to SolrErrorHandler and compares the resulting status, report flag and
 * message as one string, for admin alice and plain user bob. A bad query is a 400 that is not
 * reported; a missing collection and an unreachable server are reported 500s; admins see Solr's
 * own wording and an admin-oriented suffix where users get a request for assistance.
 */
package com.bralatix.search.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import example.SolrCommands;
import java.net.ConnectException;
import java.util.Map;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;
import org.junit.jupiter.api.Test;

/** The messages of failed searches, by kind of failure and by whether the user is a server administrator. */
class SolrErrorHandlerTest {
    /**
     * Both contexts have no output writer; only the user differs.
     */
    static final Context ADMIN = SolrCommands.context("alice", new TractionUrl("/traction", Map.of()), null);
    static final Context USER = SolrCommands.context("bob", new TractionUrl("/traction", Map.of()), null);

    static String describe(Exception e, Context context) {
        SolrSearchException ret = SolrErrorHandler.createSolrSearchException(e, context);
        // Joins the three parts with spaces, for example "400 false " followed by the message, so
        // one assertion checks them together.
        return ret.getHttpResponseStatusCode() + " " + ret.shouldBeReported() + " " + ret.getMessage();
    }

    @Test
    void badQueryIsFriendly400WithSolrsWordsForAdminsOnly() {
        // BAD_REQUEST maps to 400 and is not reported; only the admin message carries Solr's text
        // in parentheses plus the pointer to the log file.
        SolrException e = new SolrException(SolrException.ErrorCode.BAD_REQUEST, "SyntaxError: Cannot parse '(x'");
        String invalid = i18n.core("error_message_extsearch_query_failure_invalid");
        assertEquals("400 false " + invalid + " (SyntaxError: Cannot parse '(x') " + i18n.core("generic_message_see_logfile_details"), describe(e, ADMIN));
        assertEquals("400 false " + invalid + " " + i18n.core("generic_server_admin_assistance_message"), describe(e, USER));
    }

    @Test
    void missingCollectionIsAnErrorAskingForHelp() {
        // NOT_FOUND maps to a reported 500 with the missing-collection message; neither variant
        // includes Solr's "Not Found" text.
        SolrException e = new SolrException(SolrException.ErrorCode.NOT_FOUND, "Not Found");
        String missing = i18n.core("error_message_extsearch_query_failure_no_collection");
        assertEquals("500 true " + missing + " " + i18n.core("error_message_extsearch_suffix_admin_intervention"), describe(e, ADMIN));
        assertEquals("500 true " + missing + " " + i18n.core("error_message_suffix_generic_request_admin_assistance"), describe(e, USER));
    }

    @Test
    void serverDownGivesTheCommunicationMessage() {
        // The cause's message shows in parentheses for the admin only, the same pattern as the bad
        // query.
        SolrServerException e = new SolrServerException(new ConnectException("Connection refused"));
        String communication = i18n.core("error_message_extsearch_query_failure_communication");
        assertEquals("500 true " + communication + " (Connection refused) " + i18n.core("error_message_extsearch_suffix_admin_intervention"), describe(e, ADMIN));
        assertEquals("500 true " + communication + " " + i18n.core("error_message_suffix_generic_request_admin_assistance"), describe(e, USER));
    }
}
