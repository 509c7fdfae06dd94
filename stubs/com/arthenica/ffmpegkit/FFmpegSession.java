/*
 * Stand-in (stubs/) for FFmpegKit, which no registry serves here: it hands each command on to the
 * machine's ffmpeg program (Debian's package). Written from this project's callers.
 */
package com.arthenica.ffmpegkit;

/** One ffmpeg run: its state, its return code and, when the process could not run, why. */
public class FFmpegSession {
    private volatile SessionState state = SessionState.RUNNING;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;

    void finish(int exitCode, String failure) {
        returnCode = new ReturnCode(exitCode);
        failStackTrace = failure;
        state = exitCode == 0 ? SessionState.COMPLETED : SessionState.FAILED;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
