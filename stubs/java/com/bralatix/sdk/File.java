// Stand-in for the host server's SDK: a journal file (from the example's journal data).
package com.bralatix.sdk;

import com.bralatix.sdk.search.Document;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

public class File implements Document {
    private final int id;
    private final Project project;
    private final User author;
    private final Date created;
    private final String path;
    private final String mimetype;
    private final String description;
    private final java.io.File data;

    public File(int id, Project project, User author, Date created, String path, String mimetype, String description, java.io.File data) {
        this.id = id;
        this.project = project;
        this.author = author;
        this.created = created;
        this.path = path;
        this.mimetype = mimetype;
        this.description = description;
        this.data = data;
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

    /** The journal path, e.g. "files/notes.txt". */
    public String getPath() {
        return path;
    }

    public String getFilename() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getMimetype() {
        return mimetype;
    }

    public String getContentType() {
        return mimetype;
    }

    public String getDescription() {
        return description;
    }

    public long getByteSize() {
        return data.length();
    }

    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(data.toPath());
    }

    @Override
    public String getDocumentIdForSearchIndex() {
        return project.getId() + ".file." + id;
    }

    @Override
    public String toString() {
        return "file " + path;
    }
}
