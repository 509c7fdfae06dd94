/*
 * Stand-in (stubs/) for FFmpegKit, which no registry serves here: it hands each command on to the
 * machine's ffmpeg program (Debian's package). Written from this project's callers.
 */
package com.arthenica.ffmpegkit;

/** Where a session is: created, running, or ended (completed when ffmpeg exited with 0). */
public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
