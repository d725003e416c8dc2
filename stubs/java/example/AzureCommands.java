// Stand-in for the host server: the example host's commands for the Azure AD user directory
// (./run azure <command> ...), and its HTTP side for signing in through Microsoft (Routes).
package example;

import com.bralatix.azuread.admin.AzureADLogin;
import com.bralatix.azuread.admin.principal.AzureADType;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractExternalServiceAuthenticator;
import com.bralatix.sdk.admin.ChangePasswordException;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginMethod;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.SessionLoginManager;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewCompleteException;
import core.traction.Engine;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.atom.User_;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.eclipse.jetty.server.Server;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;
import tsi.util.ThreadLocalData_;

/** The commands are listed in README.md; each prints what the plug-in answers. */
public class AzureCommands {
    static final String DIRECTORY = "azuread";

    public static void main(String[] argv) throws Exception {
        List<String> args = new ArrayList<>(List.of(argv));
        Context ctx = context(option(args, "--as", "alice"));
        boolean email = args.remove("--email");
        boolean account = args.remove("--account");
        int max = Integer.parseInt(option(args, "--max", "50"));
        UserDirectory dir = UserDirectory.get(DIRECTORY);
        AzureADType type = dir.getOrLoadPrincipalType(AzureADType.NAME, AzureADType.class);
        String command = args.isEmpty() ? "" : args.remove(0);
        String arg = args.isEmpty() ? "" : args.get(0);
        switch (command) {
            case "lookup" -> {
                PrincipalType.LookupType lookupType = switch (arg) {
                    case "groups" -> PrincipalType.LookupType.GROUP;
                    case "migration" -> PrincipalType.LookupType.USER_PRINCIPAL_MIGRATION;
                    default -> PrincipalType.LookupType.USER;
                };
                Set<String> queries = new java.util.LinkedHashSet<>(args.subList(1, args.size()));
                for (Principal p : type.lookup(ctx, null, lookupType, queries, new LookupOptions(false, false, email, account, max))) {
                    System.out.println(describe(p));
                }
            }
            case "email" -> {
                Principal found = type.findByEmailAddress(arg);
                System.out.println(found == null ? "no user has " + arg : describe(found));
            }
            case "complete" -> type.completeEmailAddresses(ctx, arg, max, false).forEach(System.out::println);
            case "show" -> show(ctx, principal(dir, type, arg));
            case "members" -> {
                List<Principal> members = new ArrayList<>();
                principal(dir, type, arg).getMembers(ctx, members);
                members.forEach(m -> System.out.println(describe(m)));
            }
            case "memberof" -> {
                List<Principal> groups = new ArrayList<>();
                principal(dir, type, arg).getMemberOf(ctx, groups);
                groups.forEach(g -> System.out.println(describe(g)));
            }
            case "contains" -> System.out.println(principal(dir, type, arg).contains(principal(dir, type, args.get(1)), new HashSet<>()));
            case "refresh" -> {
                Principal_ p = principal(dir, type, arg);
                p.refreshProfile();
                p.refresh(new PrincipalCacheFiller.Tracker(new Date()));
                System.out.println("refreshed " + describe(p) + " at " + p.getLastRefreshed());
            }
            case "picture" -> {
                Principal_ p = principal(dir, type, arg);
                for (String action : args.subList(1, args.size())) picture(p, action);
            }
            case "password" -> System.out.println(dir.getPasswordManager().getChangePasswordMessage(new User_(arg), false));
            case "change-password" -> {
                try {
                    dir.getPasswordManager().changePassword(new User_(arg), args.get(1));
                    System.out.println("changed");
                } catch (ChangePasswordException e) {
                    System.out.println("refused: " + e.getMessage());
                }
            }
            case "signin", "verify", "signout", "logout-request" -> browse(command, arg, args.contains("--tamper"));
            default -> {
                System.err.println("usage: ./run azure lookup|email|complete|show|members|memberof|contains|refresh|picture|password|"
                        + "change-password|signin|verify|signout|logout-request ... (see README.md)");
                System.exit(2);
            }
        }
    }

    private static String option(List<String> args, String name, String defaultValue) {
        int at = args.indexOf(name);
        if (at < 0 || at + 1 >= args.size()) return defaultValue;
        args.remove(at);
        return args.remove(at);
    }

    /** The context of a host user; the server setting {@code server_admins} names the administrators. */
    static Context context(String userName) {
        String admins = ServerConfiguration.getInstance().getServer().getSettings().getProperty("server_admins", "");
        return new Context(new User(0, userName, userName, Arrays.asList(admins.split("[,\\s]+")).contains(userName)), null, null);
    }

    /** A principal by email address, by "user:|group:|role:<id>", or by its encoding. */
    static Principal_ principal(UserDirectory dir, AzureADType type, String ref) {
        if (ref.contains("@")) return (Principal_) type.findByEmailAddress(ref);
        return (Principal_) Principal_.create(dir, ref.startsWith(AzureADType.NAME + ":") ? ref : AzureADType.NAME + ":" + ref);
    }

