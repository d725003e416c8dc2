// Stand-in for the host server's SDK: a journal document on its way into a search engine's index;
// the host's indexing modifiers set its fields and add its content.
package com.bralatix.sdk.search;

import com.bralatix.sdk.Entry;

public abstract class AbstractIndexingDocument<D extends Document, W, C extends IndexingContext<?>> {
    protected final D sourceDocument;
    protected final C indexingContext;
    protected final W wrapped;

    protected AbstractIndexingDocument(D sourceDocument, C indexingContext, W wrapped) {
        this.sourceDocument = sourceDocument;
        this.indexingContext = indexingContext;
        this.wrapped = wrapped;
    }

    public final D getSourceDocument() {
        return sourceDocument;
    }

    public final C getIndexingContext() {
        return indexingContext;
    }

    public abstract void setField(String name, Object value) throws IndexingModifierException;

    public abstract void addToField(String name, Object... value) throws IndexingModifierException;

    /** {@code boost} 0 is the normal weight. */
    public abstract void setBoost(double boost);

    protected abstract void addContentImpl() throws IndexingModifierException;

    public final void addContent() throws IndexingModifierException {
        addContentImpl();
    }

    /** Whether the entry's title goes into its HTML document; the stand-in's entries leave it out. */
    public enum TitleIncludeMode {
        NONE
    }

    public static String getEntryContentAsHtmlDocument(Entry entry, TitleIncludeMode mode) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + entry.getBody() + "</body></html>";
    }
}
