// Stand-in: replaces Solr's extraction module ("Solr Cell"), which Maven Central does not serve, as the
// /update/extract handler of the configset "traction" (class solr.extraction.ExtractingRequestHandler), for
// the Solr server of the example host and tests. Written from what the Solr plug-in sends (literal.*, fmap.*,
// uprefix, resource.name, extractOnly, commit) and Solr's public handler APIs; the text comes from Apache Tika.
package org.apache.solr.handler.extraction;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.params.UpdateParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.ContentStreamHandlerBase;
import org.apache.solr.handler.loader.ContentStreamLoader;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.security.AuthorizationContext;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToXMLContentHandler;
import org.xml.sax.ContentHandler;

/**
 * Turns each posted content stream into text with Tika and indexes one document per stream: the
 * body under "content", Tika's metadata under their names, and every literal.NAME parameter as
 * field NAME. Each name then goes through fmap.NAME (one step) and, when the schema has no such
 * field, gets the uprefix. With extractOnly=true the text and metadata are returned instead of
 * indexed. Commit parameters are handled by ContentStreamHandlerBase, as for /update.
 */
public class ExtractingRequestHandler extends ContentStreamHandlerBase {
    private static final String LITERAL = "literal.";
    private static final String FMAP = "fmap.";
    private static final String CONTENT = "content";

    /** Built on first use: loading Tika's parsers takes a while and only /update/extract needs them. */
    private static final class Tika {
        static final AutoDetectParser PARSER = new AutoDetectParser();
    }

    @Override
    protected ContentStreamLoader newLoader(SolrQueryRequest req, UpdateRequestProcessor processor) {
        return new ContentStreamLoader() {
            @Override
            public void load(SolrQueryRequest req, SolrQueryResponse rsp, ContentStream stream,
                    UpdateRequestProcessor processor) throws Exception {
                extract(req, rsp, stream, processor);
            }
        };
    }

    private static void extract(SolrQueryRequest req, SolrQueryResponse rsp, ContentStream stream,
            UpdateRequestProcessor processor) throws Exception {
        SolrParams params = req.getParams();
        String resourceName = params.get("resource.name");
        boolean extractOnly = params.getBool("extractOnly", false);

        Metadata metadata = new Metadata();
        if (resourceName != null)
            metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, resourceName);
        if (stream.getContentType() != null)
            metadata.set(Metadata.CONTENT_TYPE, stream.getContentType());

        ContentHandler text = extractOnly && !"text".equals(params.get("extractFormat"))
                ? new ToXMLContentHandler() : new BodyContentHandler(-1);
        ParseContext context = new ParseContext();
        context.set(Parser.class, Tika.PARSER); // embedded documents (archives, attachments) too
        try (InputStream in = stream.getStream()) {
            Tika.PARSER.parse(in, text, metadata, context);
        } catch (Exception e) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                    "Could not extract text from " + (resourceName == null ? "the content" : resourceName)
                            + ": " + e.getMessage(), e);
        }

        if (extractOnly) {
            String key = resourceName != null ? resourceName : stream.getName() != null ? stream.getName() : CONTENT;
            NamedList<Object> meta = new NamedList<>();
            for (String name : metadata.names())
                meta.add(name, Arrays.asList(metadata.getValues(name)));
            rsp.add(key, text.toString());
            rsp.add(key + "_metadata", meta);
            return;
        }

        IndexSchema schema = req.getSchema();
        String uprefix = params.get("uprefix");
        boolean lowerNames = params.getBool("lowernames", false);
        boolean literalsOverride = params.getBool("literalsOverride", true);
        SolrInputDocument doc = new SolrInputDocument();

        Set<String> literalFields = new HashSet<>();
        for (Iterator<String> it = params.getParameterNamesIterator(); it.hasNext(); ) {
            String param = it.next();
            if (!param.startsWith(LITERAL))
                continue;
            String field = fieldName(param.substring(LITERAL.length()), params, schema, uprefix);
            literalFields.add(field);
            for (String value : params.getParams(param))
                doc.addField(field, value);
        }

        List<String[]> extracted = new ArrayList<>();
        for (String name : metadata.names())
            extracted.add(prepend(lowerNames ? lowerName(name) : name, metadata.getValues(name)));
        String body = text.toString().strip();
        if (!body.isEmpty())
            extracted.add(new String[] {CONTENT, body});

        for (String[] nameAndValues : extracted) {
            String field = fieldName(nameAndValues[0], params, schema, uprefix);
            if (literalsOverride && literalFields.contains(field))
                continue;
            SchemaField sf = schema.getFieldOrNull(field);
            for (int i = 1; i < nameAndValues.length; i++) {
                // an extracted value never makes a single-valued field multi-valued: the first one stays
                if (sf != null && !sf.multiValued() && doc.containsKey(field))
                    break;
                doc.addField(field, nameAndValues[i]);
            }
        }

        AddUpdateCommand cmd = new AddUpdateCommand(req);
        cmd.solrDoc = doc;
        cmd.overwrite = params.getBool(UpdateParams.OVERWRITE, true);
        cmd.commitWithin = params.getInt(UpdateParams.COMMIT_WITHIN, -1);
        processor.processAdd(cmd);
    }

    /** fmap.NAME renames NAME (one step); a name the schema does not know then gets the uprefix. */
    private static String fieldName(String name, SolrParams params, IndexSchema schema, String uprefix) {
        String field = params.get(FMAP + name, name);
        if (uprefix != null && schema.getFieldOrNull(field) == null)
            field = uprefix + field;
        return field;
    }

    /** lowernames=true: "Content-Type" becomes "content_type", "dc:title" becomes "dc_title". */
    private static String lowerName(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    @Override
    public Name getPermissionName(AuthorizationContext request) {
        return Name.UPDATE_PERM;
    }

    @Override
    public String getDescription() {
        return "Adds documents whose text Apache Tika extracts from the posted content";
    }
}
