/*
 * Builds a JSON request from a method, a path and an optional Param body, and sends it with
 * HttpURLConnection to JalvaTo.serverUrl joined with the path. call does the blocking exchange and
 * catches exceptions itself: a failure is logged and leaves the response at status 0 with a null
 * body. callAsync runs call on the shared executor and hands the result to the callback.
 */
package io.jalvato.networking;

import io.jalvato.JalvaTo;
import io.jalvato.Logger;
import io.jalvato.tasks.JalvaToExecutor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A JSON request to the stats server at JalvaTo.serverUrl plus the path.
 */
public class ABRequest {
    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }

    private final String method;
    private final String path;
    protected JSONObject param;

    public ABRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    public ABRequest setParameter(Param param) {
        this.param = param.toJson();
        return this;
    }

    /**
     * Sends on the executor; the callback runs there too.
     */
    public void callAsync(final Callback callback) {
        JalvaToExecutor.startTask(new Runnable() {
            @Override
            public void run() {
                // call runs on the executor thread, and the callback gets the response even when
                // the request failed.
                callback.done(ABRequest.this, call());
            }
        });
    }

    /**
     * Sends and waits for the answer.
     */
    ABResponse call() {
        ABResponse response = new ABResponse();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(JalvaTo.serverUrl + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Without a body no output stream is opened, since setDoOutput(true) would turn a GET
            // into a POST.
            if (param != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(param.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the answer. It is read before
            // choosing a stream because getInputStream throws on an error status.
            response.status = connection.getResponseCode();
            InputStream in = response.isFailed() ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // getErrorStream may be null, for example when the server sent no body, and then the
            // loop stops at once. read returns -1 at the end of the stream.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            response.body = body.toString("UTF-8");
        } catch (Exception e) {
            Logger.e("Request failed: " + method + " " + path, e);
        }
        return response;
    }
}
