// Stand-in for the host server's SDK: the journal, read from journal/journal.json in the host's
// system folder (users, projects, entries and files; file content under journal/).
package com.bralatix.sdk;

import com.bralatix.sdk.file.FileNotFoundException;
import com.google.gson.Gson;
import core.traction.Engine;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Journal {
    private static final Map<java.io.File, Journal> JOURNALS = new ConcurrentHashMap<>();

    /** The journal of the host's system folder. */
    public static Journal get() {
        return JOURNALS.computeIfAbsent(Engine.config.getMappedSystemFile("journal/journal.json"), Journal::new);
    }

    private record Data(List<UserRow> users, List<Project> projects, List<EntryRow> entries, List<FileRow> files) {}

    private record UserRow(int id, String name, String displayName, boolean serverAdmin) {}

    private record EntryRow(int id, int project, String author, String created, String title, String body) {}

    private record FileRow(int id, int project, String author, String created, String path, String mimetype, String description, Integer entry) {}

    private final Map<String, User> users;
    private final Map<Integer, Project> projects;
    private final List<Entry> entries;
    private final List<File> files;

    private Journal(java.io.File json) {
        Data data;
        try (Reader in = Files.newBufferedReader(json.toPath())) {
            data = new Gson().fromJson(in, Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        users = data.users().stream().map(u -> new User(u.id(), u.name(), u.displayName(), u.serverAdmin()))
                .collect(Collectors.toMap(User::getName, Function.identity()));
        projects = data.projects().stream().collect(Collectors.toMap(Project::getId, Function.identity()));
        entries = data.entries().stream().map(e -> new Entry(e.id(), projects.get(e.project()), users.get(e.author()),
                Date.from(Instant.parse(e.created())), e.title(), e.body())).toList();
        files = data.files().stream().map(f -> {
            java.io.File content = new java.io.File(json.getParentFile(), f.path());
            Date created = Date.from(Instant.parse(f.created()));
            return f.entry() == null
                    ? new File(f.id(), projects.get(f.project()), users.get(f.author()), created, f.path(), f.mimetype(), f.description(), content)
                    : new Attachment(f.id(), projects.get(f.project()), users.get(f.author()), created, f.path(), f.mimetype(), f.description(), content, new TractionId(String.valueOf(f.entry())));
        }).toList();
    }

    public User getUser(String name) {
        return users.get(name);
    }

    public Project getProject(int id) {
        return projects.get(id);
    }

    public List<Project> getProjects() {
        return projects.values().stream().sorted(java.util.Comparator.comparingInt(Project::getId)).toList();
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<File> getFiles() {
        return files;
    }

    public Entry getEntry(TractionId id, CJournalRequest jrequest) throws JournalException, AuthenticationException {
        return entries.stream().filter(e -> String.valueOf(e.getId()).equals(id.getName())).findFirst()
                .orElseThrow(() -> new JournalException("There is no entry " + id));
    }

    public File getFile(String path, CJournalRequest jrequest) throws AuthenticationException, DocumentLoadFailedException, FileNotFoundException {
        File file = files.stream().filter(f -> f.getPath().equals(path)).findFirst()
                .orElseThrow(() -> new FileNotFoundException("There is no file " + path));
        if (file.getByteSize() == 0L) {
            throw new DocumentLoadFailedException("The content of " + path + " can't be read");
        }
        return file;
    }
}
