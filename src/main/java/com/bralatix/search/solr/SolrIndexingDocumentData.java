package com.bralatix.search.solr;

/**
 * Where a SolrIndexingDocument writes its fields and content: a SolrInputDocument for metadata, or
 * the parameters and content writer of a request to the extracting handler.
 */
public abstract class SolrIndexingDocumentData<T>
{
    protected final T wrapped;

    public SolrIndexingDocumentData(T wrapped)
    {
        this.wrapped = wrapped;
    }

    public abstract void setField(String fieldName, Object value);

    public abstract void addToField(String fieldName, Object ... value);

    public abstract void addContent(SolrIndexingDocument<?> container);
}
