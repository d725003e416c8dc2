// Stand-in for the host server's SDK: the server's configuration, from the example's data folder.
package com.bralatix.sdk.config;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.ServerSettings;
import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import tsi.admin.ServerAdmin;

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

        /** The stand-in has no licences. */
        public LicenseRules getLicenseRules() {
            return component -> false;
        }
    }

    public interface LicenseRules {
        boolean componentLicensed(String component);
    }

    public SearchFactory getSearchFactory() {
        return new SearchFactory();
    }

    public PluginFactory getPluginFactory() {
        return new PluginFactory();
    }

    /** The journal's settings of its external search engines: journal properties {@code engine_name}. */
    public static class SearchFactory {
        public String getExternalSearchProperty(String engineName, String name) {
            return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults().getProperty(engineName + "_" + name);
        }

        /** A null value removes the setting. */
        public void setExternalSearchProperty(String engineName, String name, String value) {
            var props = ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesNoDefaults();
            if (value == null) props.remove(engineName + "_" + name);
            else props.setProperty(engineName + "_" + name, value);
        }
    }

    /** The installed plug-ins. */
    public static class PluginFactory {
        public Plugin getPlugin(String id) {
            return new Plugin();
        }
    }
}
