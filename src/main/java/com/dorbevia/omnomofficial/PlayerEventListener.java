/*
 * Watches the player for PlayerActivity: it releases the player and finishes the activity when
 * playback ends, and otherwise only logs errors, track changes and position jumps.
 */
package com.dorbevia.omnomofficial;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.logging.Logger;

public class PlayerEventListener implements Player.EventListener {
    private PlayerActivity playerActivity;

    public PlayerEventListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onPlaybackStateChanged(final int state) {
        switch (state) {
            // Reaching the end of the media closes the activity; the guard skips this when the
            // activity is already finishing, for example after the timeout.
            case Player.STATE_ENDED:
                Logger.getAnonymousLogger().info("onPlaybackStateChanged : STATE_ENDED -> FINISH");
                if (!this.playerActivity.isFinishing() && !this.playerActivity.isDestroyed()) {
                    this.playerActivity.releasePlayer();
                    this.playerActivity.finish();
                }
                break;
        }
    }

    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Logger.getAnonymousLogger().info("onPlayerError : " + error.getMessage());
    }

    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
        Logger.getAnonymousLogger().info("onTracksChanged");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.getAnonymousLogger().severe("onPositionDiscontinuity - reason : " + reason);
        // The static player is checked first, then the activity's own exoPlayer is asked for its
        // last error, which is only logged.
        if (PlayerActivity.player != null) {
            final ExoPlaybackException e = this.playerActivity.exoPlayer.getPlayerError();
            if (e != null) {
                Logger.getAnonymousLogger().severe("onPositionDiscontinuity : PlaybackError reason : " + e.getMessage());
            }
        }
    }
}
