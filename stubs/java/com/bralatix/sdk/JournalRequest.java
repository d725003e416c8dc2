// Stand-in for the host server's SDK: a request to the journal.
package com.bralatix.sdk;

import com.bralatix.sdk.util.SnippetSize;

public class JournalRequest implements CJournalRequest {
    private final Context context;
    private final Project project;
    private int resultsOffset;
    private int maxResults = 10;

    public JournalRequest(Context context, Project project) {
        this.context = context;
        this.project = project;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getResultsOffset() {
        return resultsOffset;
    }

    public void setResultsOffset(int resultsOffset) {
        this.resultsOffset = resultsOffset;
    }

    @Override
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public SnippetSize getDefaultSnippetSize() {
        return SnippetSize.MEDIUM;
    }

    @Override
    public Project getProject() {
        return project;
    }

    /** The stand-in journal has one volume. */
    public void setVolume(char volume) {}

    /** The stand-in journal renders entries one way. */
    public void setRenderer(String renderer) {}

    @Override
    public JournalRequest copy() {
        JournalRequest ret = new JournalRequest(context, project);
        ret.resultsOffset = resultsOffset;
        ret.maxResults = maxResults;
        return ret;
    }
}
