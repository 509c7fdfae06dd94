/*
 * Stand-in (stubs/) for FFmpegKit, which no registry serves here: it hands each command on to the
 * machine's ffmpeg program (Debian's package). Written from this project's callers.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs "ffmpeg -y <arguments>" as a process on a background thread. */
public class FFmpegKit {
    /**
     * The command is split at whitespace. Each output line goes to logCallback, then the session
     * gets its state and return code and completeCallback is called, all on the background thread.
     * statisticsCallback is never called.
     */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();
        final List<String> arguments = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        arguments.addAll(Arrays.asList(command.trim().split("\\s+")));
        new Thread(() -> {
            try {
                Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                // ffmpeg gets no input from this side.
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (logCallback != null) logCallback.apply(new Log(line));
                }
                session.finish(process.waitFor(), null);
            } catch (IOException | InterruptedException e) {
                session.finish(-1, e.toString());
            }
            if (completeCallback != null) completeCallback.apply(session);
        }, "FFmpegKit").start();
        return session;
    }
}
