// Stand-in for the warning service at warning.service.url (not available): logs each warning that
// util/WarningService POSTs and replies "ok" (WarningService only logs the reply).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarningReceiver implements HttpHandler {

    private static Logger logger = LoggerFactory.getLogger(WarningReceiver.class);

    private final List<String> warnings = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = Centre.readBody(exchange);
        warnings.add(body);
        logger.warn("Warning received: {}", body);
        Centre.reply(exchange, "ok");
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
