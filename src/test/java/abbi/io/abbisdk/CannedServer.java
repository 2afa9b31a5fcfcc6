/*
 * Answers each request with a canned status and body chosen by the first matching path prefix, so
 * client code can meet compressed, Base64, empty, error and non-JSON replies. Prefixes are tested
 * in order with startsWith, so "/gzip/x" or "/errors" match too. Any other path gets {"ok":true}
 * with status 200, and reply sends the chosen status and body.
 */
package abbi.io.abbisdk;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import stubs.StubServer;

/**
 * Test server on 127.0.0.1 with one fixed answer per path start: /gzip, /base64, /empty (204), /error (500
 * with code 7), /mfa; any other path answers {"ok":true}.
 */
class CannedServer extends StubServer {
    CannedServer() throws IOException {
    }

    @Override
    protected void answer(Request request, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        int status = 200;
        if (path.startsWith("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the GZIP stream writes its trailer, so the bytes are read only after the try
            // block.
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write("{\"ok\":\"gzip\"}".getBytes(StandardCharsets.UTF_8));
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        } else if (path.startsWith("/base64")) {
            // NO_WRAP keeps the Base64 text on one line, with no trailing newline.
            body = Base64.encode("{\"ok\":\"base64\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } else if (path.startsWith("/empty")) {
            status = 204;
            body = new byte[0];
        } else if (path.startsWith("/error")) {
            // When this body reaches ApiClient's onComplete, it becomes an Error with message "7".
            status = 500;
            body = "{\"code\":7}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/mfa")) {
            // A status 200 answer whose body is not JSON.
            body = "MFA=ab==".getBytes(StandardCharsets.UTF_8);
        }
        reply(exchange, status, body);
    }
}
