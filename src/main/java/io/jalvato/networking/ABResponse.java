package io.jalvato.networking;

/**
 * A server's answer; status stays 0 when the request did not reach the server.
 */
public class ABResponse {
    public String body;
    int status;

    public boolean isFailed() {
        return status < 200 || status >= 300;
    }
}
