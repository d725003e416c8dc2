package com.bralatix.search.solr;

import com.bralatix.sdk.search.SearchFailedException;

/**
 * A failed Solr search. A friendly exception carries a message meant for end users.
 */
public final class SolrSearchException extends SearchFailedException
{
    private static final long serialVersionUID = 1L;

    public SolrSearchException(String message, Throwable cause, boolean friendly, int httpResponseCode)
    {
        super(message, cause, friendly, httpResponseCode);
    }
}
