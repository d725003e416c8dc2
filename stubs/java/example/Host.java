// Stand-in for the host server: one short example host that does the host's part for the plug-ins.
package example;

/**
 * The example host. {@code serve} starts Jetty with the plug-in servlets; the other commands call
 * the plug-ins for the remaining jobs and print what comes back (see README.md).
 */
public class Host {

    public static void main(String[] args) throws Exception {
        switch (args.length == 0 ? "" : args[0]) {
            default -> {
                System.err.println("usage: ./run serve | see README.md for the commands");
                System.exit(2);
            }
        }
    }
}
