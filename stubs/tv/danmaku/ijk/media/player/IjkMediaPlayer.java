/*
 * Stand-in (stubs/) for ijkplayer, which no registry serves. A player is a renderer and is not
 * rebuilt: this plain stand-in decodes and draws nothing. Written from this project's callers.
 */
package tv.danmaku.ijk.media.player;

/** The player. SKELETON: to be written. */
public class IjkMediaPlayer implements IMediaPlayer {
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}
