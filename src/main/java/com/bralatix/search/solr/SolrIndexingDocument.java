/*
 * Base indexing document for Solr that routes field writes into a wrapped document data object.
 * Each field name is first checked against SolrConfig, and names it rejects are silently dropped.
 * Date values become ISO-8601 instant strings. In metadata-only mode the content hash or unique id
 * is also copied into the index signature field. Subclasses supply the content writer.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.search.AbstractIndexingDocument;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.IndexingModifierException;

import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang3.Strings;
import org.apache.solr.client.solrj.request.RequestWriter;

public abstract class SolrIndexingDocument<D extends Document> extends AbstractIndexingDocument<
    /* D = */ D,
    /* W = */ SolrIndexingDocumentData<?>,
    /* C = */ SolrIndexingContext<?>
>
{
    /**
     * When true, setField mirrors content_hash and id_unique values into the index signature
     * field.
     */
    protected final boolean metadataOnly;

    public SolrIndexingDocument(
        final D sourceDocument,
        final SolrIndexingContext<?> indexingContext,
        final SolrIndexingDocumentData<?> wrapped,
        final boolean metadataOnly)
    {
        super(sourceDocument, indexingContext, wrapped);
        this.metadataOnly = metadataOnly;
    }

    public abstract RequestWriter.ContentWriter getContentWriter();

    @Override
    public final void setField(
        final String name, final Object value
    ) throws IndexingModifierException
    {
        if (!SolrConfig.shouldSetField(name))
        {
            // not allowed to be set
            return;
        }

        // Date values are rewritten as ISO instant text in UTC ending in Z; any other value passes
        // through unchanged.
        Object _value = value;
        if (_value instanceof Date)
        {
            _value = DateTimeFormatter.ISO_INSTANT.format(
                ((Date)_value).toInstant()
            );
        }
        this.wrapped.setField(name, _value);

        if (metadataOnly)
        {
            // Case-sensitive name match; if both fields are set, the signature keeps whichever
            // value was written last.
            if (Strings.CS.equalsAny(name, "content_hash", "id_unique"))
            {
                this.wrapped.setField(SolrConfig.INDEX_SIGNATURE, _value);
            }
        }
    }

    @Override
    public final void addToField(
        final String name, final Object ... value
    ) throws IndexingModifierException
    {
        if (!SolrConfig.shouldSetField(name))
        {
            // not allowed to be set
            return;
        }
        // Unlike setField, dates are passed on unconverted and no signature field is written.
        this.wrapped.addToField(name, value);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // modifiers (m-Z)
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Used to set the dynamic search boost for this document.
     *
     * @param boost the boost, stored in the `hwboost` field as 1.0 + 25.0 * boost.
     */
    public final void setBoost(final double boost)
    {
        // Linear mapping, so a boost of 0 stores 1.0, 0.5 stores 13.5 and 1.0 stores 26.0.
        double _boost = 1D + (boost * 25D);
        this.wrapped.setField(SolrConfig.INDEX_HWBOOST, _boost);
    }

    protected final void addContentImpl() throws IndexingModifierException
    {
        this.wrapped.addContent(this);
    }

}
