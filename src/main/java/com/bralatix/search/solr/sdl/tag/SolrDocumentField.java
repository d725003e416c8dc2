package com.bralatix.search.solr.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.tag.ConfigValue;

/**
 * Represents the attributes in a custom tag
 */
public final class SolrDocumentField
extends ConfigValue
{
    /**
     * Adds nothing to ConfigValue; the configuration passes straight to the superclass.
     */
    public SolrDocumentField (Configuration config)
    {
        super (config);
    }
}
