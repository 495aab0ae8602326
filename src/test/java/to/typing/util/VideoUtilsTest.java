/*
 * Builds MP4 inputs on the fly with mp4parser and checks VideoUtils from end to end. Still images
 * become short clips, the clips are joined under a song cut to their total length, a length limit
 * is checked, and the moov index is moved ahead of the media data. Durations are read back by
 * parsing the written files. Box order is read by walking the top-level boxes byte by byte.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {

    /** A song of the given length: one-second samples of filler bytes in an mp4a track. */
    private static String song(int seconds) throws Exception {
        // With a timescale of 1000 and every sample lasting 1000 units, each sample is one second,
        // so song(30) lasts 30 s.
        final TrackMetaData meta = new TrackMetaData();
        meta.setTimescale(1000);
        final long[] durations = new long[seconds];
        Arrays.fill(durations, 1000);
        final List<Sample> samples = new ArrayList<Sample>();
        for (int i = 0; i < seconds; i++) samples.add(new SampleImpl(ByteBuffer.wrap(new byte[16])));
        final SampleDescriptionBox stsd = new SampleDescriptionBox();
        // An mp4a sample entry and the "soun" handler make the track read back as audio, which
        // seconds(path, "soun") relies on.
        stsd.addBox(new AudioSampleEntry("mp4a"));
        Track track = new AbstractTrack() {
            public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
            public long[] getSampleDurations() { return durations; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return "soun"; }
            public List<Sample> getSamples() { return samples; }
            public Box getMediaHeaderBox() { return new SoundMediaHeaderBox(); }
        };
        File f = File.createTempFile("song", ".m4a");
        try (FileOutputStream out = new FileOutputStream(f)) {
            new DefaultMp4Builder().build(new Movie(Collections.singletonList(track))).writeContainer(out.getChannel());
        }
        return f.getPath();
    }

    /**
     * Returns the length of the first track with a matching handler, duration over timescale (5000
     * / 1000 = 5.0). It returns 0 when no track matches.
     */
    private static double seconds(String path, String handler) throws Exception {
        for (Track t : MovieCreator.build(path).getTracks()) {
            if (t.getHandler().equals(handler)) return (double) t.getDuration() / t.getTrackMetaData().getTimescale();
        }
        return 0;
    }

    @Test
    public void recordedPartsAreJoinedUnderTheSongCutToTheirLength() throws Exception {
        Bitmap red = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Clips of 2 s and 3 s of the same red frame add up to the 5 s expected after merging.
        String part1 = VideoUtils.createVideoFromImage(red, 2f);
        String part2 = VideoUtils.createVideoFromImage(red, 3f);
        assertEquals(2.0, seconds(part1, "vide"), 0.01);

        VideoUtils.MergeVideoWithSoundResult res = VideoUtils.mergeVideosWithSound(
                RuntimeEnvironment.getApplication(), new String[] {part1, part2}, song(30));

        // The 30 s song is cut to the 5 s of video. The result's duration field and its audio and
        // video tracks must all agree.
        assertEquals(5.0, res.duration, 0.01);
        assertEquals(5.0, seconds(res.filename, "vide"), 0.01);
        assertEquals(5.0, seconds(res.filename, "soun"), 0.01);
        assertTrue(VideoUtils.isLowerThanMaxSecs(RuntimeEnvironment.getApplication(), res.filename));
        // A 121 s song fails isLowerThanMaxSecs while the 5 s merge passes.
        assertFalse(VideoUtils.isLowerThanMaxSecs(RuntimeEnvironment.getApplication(), song(121)));

        // A failed merge keeps the single video, with no duration.
        VideoUtils.MergeVideoWithSoundResult failed = VideoUtils.mergeVideoWithSound(
                RuntimeEnvironment.getApplication(), part1, "/no/such/song.m4a");
        assertEquals(part1, failed.filename);
        assertEquals(0.0, failed.duration, 0);
    }

    /**
     * Each box starts with a 4-byte big-endian size covering the whole box, then a 4-byte type, so
     * advancing by the size reaches the next box. getInt with an index reads without moving the
     * position. For the hand-built file below, the walk visits offsets 0, 16 and 124.
     */
    private static List<String> atomTypes(String path) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()));
        List<String> types = new ArrayList<String>();
        while (in.hasRemaining()) {
            int size = in.getInt(in.position());
            types.add(new String(in.array(), in.position() + 4, 4));
            in.position(in.position() + size);
        }
        return types;
    }

    @Test
    public void progressiveDownloadMovesTheIndexFirstOrKeepsTheFile() throws Exception {
        String streamable = song(2);
        // DefaultMp4Builder already writes moov before mdat, and for such a file
        // processVideoForProgressiveDownload returns the same path.
        assertTrue(atomTypes(streamable).indexOf("moov") < atomTypes(streamable).indexOf("mdat"));
        assertEquals(streamable, VideoUtils.processVideoForProgressiveDownload(streamable));

        // ftyp, mdat, then moov with one chunk offset into mdat.
        File moovLast = File.createTempFile("moovlast", ".mp4");
        try (FileOutputStream f = new FileOutputStream(moovLast)) {
            f.write(atom("ftyp", "isom0000".getBytes()));
            f.write(atom("mdat", new byte[100]));
            // The stco body is version and flags 0, one entry, and offset 24, which is 16 bytes of
            // ftyp plus the 8-byte mdat header: the first payload byte of mdat.
            f.write(atom("moov", atom("trak", atom("mdia", atom("minf", atom("stbl",
                    atom("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(24).array())))))));
        }
        String processed = VideoUtils.processVideoForProgressiveDownload(moovLast.getPath());
        // Reordering writes a new file, so a different path comes back.
        assertNotEquals(moovLast.getPath(), processed);
        assertEquals(Arrays.asList("ftyp", "moov", "mdat"), atomTypes(processed));
    }

    private static byte[] atom(String type, byte[] body) {
        // Size (the body length plus the 8-byte header), four type bytes, then the body, so
        // atom("stco", 12 bytes) is 20 bytes long.
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes()).put(body).array();
    }
}
