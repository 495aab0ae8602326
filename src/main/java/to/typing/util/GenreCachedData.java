package to.typing.util;

import java.util.List;

import to.typing.core.musicvideo.MusicVideo;

/**
 * The songs of one genre chart and when they were fetched.
 */
public class GenreCachedData {
	public long lastGenreTime;
	public List<MusicVideo> musicVideos;

	public GenreCachedData(long lastGenreTime, List<MusicVideo> musicVideos) {
		this.lastGenreTime = lastGenreTime;
		this.musicVideos = musicVideos;
	}
}
