package app.download;

import android.net.Uri;

/**
 * Immutable request handed to the loader. The connect and read timeouts travel unchanged alongside
 * the URI.
 */
public final class ResourceRequest {
    
    private final Uri uri;
    private final int connectTimeout;
    private final int readTimeout;
    
    public ResourceRequest(Uri uri, int connectTimeout, int readTimeout) {
        this.uri = uri;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }
    
    public final int getConnectTimeout() { return connectTimeout; }
    
    public final int getReadTimeout() { return readTimeout; }
    
    public final Uri getUri() { return uri; }
}
