package app.download;

import android.net.Uri;

/**
 * Immutable request handed to the loader. Width and height travel unchanged alongside the URI.
 */
public final class ResourceRequest {
    
    private final Uri uri;
    private final int width;
    private final int height;
    
    public ResourceRequest(Uri uri, int width, int height) {
        this.uri = uri;
        this.width = width;
        this.height = height;
    }
    
    public final int getWidth() { return width; }
    
    public final int getHeight() { return height; }
    
    public final Uri getUri() { return uri; }
}
