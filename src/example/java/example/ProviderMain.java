/*
 * Runs the example provider: it registers a GreeterImpl, starts the server, installs a shutdown
 * hook that calls destroy, then blocks the main thread so the process keeps serving until the JVM
 * exits.
 */
package example;

import com.mivaro.rsf.provider.ServicePublisher;

/**
 * The example provider: publishes GreeterImpl and serves until it is stopped.
 */
public class ProviderMain {

    public static void main(String[] args) throws Exception {
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();
        // The hook is the only place destroy is called, because main never returns on its own; it
        // runs on normal JVM shutdown, such as an interrupt signal.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                ServicePublisher.destroy();
            }
        });
        System.out.println("Greeter v1 published.");
        // A thread that joins itself waits for its own end, which never comes, so main blocks here
        // until the JVM is shut down.
        Thread.currentThread().join();
    }
}
