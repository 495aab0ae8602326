package to.typing.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.vellara.jqtfaststart.FastStartException;
import net.vellara.jqtfaststart.Processor;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import android.content.Context;
import android.graphics.Bitmap;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import to.typing.Log;

/**
 * MP4 helpers for pings: length checks, songs laid under recorded or generated video, videos made
 * from a still image, and the fast-start rewrite before upload. New files go to the temp
 * directory (java.io.tmpdir, the app's cache directory on Android).
 */
public class VideoUtils {

	private static final String TAG = VideoUtils.class.getSimpleName();

	/** The same limit as CameraMessage.MAX_VIDEO_DURATION_SECONDS: two minutes. */
	private static final int MAX_VIDEO_SECONDS = 120;

	/** Largest side of a video made from an image; larger images are scaled down to it. */
	private static final int MAX_IMAGE_VIDEO_SIDE = 1280;

	public static class MergeVideoWithSoundResult {
		/** The merged file, or what to use instead when merging failed (see the merge methods). */
		public String filename;
		/** Length of the video in seconds; 0 when merging failed. */
		public double duration;
	}

	/**
	 * True when the video at path is not longer than the two-minute limit. A file whose length
	 * cannot be read gives false.
	 */
	public static boolean isLowerThanMaxSecs(Context context, String path) {
		try {
			IsoFile isoFile = new IsoFile(path);
			try {
				MovieHeaderBox mvhd = isoFile.getMovieBox().getMovieHeaderBox();
				double seconds = (double) mvhd.getDuration() / mvhd.getTimescale();
				return seconds <= MAX_VIDEO_SECONDS;
			} finally {
				isoFile.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not read the length of " + path, e);
			return false;
		}
	}

	/**
	 * Lays the song at audioPath under the video at videoPath. The song is cut to the video's
	 * length and replaces any sound the video had. When merging fails the result names the
	 * unchanged video, with duration 0.
	 */
	public static MergeVideoWithSoundResult mergeVideoWithSound(Context context, String videoPath, String audioPath) {
		MergeVideoWithSoundResult result = merge(new String[] { videoPath }, audioPath);
		if (result.filename == null) {
			result.filename = videoPath;
		}
		return result;
	}

	/**
	 * Joins the recorded parts in order and lays the song under them, cut to their total length.
	 * The parts' own sound is dropped. When merging fails the result has a null filename and
	 * duration 0.
	 */
	public static MergeVideoWithSoundResult mergeVideosWithSound(Context context, String[] videoPaths, String audioPath) {
		return merge(videoPaths, audioPath);
	}

	private static MergeVideoWithSoundResult merge(String[] videoPaths, String audioPath) {
		MergeVideoWithSoundResult result = new MergeVideoWithSoundResult();
		List<DataSource> opened = new ArrayList<DataSource>();
		try {
			List<Track> videoTracks = new ArrayList<Track>();
			double duration = 0;
			for (String path : videoPaths) {
				DataSource part = new FileDataSourceImpl(path);
				opened.add(part);
				for (Track t : MovieCreator.build(part).getTracks()) {
					if (t.getHandler().equals("vide")) {
						videoTracks.add(t);
						duration += seconds(t);
					}
				}
			}
			if (videoTracks.isEmpty()) {
				Log.e(TAG, "No video track to merge");
				return result;
			}

			Movie movie = new Movie();
			movie.addTrack(videoTracks.size() == 1 ? videoTracks.get(0)
					: new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
			if (audioPath != null) {
				DataSource song = new FileDataSourceImpl(audioPath);
				opened.add(song);
				for (Track t : MovieCreator.build(song).getTracks()) {
					if (t.getHandler().equals("soun")) {
						movie.addTrack(cropToSeconds(t, duration));
						break;
					}
				}
			}

			File out = File.createTempFile("merged", ".mp4");
			writeMovie(movie, out);
			result.filename = out.getAbsolutePath();
			result.duration = duration;
		} catch (Exception e) {
			Log.e(TAG, "Could not merge video with sound", e);
		} finally {
			for (DataSource d : opened) {
				closeQuietly(d);
			}
		}
		return result;
	}

	private static void closeQuietly(DataSource source) {
		try {
			source.close();
		} catch (IOException e) {
			Log.e(TAG, "Could not close a video file", e);
		}
	}

	private static double seconds(Track t) {
		return (double) t.getDuration() / t.getTrackMetaData().getTimescale();
	}

	/**
	 * The samples that start before the given time; the whole track when it is shorter.
	 */
	private static Track cropToSeconds(Track t, double seconds) {
		long limit = (long) (seconds * t.getTrackMetaData().getTimescale());
		long[] durations = t.getSampleDurations();
		long time = 0;
		int end = 0;
		while (end < durations.length && time < limit) {
			time += durations[end++];
		}
		return end == durations.length ? t : new CroppedTrack(t, 0, end);
	}

	private static void writeMovie(Movie movie, File out) throws IOException {
		Container container = new DefaultMp4Builder().build(movie);
		FileOutputStream fos = new FileOutputStream(out);
		try {
			container.writeContainer(fos.getChannel());
		} finally {
			fos.close();
		}
	}

	/**
	 * Makes an H.264 MP4 that shows the image for the given number of seconds (one frame a
	 * second, at least one). Returns its path, or null on failure.
	 */
	public static String createVideoFromImage(Bitmap image, float seconds) {
		if (image == null) {
			return null;
		}
		File mov = null;
		try {
			float scale = Math.min(1f, (float) MAX_IMAGE_VIDEO_SIDE / Math.max(image.getWidth(), image.getHeight()));
			// Even sides, as the encoder's 4:2:0 chroma planes need.
			int w = Math.max(2, Math.round(image.getWidth() * scale) & ~1);
			int h = Math.max(2, Math.round(image.getHeight() * scale) & ~1);
			Bitmap scaled = Bitmap.createScaledBitmap(image, w, h, true);
			int[] argb = new int[w * h];
			scaled.getPixels(argb, 0, w, 0, 0, w, h);
			Picture picture = Picture.create(w, h, ColorSpace.RGB);
			byte[] rgb = picture.getPlaneData(0);
			for (int i = 0; i < argb.length; i++) {
				// jcodec keeps samples as signed bytes, value - 128.
				rgb[3 * i] = (byte) (((argb[i] >> 16) & 0xff) - 128);
				rgb[3 * i + 1] = (byte) (((argb[i] >> 8) & 0xff) - 128);
				rgb[3 * i + 2] = (byte) ((argb[i] & 0xff) - 128);
			}

			int frames = Math.max(1, Math.round(seconds));
			mov = File.createTempFile("image_video", ".mov");
			FileChannelWrapper channel = NIOUtils.writableChannel(mov);
			try {
				SequenceEncoder encoder = SequenceEncoder.createWithFps(channel, Rational.R(1, 1));
				for (int i = 0; i < frames; i++) {
					encoder.encodeNativeFrame(picture);
				}
				encoder.finish();
			} finally {
				channel.close();
			}

			// The encoder writes QuickTime; the same track is written again as a plain MP4.
			File out = File.createTempFile("image_video", ".mp4");
			DataSource built = new FileDataSourceImpl(mov);
			try {
				writeMovie(MovieCreator.build(built), out);
			} finally {
				closeQuietly(built);
			}
			return out.getAbsolutePath();
		} catch (Exception e) {
			Log.e(TAG, "Could not make a video from the image", e);
			return null;
		} finally {
			if (mov != null) {
				mov.delete();
			}
		}
	}

	/**
	 * Moves the index (moov) in front of the media data so the video can play while it downloads.
	 * Returns the path of a new temp file the caller deletes after use, or path itself when the
	 * file is already laid out that way or cannot be processed.
	 */
	public static String processVideoForProgressiveDownload(String path) {
		File out = null;
		try {
			out = File.createTempFile("progressive", ".mp4");
			new Processor().process(path, out.getAbsolutePath(), 0);
			return out.getAbsolutePath();
		} catch (FastStartException e) {
			Log.i(TAG, "Keeping " + path + ": " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "No temp file for fast start", e);
		}
		if (out != null) {
			out.delete();
		}
		return path;
	}
}
