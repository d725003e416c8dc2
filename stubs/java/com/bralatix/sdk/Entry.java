// Stand-in for the host server's SDK: a journal entry (from the example's journal data).
package com.bralatix.sdk;

import com.bralatix.sdk.search.Document;
import java.util.Date;

public class Entry implements Document {
    private final int id;
    private final Project project;
    private final User author;
    private final Date created;
    private final String title;
    private final String body;

    public Entry(int id, Project project, User author, Date created, String title, String body) {
        this.id = id;
        this.project = project;
        this.author = author;
        this.created = created;
        this.title = title;
        this.body = body;
    }

    public int getId() {
        return id;
    }

    public Project getProject() {
        return project;
    }

    public User getAuthor() {
        return author;
    }

    public Date getCreated() {
        return created;
    }

    public String getTitle() {
        return title;
    }

    /** The entry's content, HTML. */
    public String getBody() {
        return body;
    }

    @Override
    public String getDocumentIdForSearchIndex() {
        return project.getId() + ".entry." + id;
    }

    @Override
    public String toString() {
        return "entry " + id;
    }
}