    static String describe(Principal p) {
        return p == null ? "(none)" : p.getObjectType().getDisplayName() + "\t" + p.getDisplayName() + "\t" + p.getEncoding();
    }

    private static void show(Context ctx, Principal_ p) {
        System.out.println(describe(p));
        System.out.println("name: " + p.getName() + " | full name: " + p.getFullName() + " | account: " + p.getDefaultAccountName()
                + " | host user: " + (p.getTractionUser() == null ? "-" : p.getTractionUser().getName()));
        System.out.println("email addresses: " + p.getEmailAddresses());
        Map<String, String> details = new LinkedHashMap<>();
        p.getDetails(ctx, details);
        details.forEach((label, value) -> System.out.println("  " + label + ": " + value));
        if (p.isUser()) {
            Map<String, String> profile = new TreeMap<>();
            p.addUserProfileDetails(ctx, SimpleProperties.asGetPutProperty(profile));
            System.out.println("host user profile: " + profile);
        }
    }

    private static void picture(Principal_ p, String action) throws Exception {
        switch (action) {
            case "refresh" -> System.out.println("refresh: " + p.refreshExternalProfilePicture());
            case "remove" -> System.out.println("remove: " + p.removeExternalProfilePicture());
            default -> {
                ProfilePictureProperty prop = p.getCustomProfilePictureIfPresent();
                StoredPicture stored = prop == null || !prop.isValid() ? null
                        : Engine.admin.getProfilePictureManager().getPicture(prop.getOwner(), prop.getFileName());
                if (stored == null) {
                    System.out.println("show: no picture");
                } else {
                    byte[] bytes = Files.readAllBytes(stored.getFile().toPath());
                    System.out.println("show: " + stored + " (" + bytes.length + " bytes, sha256 "
                            + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)) + ")");
                }
            }
        }
    }

    // --- signing in as a browser would, against the example host on a free port ---

    private static final Pattern FORM = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
    private static final Pattern INPUT = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"");

    private static void browse(String command, String loginHint, boolean tamper) throws Exception {
        Server server = Host.start(0);
        try {
            String host = "http://127.0.0.1:" + server.getURI().getPort();
            HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
                    .proxy(ProxySelector.getDefault()).build();
            HttpResponse<String> login = signIn(browser, host, loginHint, tamper ? AzureCommands::tamper : UnaryOperator.identity());
            System.out.println(login.body());
            switch (command) {
                case "verify" -> System.out.println(get(browser, host + "/traction/session").body());
                case "logout-request" -> {
                    Matcher sid = Pattern.compile("sid=(\\S+)").matcher(login.body());
                    String url = host + "/traction/oidc?directory=" + DIRECTORY + "&method=oidc&sid=" + (sid.find() ? sid.group(1) : "");
                    System.out.println(get(HttpClient.newHttpClient(), url).body());
                    System.out.println(get(browser, host + "/traction/session").body());
                }
                case "signout" -> {
                    HttpResponse<String> out = get(browser, host + "/traction?type=logout");
                    System.out.println(out.statusCode() + " redirect to " + out.headers().firstValue("Location").orElse("(none)"));
                    System.out.println(get(browser, host + "/traction/session").body());
                }
                default -> {}
            }
        } finally {
            server.stop();
        }
    }

    /** The host's login method form, then the stand-in's authorize (as login_hint), then the id_token back to the host. */
    static HttpResponse<String> signIn(HttpClient browser, String host, String loginHint, UnaryOperator<String> idToken) throws Exception {
        String page = get(browser, host + "/traction/signin?directory=" + DIRECTORY + "&method=oidc").body();
        Map<String, String> form = inputs(page);
        form.put("login_hint", loginHint);
        String answer = post(browser, action(page), form).body();
        Map<String, String> reply = inputs(answer);
        reply.computeIfPresent("id_token", (name, token) -> idToken.apply(token));
        return post(browser, action(answer), reply);
    }

    /** The token with one character of its payload changed (its signature no longer matches). */
    public static String tamper(String token) {
        int at = token.indexOf('.') + 5;
        return token.substring(0, at) + (token.charAt(at) == 'A' ? 'B' : 'A') + token.substring(at + 1);
    }

    private static String action(String page) {
        Matcher m = FORM.matcher(page);
        if (!m.find()) throw new IllegalStateException("no form in " + page);
        return m.group(1).replace("&amp;", "&");
    }

    public static Map<String, String> inputs(String page) {
        Map<String, String> inputs = new LinkedHashMap<>();
        Matcher m = INPUT.matcher(page);
        while (m.find()) inputs.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        return inputs;
    }

    private static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(HttpClient browser, String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append(body.isEmpty() ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return browser.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The host's HTTP side of signing in through a directory's login method: /traction/signin (the
     * method's form, which the browser posts to the service), /traction/oidc (the service's answer,
     * or its logout request), /traction/session (the session's login, verified), and sign-out
     * (/traction?type=logout, from Host.LoginPage).
     */
    static class Routes extends HttpServlet {
        private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<>();

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            TractionRequest treq = tractionRequest(req);
            TractionResponse tres = new TractionResponse();
            ThreadLocalData_.begin(User_.VISITOR, treq, tres);
            resp.setContentType("text/plain; charset=utf-8");
            UserDirectory dir = UserDirectory.get(req.getParameter("directory") == null ? DIRECTORY : req.getParameter("directory"));
            String answer;
            try {
                answer = switch (req.getServletPath()) {
                    case "/traction/signin" -> signInForm(dir, req.getParameter("method"), tres, resp);
                    case "/traction/oidc" -> serviceAnswer(dir, dir.getLoginMethod(req.getParameter("method")), treq, tres);
                    default -> session(dir, treq, tres);
                };
            } catch (UserDirectoryException e) {
                resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                answer = "refused: " + e.getMessage();
            }
            tres.getCookies().forEach((name, value) -> resp.addCookie(new Cookie(name, value)));
            resp.getWriter().println(answer);
        }

        private static String signInForm(UserDirectory dir, String method, TractionResponse tres, HttpServletResponse resp) {
            AbstractExternalServiceAuthenticator authenticator = dir.getAuthenticator().getAuthenticator(AbstractExternalServiceAuthenticator.class);
            for (LoginMethod.PublishedDetails details : authenticator.getPublishedLoginMethods(context("visitor"))) {
                if (details.name().equals(method)) {
                    resp.setContentType("text/html; charset=utf-8");
                    StringBuilder form = new StringBuilder("<p>" + details.linkText() + "</p><form method=\"post\" action=\"" + details.formActionUrl() + "\">");
                    details.formParameters().forEach((name, value) -> form.append("<input type=\"hidden\" name=\"").append(name)
                            .append("\" value=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")).append("\">"));
                    return form.append("<button>").append(details.displayName()).append("</button></form>").toString();
                }
            }
            return "no login method " + method;
        }

        private static String serviceAnswer(UserDirectory dir, LoginMethod method, TractionRequest treq, TractionResponse tres)
                throws UserDirectoryException {
            if (method.isLogoutRequest(treq)) {
                Set<String> sids = method.verifyExternalLogoutRequest(treq);
                int ended = 0;
                for (Map<String, Object> session : SESSIONS.values()) {
                    if (SessionLoginManager.getLoginInSession(session, treq) instanceof AzureADLogin login && sids.contains(login.getExternalSessionId())) {
                        session.clear();
                        ended++;
                    }
                }
                return "logout request for sessions " + sids + ": " + ended + " signed out";
            }
            Login<?> login = method.verifyExternalAuthenticationRedirect(treq);
            dir.getLoginManager(treq).addLogin(treq, tres, login);
            return "signed in: " + describe(login);
        }

        private static String session(UserDirectory dir, TractionRequest treq, TractionResponse tres) throws UserDirectoryException {
            Login<?> login = SessionLoginManager.getLoginInSession(treq.getSession(false), treq);
            if (login == null) return "no login in this session";
            dir.getAuthenticator().verifyLogin(treq, tres, login);
            return "login verified: " + describe(login);
        }

        /** Signs out: the login manager may send the browser elsewhere first; the session's login goes either way. */
        static void logout(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            TractionRequest treq = tractionRequest(req);
            TractionResponse tres = new TractionResponse();
            ThreadLocalData_.begin(User_.VISITOR, treq, tres);
            try {
                UserDirectory.get(DIRECTORY).getLoginManager(treq).removeLogin(treq, tres);
            } catch (ViewCompleteException e) {
                // the login manager has answered (a redirect)
            } catch (UserDirectoryException e) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
                return;
            } finally {
                treq.getSession(true).clear();
            }
            if (tres.getRedirect() != null) {
                resp.sendRedirect(tres.getRedirect());
            } else {
                resp.setContentType("text/plain; charset=utf-8");
                resp.getWriter().println("signed out");
            }
        }

        private static String describe(Login<?> login) {
            return "name=" + login.getName() + " principal=" + login.getPrincipal().getEncoding() + " (" + login.getPrincipal().getDisplayName()
                    + ") sid=" + (login instanceof AzureADLogin a ? a.getExternalSessionId() : "-") + " duration=" + login.getDuration() + "s";
        }

        /** The servlet request as the host hands it to a plug-in, with the attributes of its (Jetty) session. */
        @SuppressWarnings("unchecked")
        private static TractionRequest tractionRequest(HttpServletRequest req) {
            Map<String, List<String>> parameters = new LinkedHashMap<>();
            req.getParameterMap().forEach((name, values) -> parameters.put(name, List.of(values)));
            Map<String, String> cookies = new LinkedHashMap<>();
            if (req.getCookies() != null) for (Cookie c : req.getCookies()) cookies.put(c.getName(), c.getValue());
            HttpSession session = req.getSession(true);
            Map<String, Object> attributes = SESSIONS.computeIfAbsent(session.getId(), id -> new ConcurrentHashMap<>());
            return new TractionRequest(req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort(), parameters, cookies, attributes);
        }
    }
}
