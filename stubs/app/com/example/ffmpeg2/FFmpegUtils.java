package com.example.ffmpeg2;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's native ffmpeg module, which is not served: it runs the command with the
 * machine's ffmpeg. As with ffmpeg's main(), the first element of the command is the program
 * name and is not an option. The call blocks until ffmpeg ends, so the output file can be read
 * next; it returns ffmpeg's exit code, 0 on success.
 */
public class FFmpegUtils {
    private static final String TAG = "FFmpegUtils";
    private static FFmpegUtils instance;

    public static synchronized FFmpegUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegUtils();
        }
        return instance;
    }

    public int execute(String[] command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-nostdin");
        args.addAll(Arrays.asList(command).subList(1, command.length));
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    Log.d(TAG, line);
                }
            }
            int code = process.waitFor();
            Log.d(TAG, "execute " + args + " -> " + code);
            return code;
        } catch (Exception e) {
            Log.e(TAG, "execute " + args, e);
            return -1;
        }
    }
}
