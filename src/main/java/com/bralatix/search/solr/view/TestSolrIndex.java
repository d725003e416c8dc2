/*
 * Tests Solr indexing of a single entry or file named in the request URL and shows Solr's reply as
 * an HTML page. generate picks the source: a valid rec entry ID wins, otherwise a non-blank path,
 * otherwise a usage message. Both kinds of source are loaded from the journal with the same
 * tailored journal request. Each is streamed to Solr through a testing client and committed, and
 * the returned NamedList is escaped into the page. Journal, Solr and indexing failures are logged
 * and rethrown as MessageException. Authentication failures bail out and end the view.
 */
package com.bralatix.search.solr.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.search.solr.FileContentWriterProvider;
import com.bralatix.search.solr.SolrConnector;
import com.bralatix.search.solr.SolrEngine;
import com.bralatix.search.solr.SolrIndexingContext;
import com.bralatix.search.solr.TractionStreamingUpdateRequest;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.Http2SolrClient;
import org.apache.solr.common.util.NamedList;

/**
 * Presents a page that will index a given entry  (rec parameter) or a given file
 * (path parameter) with Solr and present the results.  Useful for testing the
 * search engine's ability to index the entry or file.
**/
public final class TestSolrIndex
extends TractionView
{
    public TestSolrIndex (ViewAssembly assembly)
    {
        super (assembly);
    }

    public final void generate() throws IOException
    {
        // The entry check comes first, so when rec holds a valid ID any path parameter is ignored.
        TractionId id = context.getUrl().getEntry();
        if (id != null && id.isValid())
        {
            sendEntry (id);
        } else {
            // A missing path defaults to empty, and isBlank treats empty or whitespace-only values
            // the same, so both lead to the usage message.
            String path = SimpleProperties.loadString (context.getUrl(), "path", "");
            if (!StringUtils.isBlank (path))
            {
                sendFile (path);
            } else
            {
                writeResponse ("<p>Use the rec= parameter to refer to an entry ID "
                    + "or the path= parameter to refer to a file.</p>");
            }
        }
    }

    /**
     * Returns the index of the volume to interrogate.
     */
    public final int getVolumeIndex()
    {
        // The volume index is fixed at zero whatever the request carries.
        return 0;
    }

    /**
     * Sends the extraction information from entry with the specified
     * entry id.
     *
     * @param docId identifies the document to be extracted and sent to the
     * Solr search server.
     */
    private final void sendEntry (TractionId docId) throws IOException
    {
        NamedList<Object> result;
        // Every catch branch below throws, so writeResponse is reached only when send returned
        // normally and result has been assigned.
        try
        {
            Entry entry = getEntry (docId);
            result = send (entry);
        } catch (JournalException | SolrServerException
          | IndexingModifierException error)
        {
            // Only the error message reaches the MessageException; the full stack trace goes to
            // the log with the document ID.
            Debug.logError (error, "Failed to send " + docId + " to the Solr server");
            throw new MessageException (error.getMessage());
        } catch (AuthenticationException error)
        {
            // After bail has handled the response, ViewCompleteException stops the view so no test
            // page is written on top of it.
            error.bail (context);
            throw new ViewCompleteException();
        }
        writeResponse ("<p>Uploaded <b>" + docId + "</b> content to Solr:</p><pre>"
            + StringEscapeUtils.escapeHtml4 (String.valueOf (result)) + "</pre>");
    }

    private final void sendFile (String path) throws IOException
    {
        // If send returned null, String.valueOf turns it into the text "null" in the page rather
        // than failing.
        NamedList<Object> result = null;
        try
        {
            File file = getFile (path);
            result = send (file);
        } catch (SolrServerException | IndexingModifierException
        | DocumentLoadFailedException | FileNotFoundException error)
        {
            Debug.logError (error, "Failed to send " + path + " to the Solr server");
            throw new MessageException (error.getMessage());
        } catch (AuthenticationException error)
        {
            error.bail (context);
            throw new ViewCompleteException();
        }
        // The path comes straight from the URL, so it is escaped before being placed in the page,
        // just like Solr's reply.
        writeResponse ("<p>Uploaded <b>" + StringEscapeUtils.escapeHtml4 (path) + "</b> to Solr:</p><pre>"
            + StringEscapeUtils.escapeHtml4 (String.valueOf (result)) + "</pre>");
    }

    private final CJournalRequest getJournalRequest()
    {
        // Entry and file loading both use this request, so they share the volume and renderer
        // settings applied here; the settings go onto the object returned by copy rather than onto
        // the default request.
        JournalRequest jrequest = context.getDefaultJournalRequest().copy();
        jrequest.setVolume('n');
        jrequest.setRenderer ("extsearch");
        return jrequest;
    }

    /**
     * Returns the entry with the specified document id, loaded with the
     * extraction journal request.
     */
    private final Entry getEntry (TractionId docId)
    throws JournalException, AuthenticationException
    {
        return context.getJournal().getEntry (docId, getJournalRequest());
    }

    private final File getFile (String path)
    throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException
    {
        return context.getJournal().getFile (path, getJournalRequest());
    }

    private final NamedList<Object> send (File file)
    throws AuthenticationException, IOException, IndexingModifierException, SolrServerException
    {
        SolrEngine engine = SolrEngine.get();
        SolrConnector connector = engine.getSearchConnector();
        // A new batch and indexing context are built on each call, so nothing carries over between
        // test requests.
        BatchForAdd batch = BatchForAdd.createInstance (1, Integer.MAX_VALUE, Integer.MAX_VALUE);
        FileContentWriterProvider streams = new FileContentWriterProvider();
        // The file path passes a FileContentWriterProvider here, whereas the entry path passes
        // null for this argument.
        SolrIndexingContext<BatchForAdd> indexingContext = SolrConnector.createIndexingContextForAdd (context, batch, streams);
        // Try-with-resources closes the client whether the request and commit succeed or throw.
        try (Http2SolrClient client = connector.createSearchClientForTesting (context);)
        {
            TractionStreamingUpdateRequest up = connector.createStreamRequest (indexingContext, file);

            // When the URL asks for extractOnly, the parameter is added to this one request before
            // it is sent.
            if(this.extractOnly())
                up.setParam("extractOnly", "true");

            NamedList<Object> ret = client.request (up);
            // The commit runs even when extractOnly is set; ret is returned only after it
            // succeeds.
            client.commit();
            return ret;
        }
    }

    private final NamedList<Object> send (Entry entry)
    throws AuthenticationException, IOException, IndexingModifierException, SolrServerException
    {
        SolrEngine engine = SolrEngine.get();
        SolrConnector connector = engine.getSearchConnector();
        BatchForAdd batch = BatchForAdd.createInstance (1, Integer.MAX_VALUE, Integer.MAX_VALUE);
        SolrIndexingContext<BatchForAdd> indexingContext = SolrConnector.createIndexingContextForAdd (context, batch, null);
        try (Http2SolrClient client = connector.createSearchClientForTesting (context);)
        {
            TractionStreamingUpdateRequest up = connector.createStreamRequest (indexingContext, entry);
            if(this.extractOnly())
                up.setParam("extractOnly", "true");
            NamedList<Object> ret = client.request (up);
            client.commit();
            return ret;
        }
    }

    /**
     * Returns true if the process is to use Solr to extract and return the
     * extraction results rather than index the relevant content.
     */
    private final boolean extractOnly()
    {
        // The parameter is absent by default, so a plain request indexes the content rather than
        // only extracting it.
        return SimpleProperties.loadBoolean (context.getUrl(), "extractOnly", false);
    }

    /**
     * The html argument is inserted unescaped, so callers must escape any request or Solr text
     * they put in it, as sendEntry and sendFile do.
     */
    private final void writeResponse (String html)
    {
        PrintWriter out = context.getWriter();
        out.println ("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        out.println ("<html>");
        out.println ("  <head>");
        out.println ("    <title>Solr Indexing Test</title>");
        out.println ("  </head>");
        out.println ("  <body>");
        out.println ("    <h1>Solr Indexing Test</h1>");
        out.println (html);
        out.println ("  </body>");
        out.println ("</html>");
    }
}
