// Stand-in for the host server's SDK: a user directory, loaded from userdirectory/<name>.properties in
// the host's system folder, which names its principal types, authenticators, login manager and
// password manager by class.
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDirectory {
    private static final Map<String, UserDirectory> DIRECTORIES = new ConcurrentHashMap<>();

    private final String name;
    private final Configuration config;
    private final Map<String, PrincipalType> types = new LinkedHashMap<>();
    private final List<Authenticator> authenticators = new ArrayList<>();
    private final LoginManager loginManager;
    private final PasswordManager passwordManager;

    /** The host's directory {@code name}, loaded on first use. */
    public static UserDirectory get(String name) {
        return DIRECTORIES.computeIfAbsent(name, n -> {
            Configuration config = new Configuration();
            try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("userdirectory/" + n + ".properties").toPath())) {
                config.load(in);
                return load(n, config);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A directory made from {@code config}, not registered. */
    public static UserDirectory load(String name, Configuration config) {
        return new UserDirectory(name, config);
    }

    private UserDirectory(String name, Configuration config) {
        this.name = name;
        this.config = config;
        for (String type : SimpleProperties.loadSet(config, "principal_types")) getPrincipalType(type);
        for (String authenticator : SimpleProperties.loadSet(config, "authenticators")) {
            authenticators.add(create(authenticator, new Class<?>[] {UserDirectory.class, String.class}, this, name));
        }
        loginManager = create(config.getProperty("login_manager"), new Class<?>[] {UserDirectory.class, String.class}, this, name);
        passwordManager = create(config.getProperty("password_manager"), new Class<?>[0]);
        passwordManager.init(this, config);
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className, Class<?>[] parameterTypes, Object... arguments) {
        try {
            return (T) Class.forName(className).getConstructor(parameterTypes).newInstance(arguments);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ConfigurationException("Cannot create " + className + ": " + e);
        }
    }

    public String getName() {
        return name;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** False for a directory set up only to be tried out ({@code for_use=false}). */
    public boolean isForUse() {
        return config.getBooleanProperty("for_use", true);
    }

    /** The principal type {@code name} ({@code principal_type.<name>} names its class), loaded on first use. */
    public synchronized <T extends PrincipalType> T getOrLoadPrincipalType(String typeName, Class<T> type) {
        PrincipalType loaded = types.get(typeName);
        if (loaded == null && config.getProperty("principal_type." + typeName) != null) {
            Configuration typeConfig = new Configuration();
            typeConfig.setProperty("name", typeName);
            loaded = create(config.getProperty("principal_type." + typeName), new Class<?>[] {Configuration.class, UserDirectory.class},
                    typeConfig, this);
            types.put(typeName, loaded);
        }
        return type.isInstance(loaded) ? type.cast(loaded) : null;
    }

    public PrincipalType getPrincipalType(String typeName) {
        return getOrLoadPrincipalType(typeName, PrincipalType.class);
    }

    public synchronized List<PrincipalType> getPreferredPrincipalTypes() {
        return new ArrayList<>(types.values());
    }

    /** The directory's authenticators: verifies with the first; finds any of them by class. */
    public Authenticator getAuthenticator() {
        return new Authenticator() {
            @Override
            public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException {
                authenticators.get(0).verifyLogin(req, res, login);
            }

            @Override
            public <T> T getAuthenticator(Class<T> type) {
                return authenticators.stream().map(a -> a.getAuthenticator(type)).filter(a -> a != null).findFirst().orElse(null);
            }
        };
    }

    /** The login method {@code methodName} of the directory's external-service authenticators, or null. */
    public LoginMethod getLoginMethod(String methodName) {
        for (Authenticator authenticator : authenticators) {
            LoginMethod method = authenticator instanceof AbstractExternalServiceAuthenticator external ? external.getLoginMethod(methodName) : null;
            if (method != null) return method;
        }
        return null;
    }

    public LoginManager getLoginManager(TractionRequest req) {
        return loginManager;
    }

    public PasswordManager getPasswordManager() {
        return passwordManager;
    }
}
