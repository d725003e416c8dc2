// Stand-in for the host server's administration: the journal's properties, read from
// journal/journal.properties in the host's system folder and then kept in memory.
package tsi.admin;

import com.bralatix.sdk.props.SimpleProperties;
import core.traction.Engine;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ServerAdmin {
    private ServerAdmin() {}

    private static final JournalInfo JOURNAL = new JournalInfo();

    public static JournalInfo getJournalInfo() {
        return JOURNAL;
    }

    public static final class JournalInfo {
        private final JournalDataInterpreter data = new JournalDataInterpreter();

        public JournalDataInterpreter getJournalDataInterpreter() {
            return data;
        }
    }

    public static final class JournalDataInterpreter {
        private SimpleProperties.PropertiesGetProperty props;

        /** The journal's own properties (no server defaults), changeable in memory. */
        public synchronized SimpleProperties.PropertiesGetProperty getPropertiesNoDefaults() {
            if (props == null) {
                props = new SimpleProperties.PropertiesGetProperty();
                Path file = Engine.config.getMappedSystemFile("journal/journal.properties").toPath();
                if (Files.exists(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        props.load(in);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            return props;
        }
    }
}
