/*
 * Stand-in (stubs/) for FFmpegKit, which no registry serves here: it hands each command on to the
 * machine's ffmpeg program (Debian's package). Written from this project's callers.
 */
package com.arthenica.ffmpegkit;

/** SKELETON: to be written. */
public class FFmpegKit {
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        return null;
    }
}
