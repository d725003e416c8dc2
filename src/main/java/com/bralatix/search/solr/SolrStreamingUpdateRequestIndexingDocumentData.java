package com.bralatix.search.solr;

import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Arrays;
import java.util.Collection;

import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.common.params.ModifiableSolrParams;

/**
 * Sends fields as request parameters to the extracting handler, while the document content is
 * streamed separately by the request's content writer.
 */
public final class SolrStreamingUpdateRequestIndexingDocumentData
        extends SolrIndexingDocumentData<TractionStreamingUpdateRequest> {
    private static final String PARAM_NS_BOOST = "boost";

    /**
     * Given a field name, modify it so it's in a temporary namespace known by
     * Solr/Extracting RequestHandler.
     */

    private static final String getTemporaryFieldName(String fieldName) {
        return SimplePropertyNameMapper.ns("traction", fieldName);
    }

    /**
     * Given a field name, change it to the correct form for the parameter version
     * name and install the mapping so it ends up in the right place.
     * 
     * @return the literal field parameter name
     */

    private static final String getParameterNameAndSetFieldMapping(ModifiableSolrParams params, String fieldName) {
        String temporaryFieldName = getTemporaryFieldName(fieldName);
        String temporaryFieldFmapParamName = SolrConnector.getFmapParameterName(temporaryFieldName);

        // we don't set up the mapping if it is already set.

        if (params.get(temporaryFieldFmapParamName) == null) {
            // temporary name should be mapped into literal name

            params.set(temporaryFieldFmapParamName, fieldName);

            // literal name is generally extracted name mapped into literal name

            params.set(SolrConnector.getFmapParameterName(fieldName), SolrConnector.getExtractedFieldName(fieldName));
        }

        // The value is stored under the temporary name, and the fmap set above moves it into the
        // real field.
        return SolrConnector.getLiteralFieldParameterName(temporaryFieldName);
    }

    /**
     * Reads back the parameter name that setParameter writes. Only the first value is returned.
     */
    public static final String getParameter(ModifiableSolrParams params, String fieldName) {
        // temporary namespace translated back when we get it for compatibility with the
        // regular SolrIndexingDocumentData implementation.

        return params.get(SolrConnector.getLiteralFieldParameterName(getTemporaryFieldName(fieldName)));
    }

    public static final void setParameter(ModifiableSolrParams params, String fieldName, Object value) {
        String paramName = getParameterNameAndSetFieldMapping(params, fieldName);

        // An empty array is treated exactly like null.
        if (value instanceof Object[] && ((Object[]) value).length == 0) {
            value = null;
        }

        // String arrays stay multi-valued, and Boolean and Integer use the typed setters. Any
        // other value goes through fieldValueToParameterStringArray.
        if (value instanceof String[]) {
            params.set(paramName, (String[]) value);
        } else if (value instanceof Boolean) {
            params.set(paramName, ((Boolean) value).booleanValue());
        } else if (value instanceof Integer) {
            params.set(paramName, ((Integer) value).intValue());
        } else {
            params.set(paramName, fieldValueToParameterStringArray(value));
        }
    }

    public static final void addParameter(ModifiableSolrParams params, String fieldName, Object... value) {
        // Unlike setParameter, this appends to existing values.
        params.add(getParameterNameAndSetFieldMapping(params, fieldName), fieldValueToParameterStringArray(value));
    }

    private static final String[] fieldValueToParameterStringArray(Object value) {
        return switch (value) {
        case null -> null;
        // An empty collection becomes null. Any other single value becomes a one-element array of
        // its toString. For example, Float 2.0f becomes ["2.0"].
        case Collection<?> objects -> objects.isEmpty() ? null : ObjectsUtil.toStringArray(objects);
        case Object[] objects -> ObjectsUtil.toStringArray(Arrays.asList(objects));
        default -> new String[] { value.toString() };
        };
    }

    public SolrStreamingUpdateRequestIndexingDocumentData(TractionStreamingUpdateRequest wrapped) {
        // The boost value passes through the default branch as ["2.0"].
        super(wrapped);

        // We add a hint to Solr to boost the title field.

        wrapped.getParams().set(SimplePropertyNameMapper.ns(PARAM_NS_BOOST, "title", SolrQuery.PARAMETER_NAMESPACE_SEPARATOR),
                fieldValueToParameterStringArray(Float.valueOf(2.0f)));
    }

    @Override
    public final void setField(String fieldName, Object value) {
        setParameter(params(), fieldName, value);
    }

    @Override
    public final void addToField(String fieldName, Object... value) {
        addParameter(params(), fieldName, value);
    }

    @Override
    public final void addContent(SolrIndexingDocument<?> indexingDocument) {
        RequestWriter.ContentWriter contentWriter = indexingDocument.getContentWriter();

        // A null content writer leaves any writer already on the request in place.
        if (contentWriter != null)
            wrapped.setContentWriter(contentWriter);
    }

    private final ModifiableSolrParams params() {
        return wrapped.getParams();
    }
}
