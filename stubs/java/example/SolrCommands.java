// Stand-in for the host server: the example host's part for the Solr plug-in. It creates the Solr
// engine from its configuration and registers it as "solr", makes the batches and queries the host
// would, serves the plug-in's views and its tag, and prints what comes back (see README.md).
package example;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.search.AbstractSearchResult;
import com.bralatix.sdk.search.BatchForAdd;
import com.bralatix.sdk.search.BatchForMetadataAdd;
import com.bralatix.sdk.search.BatchForMetadataUpdate;
import com.bralatix.sdk.search.BatchForRemove;
import com.bralatix.sdk.search.BatchForUpdate;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.TrackedDocumentId;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.search.solr.SolrConfig;
import com.bralatix.search.solr.SolrConnector;
import com.bralatix.search.solr.SolrEngine;
import com.bralatix.search.solr.SolrQuery;
import com.bralatix.search.solr.SolrQueryResult;
import com.bralatix.search.solr.sdl.tag.SolrDocumentField;
import com.bralatix.search.solr.view.SolrAdmin;
import com.bralatix.search.solr.view.TestSolrIndex;
import core.traction.Engine;
import core.traction.journal.atom.User_;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;

public final class SolrCommands {
    private SolrCommands() {}

    /** The plug-in's views, by the name the host's view route takes: /traction/view/NAME. */
    static final Map<String, Function<ViewAssembly, TractionView>> VIEWS = Map.of("SolrAdmin", SolrAdmin::new, "TestSolrIndex", TestSolrIndex::new);

