/*
 * Builds argument arrays for ffmpeg-style audio and video jobs: muting, concatenating, mixing
 * several delayed tracks into a video's sound, raw PCM conversion, audio extraction, trimming,
 * volume change, audio replacement and merging. Each method appends tokens to a fresh ArrayList in
 * the order ffmpeg parses them and returns them as a String[]. Nothing here runs a command or
 * touches a file. The methods share no state beyond the log tag, so they can be called in any
 * order.
 */
package com.filter.mp4compose.utils;

import android.util.Log;

import com.bean.AudioInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置一些音频合成的脚本
 */
public class FFmpegCommandUtils {
	/**
	 * Log tag used only by the remix builder's debug output.
	 */
	private static String TAG = "FFmpegCommandUtils";

	/**
	 * 
	 * 音频静音处理
	 */
	public static String[] buildMuteCommand(String srcPath, String outPath) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");
		list.add("-i");

		list.add(srcPath);

		list.add("-filter:a");
		// A volume factor of 0 scales every sample to zero, giving silent audio of the same
		// length.
		list.add("volume=" + 0);
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 音频拼接
	 */
	public static String[] buildConcatCommand(List<String> srcList, String outPath) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-y");
		list.add("-i");
		// For inputs "a.mp3", "b.mp3" and "c.mp3" the loop yields "a.mp3|b.mp3|c.mp3". An empty
		// list leaves the string empty, so the input becomes just "concat:".
		String concat = "";
		for (int i = 0; i < srcList.size(); i++) {
			if (i == 0) {
				concat = srcList.get(i);
			} else {
				concat += "|" + srcList.get(i);
			}
		}
		// The concat: protocol reads the files back to back as one byte stream, so it suits
		// formats that can be joined byte-wise. -acodec copy then writes the packets without
		// re-encoding.
		list.add("concat:" + concat);
		list.add("-acodec");
		list.add("copy");
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}


	/**
	 * 将多路音频混入视频的音频
	 */
	public static String[] buildRemixCommand(String videoPath, List<AudioInfoBean> audioInfos, String outPath) {
		StringBuffer filterComplex = new StringBuffer();
		// An empty audioInfos throws IndexOutOfBoundsException here, before any command is built.
		Log.d(TAG, "remixAudio: adds.get(0).getVolume() = " +audioInfos.get(0).getVolume());
		ArrayList<String> list = new ArrayList<>();
			list.add("ffmpeg");
			list.add("-y");
			list.add("-i");
			list.add(videoPath);

		// Input 0 is the video and entry i of audioInfos becomes input i+1, which is why the
		// filter labels below use i+1.
		for (int i = 0; i < audioInfos.size(); i++) {
			list.add("-i");
			list.add(audioInfos.get(i).getPath());
		}

		list.add("-filter_complex");

		// For two entries with start times 1000 and 0, this loop writes
		// "[1]adelay=1000|1000[ad1],[ad1]volume=...[a1],[2]adelay=0|0[ad2],[ad2]volume=...[a2],".
		// adelay reads each delay in milliseconds, with one value per channel.
		for (int i = 0; i < audioInfos.size(); i++) {
			Log.d(TAG, "remixAudio: getStartTime = " +audioInfos.get(i).getStartTime());
			/**
			 * adelay 按开始时间延迟第 i+1 路音频（左右声道），输出为 [ad(i+1)]
			 */
			filterComplex.append("[" + (i + 1) + "]adelay=" + audioInfos.get(i).getStartTime() + "|" + audioInfos.get(i).getStartTime() + "[ad"
					+ (i + 1) + "],");

			/**
			 * volume 调节该路音频的音量，输出为 [a(i+1)]
			 */
			filterComplex.append("[ad" + (i + 1) + "]volume=" + audioInfos.get(i).getVolume() + "[a" + (i + 1) + "],");
		}
		// The mix is a chain of two-input amix filters. The video's audio [0] is mixed with [a1]
		// into [aout1], and each later [aout i] is mixed with [a i+1]. The last link has no output
		// label, so ffmpeg takes it as the graph's output. With two entries the tail is
		// "[0][a1]amix=...[aout1],[aout1][a2]amix=...".
		for (int i = 0; i < audioInfos.size(); i++) {
			// With a single entry the one link is both first and last, so it carries no label and
			// no trailing comma.
			if (audioInfos.size() == 1) {
				filterComplex.append(
						"[0][a" + (i + 1) + "]amix=inputs=2:duration=first:" + "dropout_transition=2");
			} else {
				/**
				 * amix 依次把两路音频混音，inputs=2 表示有2路输入的音频进行混音，
				 * duration=first 表示最终合成的音频以第一路音频长度为准
				 */
				if (i == 0) {
					filterComplex.append("[0][a" + (i + 1) + "]amix=inputs=2:" + "duration=first:dropout_transition=2[aout"
							+ (i + 1) + "],");
				} else if (i == audioInfos.size() - 1) {
					filterComplex.append("[aout" + (i) + "][a" + (i + 1) + "]amix=inputs=2:" + "duration=first:dropout_transition=2");
				} else {
					filterComplex.append("[aout" + (i) + "][a" + (i + 1) + "]amix=inputs=2:" + "duration=first:dropout_transition=2[aout"
							+ (i + 1) + "],");
				}

			}

		}
		// The whole graph is a single array element, so its brackets, pipes and commas need no
		// quoting.
		list.add(filterComplex.toString());
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 音频pcm编码
	 */
	public static String[] buildPcmEncodeCommand(String srcPath, String outPath, int channels, int sampleRate, int bitRate) {
		ArrayList<String> list = new ArrayList<>();
		// The -f, -ac and -ar values placed before -i describe the source as headerless signed
		// 16-bit big-endian PCM with the given channels and sample rate. They are needed because
		// raw PCM carries no header to read them from.
		list.add("-ffmpeg");
		list.add("-y");
		list.add("-f");
		list.add("s16be");
		list.add("-ac");
		list.add(String.valueOf(channels));
		list.add("-ar");
		list.add(String.valueOf(sampleRate));
		list.add("-acodec");
		list.add("pcm_s16le");
		 list.add("-i");
		list.add(srcPath);
		
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 音频pcm解码
	 */
	public static String[] buildPcmDecodeCommand(String srcPath, String outPath, int channels, int sampleRate, int bitRate) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");
		// Same raw-input description as the encode builder but without -y, so ffmpeg does not
		// overwrite an existing output without asking.
		list.add("-f");
		list.add("s16be");
		list.add("-ar");
		list.add(String.valueOf(sampleRate));
		list.add("-ac");
		list.add(String.valueOf(channels));
		list.add("-i");
		list.add(srcPath);

		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 提取视频中的音频
	 */
	public static String[] buildExtractAudioCommand(String srcPath, String outPath) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");
		list.add("-i");
		list.add(srcPath);
		// -vn drops video from the output, and the audio is re-encoded to AAC.
		list.add("-acodec");
		list.add("aac");
		list.add("-vn");
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 裁剪音频
	 */
	public static String[] buildCopyAudioTrimCommand(String srcPath, String outPath, String startTime, String endTime) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");
		list.add("-i");
		list.add(srcPath);
		list.add("-vn");
		// -acodec copy keeps the source codec. -ss after -i seeks in the output, and -t takes a
		// length counted from that start, so endTime is read as a duration. For example, "5" and
		// "10" keep seconds 5 to 15.
		list.add("-acodec");
		list.add("copy");
		list.add("-ss");
		list.add(startTime);
		list.add("-t");
		list.add(endTime);
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 裁剪音频
	 */
	public static String[] buildAacAudioTrimCommand(String srcPath, String outPath, String startTime, String endTime) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");
		list.add("-i");
		list.add(srcPath);
		list.add("-vn");
		// Same tokens as the copy trim, except the audio is re-encoded to AAC.
		list.add("-acodec");
		list.add("aac");
		list.add("-ss");
		list.add(startTime);
		list.add("-t");
		list.add(endTime);
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 根据时间剪切音频
	 */
	public static String[] buildCopyAudioClipCommand(String srcPath, String outPath, String startTime, String endTime) {

		// Produces the same token list as buildCopyAudioTrimCommand.
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");

		list.add("-i");
		list.add(srcPath);
		list.add("-vn");
		list.add("-acodec");
		list.add("copy");
		list.add("-ss");
		list.add(startTime);

		list.add("-t");
		list.add(endTime);
		list.add(outPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 调节音量大小
	 * 
	 * @param path
	 *            原路径
	 * @param volume
	 *            音量的数值，“0.2,0.5,1,2,5”，0-1为减小音量，1以上为增大音量
	 * @param saveFile
	 *            文件保存路径
	 */
	public static String[] buildVolumeCommand(String path, double volume, String saveFile) {

		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");

		list.add("-i");
		list.add(path);

		list.add("-filter:");
		// For example, volume 0.5 gives "volume=0.5", which halves the amplitude.
		list.add("volume=" + volume);
		list.add(saveFile);

		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

	/**
	 * 以新的音频替换视频中的音频
	 */
	public static String[] replaceCommand(String videoPath, String audioPath, String newPath) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");
		list.add("-y");
		list.add("-i");
		list.add(videoPath);
		list.add("-i");
		list.add(audioPath);
		// Takes the picture of the first input and the sound of the second, both copied.
		list.add("-map");
		list.add("0:v:0");
		list.add("-map");
		list.add("1:a:0");
		list.add("-vcodec");
		list.add("copy");
		list.add("-acodec");
		list.add("copy");
		list.add(newPath);
		return list.toArray(new String[0]);
	}

	/**
	 * 合并音频与视频
	 */
	public static String[] buildMergeCommand(String videoPath, String audioPath, String newPath) {
		ArrayList<String> list = new ArrayList<>();
		list.add("-ffmpeg");

		list.add("-i");
		list.add(videoPath);

		list.add("-i");
		list.add(audioPath);
		
		// With no -map, ffmpeg's default stream selection decides which streams of the two inputs
		// reach the output. Both video and audio are copied without re-encoding.
		list.add("-vcodec");
		list.add("copy");
		
		list.add("-acodec");
		list.add("copy");
		
		list.add(newPath);
		String[] command = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			command[i] = list.get(i);
		}
		return command;
	}

}
