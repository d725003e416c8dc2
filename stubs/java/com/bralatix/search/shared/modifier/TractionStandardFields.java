// Stand-in for the host server's standard indexing modifier: sets a journal document's standard
// fields, then adds its content.
package com.bralatix.search.shared.modifier;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.User;
import com.bralatix.sdk.search.AbstractIndexingDocument;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.IndexingModifierException;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import java.util.Date;

public final class TractionStandardFields {
    private TractionStandardFields() {}

    public static void apply(AbstractIndexingDocument<?, ?, ?> doc) throws IndexingModifierException {
        Document source = doc.getSourceDocument();
        String localId = source.getDocumentIdForSearchIndex();
        doc.setField("id", doc.getIndexingContext().getEngine().getSearchConnector().addCollectionToId(localId));
        doc.setField("id_unique", localId);
        doc.setField("status", String.valueOf(Status.PUBLISHED.getChar()));
        doc.setBoost(0);
        if (source instanceof Entry entry) {
            common(doc, entry.getId(), "entry", entry.getProject(), entry.getTitle(), entry.getCreated(), entry.getAuthor());
            doc.setField("source", "/traction?rec=" + entry.getId());
            doc.setField("text_head", head(Transformer.htmlToTextOnly().transform(entry.getBody())));
        } else if (source instanceof File file) {
            common(doc, file.getId(), "file", file.getProject(), file.getFilename(), file.getCreated(), file.getAuthor());
            doc.setField("source", "/traction/file/" + file.getPath());
            doc.setField("filename", file.getFilename());
            doc.setField("mimetype", file.getMimetype());
            doc.setField("description", file.getDescription());
            if (file instanceof Attachment attachment) doc.setField("tractionid", attachment.getEntry().getName());
        }
        doc.addContent();
    }

    private static void common(AbstractIndexingDocument<?, ?, ?> doc, int id, String type, Project project, String title, Date created, User author)
            throws IndexingModifierException {
        doc.setField("documentid", id);
        doc.setField("type", type);
        doc.setField("p", project.getId());
        doc.setField("title", title);
        doc.setField("creationdate", created);
        doc.setField("author", author.getDisplayName());
        doc.setField("authorid", author.getId());
    }

    private static String head(String text) {
        return text == null ? null : SnippetUtil.truncateTokenized(StringUtil.collapseAndNormalizeWhitespace(text, true), 300, "...");
    }
}
