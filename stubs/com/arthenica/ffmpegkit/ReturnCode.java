/*
 * Stand-in (stubs/) for FFmpegKit, which no registry serves here: it hands each command on to the
 * machine's ffmpeg program (Debian's package). Written from this project's callers.
 */
package com.arthenica.ffmpegkit;

/** The exit code of an ffmpeg run. */
public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
