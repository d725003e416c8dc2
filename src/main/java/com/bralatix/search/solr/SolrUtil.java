/*
 * Static helpers for the Solr integration: checks for enablement and licensing, and reads of field
 * values from a SolrDocument. getTrackedDocumentId combines the field readers to build an SDK
 * document id from a search hit.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.util.StringUtil;

import java.util.Objects;
import java.util.function.Function;

import org.apache.solr.common.SolrDocument;

import tsi.admin.ServerAdmin;

public final class SolrUtil {
    public static final boolean mayBeUsed() {
        return true;
    }

    public static final boolean hasBeenMarkedEnabled() {
        // Reads the "solr_enabled" flag from the journal properties without defaults, and treats
        // an absent flag as false.
        return SimpleProperties.loadBoolean(
                ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults(),
                "solr_enabled", false);
    }

    public static final boolean isLicensed() {
        Plugin solrPlugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin("com.bralatix.extsearch.solr");
        // A missing plugin counts as unlicensed instead of failing.
        if (solrPlugin == null)
            return false;
        return solrPlugin.isLicensed();
    }

    public static final boolean isPlusLicensed() {
        return ServerConfiguration.getInstance().getServer().getLicenseRules()
                .componentLicensed("solr+");
    }

    public static final String getDocumentId(SolrDocument document) {
        // Objects.toString with a null default gives null when the document has no "id" field,
        // rather than the string "null".
        return Objects.toString(getFirstFieldValue(document, "id"), null);
    }

    public static final Object getFirstFieldValue(SolrDocument document, String name) {
        if (name == null)
            return null;

        // For a multi-valued field, SolrDocument.getFieldValue returns only the first value.
        return document.getFieldValue(name);
    }

    public static final <T> T getFirstFieldValue(SolrDocument document, String name,
            Function<Object, ? extends T> converter) {
        if (name == null)
            return null;

        // The converter also receives null when the field is missing, so it must accept null.
        return converter.apply(document.getFieldValue(name));
    }

    public static final TrackedDocumentId getTrackedDocumentId(SolrDocument resultDoc) {
        String documentId = getFirstFieldValue(resultDoc, "documentid", StringUtil::toStringOrNull);
        String typeName = getFirstFieldValue(resultDoc, "type", StringUtil::toStringOrNull);
        String projId = getFirstFieldValue(resultDoc, "p", StringUtil::toStringOrNull);

        // A hit without a project field throws NullPointerException; a missing document id or type
        // is passed on as null.
        Objects.requireNonNull(projId, "project ID");

        // A project value that stringToInt cannot parse is passed as -1.
        return TrackedDocumentId.createInstanceFromSearchEngineResultData(documentId, typeName,
                NativeTypeConversion.stringToInt(projId, -1));
    }
}
