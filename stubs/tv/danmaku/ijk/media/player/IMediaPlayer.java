/*
 * Stand-in (stubs/) for ijkplayer, which no registry serves. A player is a renderer and is not
 * rebuilt: this plain stand-in decodes and draws nothing. Written from this project's callers.
 */
package tv.danmaku.ijk.media.player;

/** A media player's callbacks. */
public interface IMediaPlayer {
    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
