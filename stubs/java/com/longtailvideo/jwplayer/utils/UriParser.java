package com.longtailvideo.jwplayer.utils;

import java.net.URI;
import java.net.URISyntaxException;

// Stands for the JW Player SDK's UriParser.
public final class UriParser {

    /** Spaces, which playlist URLs may hold, are quoted as %20 first. */
    public static URI parse(String url) throws URISyntaxException {
        return new URI(url.replace(" ", "%20"));
    }
}
