package app.mp4;

import android.content.Context;

import media.MediaSource;

/**
 * Builds a MediaSource for the given Android Context.
 */
public interface MediaSourceFactory {
    MediaSource create(Context context);
}
