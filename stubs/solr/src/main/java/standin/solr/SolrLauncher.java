// Stand-in: launcher of the real Solr server (Solr 9.10.1 in SolrCloud mode) that the Solr plug-in talks to,
// for the example host and tests. One node on 127.0.0.1 (port 8983, context /solr) with an embedded ZooKeeper,
// and the plug-in's configset "traction" uploaded; the plug-in creates its collection itself. Run by start.sh.
package standin.solr;

import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.embedded.JettyConfig;

public final class SolrLauncher {
    /** Arguments: Solr's state folder (must not exist yet), the configset's folder (holding solrconfig.xml). */
    public static void main(String[] args) throws Exception {
        try {
            start(args);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1); // Solr's and ZooKeeper's threads would keep a half-started server alive
        }
        new CountDownLatch(1).await();
    }

    private static void start(String[] args) throws Exception {
        Path home = Path.of(args[0]).toAbsolutePath();
        Path configset = Path.of(args[1]).toAbsolutePath();
        int port = 8983;

        System.setProperty("host", "127.0.0.1");
        System.setProperty("zookeeper.admin.enableServer", "false"); // ZooKeeper's admin page would listen on 8080

        JettyConfig jetty = JettyConfig.builder().setPort(port).setContext("/solr").build();
        MiniSolrCloudCluster cluster =
                new MiniSolrCloudCluster(1, home, MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML, jetty);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                cluster.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        cluster.uploadConfigSet(configset, "traction");
        System.out.println("Solr ready: http://127.0.0.1:" + port + "/solr with configset traction");
    }
}
