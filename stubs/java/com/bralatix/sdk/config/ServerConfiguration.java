// Stand-in for the host server's SDK: the server's configuration, from the example's data folder.
package com.bralatix.sdk.config;

import com.bralatix.sdk.ServerSettings;
import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class ServerConfiguration {
    private static final ServerConfiguration INSTANCE = new ServerConfiguration();

    private final Server server = new Server();

    public static ServerConfiguration getInstance() {
        return INSTANCE;
    }

    public Server getServer() {
        return server;
    }

    /** The running server. */
    public static class Server {
        private ServerSettings settings;

        /** The settings of {@code server.properties} in the host's system folder. */
        public synchronized ServerSettings getSettings() {
            if (settings == null) {
                settings = new ServerSettings();
                try (InputStream in = Files.newInputStream(Engine.config.getMappedSystemFile("server.properties").toPath())) {
                    settings.load(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return settings;
        }
    }
}
