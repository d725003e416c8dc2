// Stand-in for the host server: one short example host that does the host's part for the plug-ins.
package example;

import com.bralatix.oauth.server.OAuthServletProvider;
import com.bralatix.sdk.ServletRegistrar;
import core.traction.Engine;
import core.traction.journal.atom.User_;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import tsi.http.TsiServletRequest;

/**
 * The example host. {@code serve} starts Jetty with the plug-in servlets; the other commands call
 * the plug-ins for the remaining jobs and print what comes back (see README.md).
 */
public class Host {
    static final String SESSION_COOKIE = "host_session";

    /** Host sessions: cookie value to user name. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            case "serve" -> {
                int port = Integer.parseInt(System.getProperty("port", System.getenv().getOrDefault("PORT", "8080")));
                Server server = start(port);
                System.out.println("example host on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
                server.join();
            }
            case "solr" -> SolrCommands.main(Arrays.copyOfRange(args, 1, args.length));
            case "azure" -> AzureCommands.main(Arrays.copyOfRange(args, 1, args.length));
            default -> {
                System.err.println("usage: ./run serve | see README.md for the commands");
                System.exit(2);
            }
        }
    }

    /** Starts Jetty on 127.0.0.1 ({@code port} 0 takes a free one) with the host's routes and the plug-ins' servlets. */
    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Every request reaches the servlets as the host's request, with the session's user.
        Filter hostRequest = (request, response, chain) -> chain.doFilter(
                new TsiServletRequest((HttpServletRequest) request, sessionUser((HttpServletRequest) request)), response);
        context.addFilter(new FilterHolder(hostRequest), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new LoginPage()), "/traction");
        context.addServlet(new ServletHolder(new SolrCommands.ViewServlet()), "/traction/view/*");
        for (String path : new String[] {"/traction/signin", "/traction/oidc", "/traction/session"}) {
            context.addServlet(new ServletHolder(new AzureCommands.Routes()), path);
        }
        new OAuthServletProvider().registerServlets(new ServletRegistrar() {
            @Override
            public void addServlet(HttpServlet servlet, String path) {
                context.addServlet(new ServletHolder(servlet), path);
            }

            @Override
            public void addServletWildcardPath(HttpServlet servlet, String pathPrefix) {
                context.addServlet(new ServletHolder(servlet), pathPrefix + "*");
            }
        });
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The session's user, the visitor without a session cookie, null for an unknown session. */
    private static User_ sessionUser(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (SESSION_COOKIE.equals(cookie.getName())) {
                    String name = SESSIONS.get(cookie.getValue());
                    return name == null ? null : new User_(name);
                }
            }
        }
        return User_.VISITOR;
    }

    /** Host users and their passwords, from {@code users.properties} in the example's data. */
    static Properties users() throws IOException {
        Properties users = new Properties();
        try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("users.properties").toPath())) {
            users.load(in);
        }
        return users;
    }

    /** The host's login page {@code /traction?handler=auth&page=login&returnto=...}. */
    static class LoginPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if ("logout".equals(req.getParameter("type"))) {
                AzureCommands.Routes.logout(req, resp);
                return;
            }
            if (!"auth".equals(req.getParameter("handler")) || !"login".equals(req.getParameter("page"))) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String returnTo = req.getParameter("returnto") == null ? "/" : req.getParameter("returnto");
            resp.setContentType("text/html; charset=utf-8");
            resp.getWriter().write("<form method=\"post\" action=\"/traction\">"
                    + "<input type=\"hidden\" name=\"handler\" value=\"auth\"><input type=\"hidden\" name=\"page\" value=\"login\">"
                    + "<input type=\"hidden\" name=\"returnto\" value=\"" + returnTo.replace("&", "&amp;").replace("\"", "&quot;") + "\">"
                    + "User <input name=\"user\"> Password <input name=\"password\" type=\"password\"> <button>Sign in</button></form>");
        }

        /** Signs in a host user and returns to {@code returnto}. */
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String user = req.getParameter("user");
            String password = req.getParameter("password");
            if (user == null || password == null || !password.equals(users().getProperty(user))) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Wrong user name or password");
                return;
            }
            String session = UUID.randomUUID().toString();
            SESSIONS.put(session, user);
            Cookie cookie = new Cookie(SESSION_COOKIE, session);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            resp.addCookie(cookie);
            String returnTo = req.getParameter("returnto");
            resp.sendRedirect(returnTo == null || !returnTo.startsWith("/") ? "/" : returnTo);
        }
    }
}
