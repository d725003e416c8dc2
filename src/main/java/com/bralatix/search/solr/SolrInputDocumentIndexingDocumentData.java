/*
 * Adapts a SolrInputDocument to the indexing document data interface. setField replaces a field's
 * value directly on the wrapped document. addToField first turns its varargs into an ArrayList and
 * then appends that list with addField. addContent does nothing here, so this wrapper carries
 * fields only.
 */
package com.bralatix.search.solr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.solr.common.SolrInputDocument;

/**
 * Wrapper for Solr `SolrInputDocument` handling.
 */
public class SolrInputDocumentIndexingDocumentData extends SolrIndexingDocumentData<SolrInputDocument>
{
    /**
     * Normalises a value into a list: null and empty collections or arrays give null, non-empty
     * collections and arrays are copied, and anything else becomes a one-element list.
     */
    private static final ArrayList<Object> fieldValueToParameterArrayList(Object fieldValue)
    {
        if (fieldValue == null)
        {
            return null;
        }
        if (fieldValue instanceof Collection)
        {
            return SolrInputDocumentIndexingDocumentData.collectionFieldValueToArrayList((Collection<?>)fieldValue);
        }
        // Varargs from addToField always land here, so addToField("tags", "a", "b") yields [a, b];
        // a collection passed as one element stays a single entry.
        if (fieldValue instanceof Object[])
        {
            return SolrInputDocumentIndexingDocumentData.arrayFieldValueToArrayList((Object[])fieldValue);
        }
        return SolrInputDocumentIndexingDocumentData.singleFieldValueToArrayList(fieldValue);
    }

    private static final ArrayList<Object> collectionFieldValueToArrayList(
        Collection<?> fieldValue
    )
    {
        if (fieldValue.isEmpty())
        {
            return null;
        }
        return new ArrayList<Object>(fieldValue);
    }

    private static final ArrayList<Object> arrayFieldValueToArrayList(
        Object[] fieldValue
    )
    {
        int len = fieldValue.length;
        if (len == 0)
        {
            return null;
        }
        ArrayList<Object> list = new ArrayList<Object>(len);
        Collections.addAll(list, fieldValue);
        return list;
    }

    private static final ArrayList<Object> singleFieldValueToArrayList(
        Object fieldValue
    )
    {
        ArrayList<Object> list = new ArrayList<Object>(1);
        list.add(fieldValue);
        return list;
    }

    public SolrInputDocumentIndexingDocumentData(SolrInputDocument wrapped)
    {
        super(wrapped);
    }

    @Override
    public final void setField(final String fieldName, Object value)
    {
        this.wrapped.setField(fieldName, value);
    }

    @Override
    public final void addToField(
        final String fieldName, final Object ... value
    )
    {
        // With no varargs the empty array turns into null, and that null is what addField
        // receives.
        this.wrapped.addField(fieldName, SolrInputDocumentIndexingDocumentData.fieldValueToParameterArrayList(value));
    }

    @Override
    public final void addContent(SolrIndexingDocument<?> container)
    {
        // nothing to do
    }
}
