package com.google.android.exoplayer.upstream;

import java.io.IOException;

// Stands for ExoPlayer 1.x's HttpDataSource; MediaPlayer loads the media here, and only the
// exception types are named.
public interface HttpDataSource {

    class HttpDataSourceException extends IOException {
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
    }
}