    /** The engine "solr": created from the host's configuration of it (settings/solr.properties) and registered, once. */
    public static synchronized SolrEngine engine() {
        if (SearchEngine.get(SolrConfig.ENGINE_NAME) == null) {
            Configuration config = new Configuration();
            try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("settings/solr.properties").toPath())) {
                config.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            SolrEngine engine = new SolrEngine(config);
            if (!engine.isUsable()) throw new IllegalStateException("Solr is not enabled for the journal or may not be used");
            SearchEngine.register(SolrConfig.ENGINE_NAME, engine);
        }
        return SolrEngine.get();
    }

    public static SolrConnector connector() {
        return engine().getSearchConnector();
    }

    /** A request of a journal user (the visitor for an unknown name) to {@code url}. */
    public static Context context(String user, TractionUrl url, PrintWriter out) {
        User u = Journal.get().getUser(user);
        return new Context(u != null ? u : new User(0, "visitor", "Visitor", false), url, out);
    }

    /** The journal's document with this index id ("project.type.id"). */
    public static Document document(String id) {
        return allDocuments().stream().filter(d -> d.getDocumentIdForSearchIndex().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no journal document " + id));
    }

    public static List<Document> allDocuments() {
        return Stream.concat(Journal.get().getEntries().stream(), Journal.get().getFiles().stream()).map(d -> (Document) d).toList();
    }

    /** {@code name=value} arguments; a name may repeat. */
    static Map<String, List<String>> parameters(List<String> args) {
        Map<String, List<String>> ret = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 1) throw new IllegalArgumentException("expected name=value: " + arg);
            ret.computeIfAbsent(arg.substring(0, eq), n -> new ArrayList<>()).add(arg.substring(eq + 1));
        }
        return ret;
    }

    static Map<String, String> first(Map<String, List<String>> params) {
        Map<String, String> ret = new LinkedHashMap<>();
        params.forEach((name, values) -> ret.put(name, values.get(0)));
        return ret;
    }

    /** Runs a search ({@code id=} for a single document) as the journal's administrator alice. */
    public static SolrQueryResult search(Map<String, List<String>> params) {
        Context context = context("alice", new TractionUrl("/traction", first(params)), new PrintWriter(System.out, true));
        String project = first(params).get("project");
        JournalRequest jrequest = new JournalRequest(context, project == null ? null : Journal.get().getProject(Integer.parseInt(project)));
        jrequest.setResultsOffset(Integer.parseInt(first(params).getOrDefault("offset", "0")));
        jrequest.setMaxResults(Integer.parseInt(first(params).getOrDefault("max", "10")));
        SolrQuery query = params.containsKey("id") ? engine().getSingleDocumentBaseQuery(context, first(params).get("id"))
                : engine().createQuery(context, new SearchQuery.Parameters(params));
        return query.run(jrequest);
    }

    /** Renders a view of the plug-in for a user; the page, or the refusal, goes to {@code out}. */
    public static void view(String name, String user, Map<String, String> params, PrintWriter out) throws IOException {
        Function<ViewAssembly, TractionView> view = VIEWS.get(name);
        if (view == null) throw new IllegalArgumentException("no view " + name);
        engine();
        try {
            view.apply(new ViewAssembly(context(user, new TractionUrl("/traction/view/" + name, params), out))).generate();
        } catch (ViewCompleteException e) {
            // the view answered already
        }
        out.flush();
    }

    /** The host's view route /traction/view/NAME, as the signed-in user. */
    static class ViewServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String user;
            try {
                user = ((TsiServletRequest) req).getUser().getName();
            } catch (AuthException e) {
                user = User_.VISITOR.getName();
            }
            Map<String, String> params = new LinkedHashMap<>();
            req.getParameterMap().forEach((name, values) -> params.put(name, values[0]));
            StringWriter page = new StringWriter();
            try {
                view(req.getPathInfo() == null ? "" : req.getPathInfo().substring(1), user, params, new PrintWriter(page));
            } catch (IllegalArgumentException e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                return;
            } catch (MessageException e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }
            resp.setContentType("text/html; charset=utf-8");
            resp.getWriter().write(page.toString());
        }
    }

    public static void main(String[] args) throws Exception {
        String command = args.length == 0 ? "" : args[0];
        List<String> rest = Arrays.asList(args).subList(Math.min(1, args.length), args.length);
        Context admin = context("alice", new TractionUrl("/traction", Map.of()), new PrintWriter(System.out, true));
        SolrConnector connector = command.isEmpty() ? null : connector();
        switch (command) {
            case "index" -> {
                List<Document> docs = rest.isEmpty() ? allDocuments() : rest.stream().map(SolrCommands::document).toList();
                connector.addToIndex(admin, new BatchForAdd(1, docs));
                printTracked(docs);
            }
            case "index-metadata" -> {
                List<Document> docs = rest.isEmpty() ? allDocuments() : rest.stream().map(SolrCommands::document).toList();
                connector.addMetadataToIndex(admin, new BatchForMetadataAdd(1, docs));
                printTracked(docs);
            }
            case "update" -> {
                connector.updateInIndex(admin, new BatchForUpdate(1, List.of(document(rest.get(0)))));
                printTracked(List.of(document(rest.get(0))));
            }
            case "update-metadata" -> {
                connector.updateMetadataInIndex(admin, new BatchForMetadataUpdate(1, List.of(document(rest.get(0)))));
                printTracked(List.of(document(rest.get(0))));
            }
            case "remove" -> {
                if (rest.get(0).equals("all")) {
                    connector.removeAll(admin);
                    System.out.println("removed all");
                } else {
                    connector.removeFromIndex(admin, new BatchForRemove(1, List.of(TrackedDocumentId.createInstance(rest.get(0)))));
                    System.out.println("removed " + rest.get(0) + ", tracked: " + connector.tracker().get(TrackedDocumentId.createInstance(rest.get(0))));
                }
            }
            case "search" -> print(search(parameters(rest)));
            case "collection" -> collection(connector, admin, rest);
            case "searchable" -> {
                Iterator<TrackedDocumentId> ids = connector.getSearchableDocuments(admin, new SearchQuery.Parameters(parameters(rest)), new DocumentTrackerOperations.OperationEvents() {});
                int n = 0;
                for (; ids.hasNext(); n++) System.out.println("  " + ids.next().id());
                System.out.println(n + " searchable documents");
            }
            case "product" -> System.out.println(engine().getProductDisplay(admin));
            case "view" -> {
                Map<String, String> params = first(parameters(rest.subList(1, rest.size())));
                String user = params.containsKey("user") ? params.remove("user") : "alice";
                try {
                    view(rest.get(0), user, params, new PrintWriter(System.out));
                } catch (MessageException e) {
                    System.out.println("message: " + e.getMessage());
                }
            }
            case "field" -> {
                Configuration config = new Configuration();
                config.putAll(first(parameters(rest)));
                System.out.println("SolrDocumentField value: " + new SolrDocumentField(config).getValue());
            }
            default -> {
                System.err.println("usage: ./run solr index|index-metadata [ID...] | update|update-metadata ID | remove ID|all | search NAME=VALUE...");
                System.err.println("       | collection check|create|delete|optimize|set NAME|forget... | searchable | product | view SolrAdmin|TestSolrIndex [user=U] [NAME=VALUE...] | field value=V");
                System.exit(2);
            }
        }
    }

    /** Collection operations, in order; each prints what comes back. */
    private static void collection(SolrConnector connector, Context admin, List<String> ops) throws Exception {
        for (int i = 0; i < ops.size(); i++) {
            switch (ops.get(i)) {
                case "check" -> System.out.println("check: " + connector.checkCollectionExists(admin));
                case "create" -> System.out.println("create: " + connector.createNonExistentCollection(admin));
                case "delete" -> {
                    connector.deleteCollection(admin);
                    System.out.println("delete: done");
                }
                case "optimize" -> {
                    connector.optimize(admin);
                    System.out.println("optimize: done");
                }
                case "set" -> System.out.println("set: " + connector.setCollection(admin, ops.get(++i)));
                case "forget" -> System.out.println("forget: " + connector.forgetCollection(admin));
                default -> throw new IllegalArgumentException("unknown collection operation " + ops.get(i));
            }
        }
    }

    private static void printTracked(List<Document> docs) {
        for (Document doc : docs) {
            System.out.println("  " + doc.getDocumentIdForSearchIndex() + ": " + connector().tracker().get(TrackedDocumentId.createInstance(doc.getDocumentIdForSearchIndex())));
        }
    }

    private static void print(SolrQueryResult result) {
        if (result.getError() != null) {
            System.out.println("search failed (HTTP " + result.getError().getHttpResponseStatusCode() + "): " + result.getError().getMessage());
            return;
        }
        System.out.println("count " + result.getCount() + ", offset " + result.getOffset() + ", query " + result.getProperties().getProperty("time_query")
                + " ms, total " + result.getProperties().getProperty("time_total") + " ms");
        SearchResultIterator<?> hits = result.getSearchResultIterator();
        while (hits.hasNext()) {
            AbstractSearchResult<?> hit = hits.next();
            System.out.println("  " + hit.getDocumentId() + "  " + hit.getProperties().getProperty("title"));
            System.out.println("      " + hit.getSnippetText());
        }
        for (FacetResult<?, ?> facet : result.getAllFacetResults()) {
            System.out.println("  facet " + facet.getFacet().name() + ":");
            facet.getBuckets().forEachRemaining(bucket -> System.out.println("    " + bucket.getDisplayName() + ": " + bucket.getHitCount()
                    + "  " + bucket.getUrlForFilteredSearch(Context::getUrl)));
        }
    }
}
