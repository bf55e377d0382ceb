/*
 * Plain stand-in for the YouTube Android player API (not served here): both factories return an
 * ACTION_VIEW intent for the video or playlist id. See README.md, "Stand-ins".
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private YouTubeIntents() {
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
            boolean fullscreen, boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId))
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_ended", finishOnEnd);
    }

    public static Intent createPlayPlaylistIntent(Context context, String playlistId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube.playlist:" + playlistId));
    }
}
