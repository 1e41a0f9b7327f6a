/*
 * Once a MediaPlayer is prepared, sets both channel volumes to zero and starts playback.
 */
package app.dodo.dalnetro.home;

import android.media.MediaPlayer;

public final class MutedPlayerListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setVolume(0.0f, 0.0f);
        mediaPlayer.start();
    }
}
