package io.jalvato;

import android.net.Uri;

/**
 * A deep link and its SimpleLink token, if it carries one.
 */
public class DeepLinkUri {
    /**
     * The token of an organic install, whose SimpleLink is not known.
     */
    private static final String UNDETERMINED_TOKEN = "not_set";

    private final String uri;
    private final String token;

    public DeepLinkUri(String uri, String token) {
        this.uri = uri;
        this.token = token;
    }

    /**
     * Reads the token from the link's short_id query parameter.
     */
    public static DeepLinkUri parse(String uri) {
        return new DeepLinkUri(uri, Uri.parse(uri).getQueryParameter("short_id"));
    }

    public String getToken() {
        return token;
    }

    public Uri toUri() {
        return Uri.parse(uri);
    }

    public boolean isSimpleLink() {
        return token != null;
    }

    public boolean isUndeterminedSimpleLink() {
        return UNDETERMINED_TOKEN.equals(token);
    }
}
