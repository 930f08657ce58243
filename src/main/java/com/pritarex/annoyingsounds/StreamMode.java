package com.pritarex.annoyingsounds;

/**
 * How a remote track plays by default (PodcastPreferences DEFAULT_PLAY_MODE): streamed, or
 * downloaded into the cache first.
 */
public enum StreamMode {
    STREAM, DOWNLOAD
}
