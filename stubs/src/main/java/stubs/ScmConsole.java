// Stand-in for the SCM configuration centre's console (not available): sets a global config, the properties
// text that the SCM client stand-in reads from ZooKeeper node /scm/global/<name>.
package stubs;

import java.io.File;
import java.nio.file.Files;

import org.apache.zookeeper.ZooKeeper;

/**
 * Run: java stubs.ScmConsole &lt;zkConnect&gt; &lt;configName&gt; &lt;file&gt;, e.g. rsf.global.
 */
public class ScmConsole {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("Usage: java stubs.ScmConsole <zkConnect> <configName> <file>");
            System.exit(2);
        }
        ZooKeeper zk = Centre.connect(args[0]);
        try {
            Centre.write(zk, "/scm/global/" + args[1], Files.readAllBytes(new File(args[2]).toPath()));
            System.out.println("Set " + args[1] + " from " + args[2] + ".");
        } finally {
            zk.close();
        }
    }
}
