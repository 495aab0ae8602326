package to.typing.util;

/**
 * One chart of the music picker: its title and the iTunes genre code (-1 for the overall tops).
 */
public class GenreInfo {
	public String name;
	public int code;

	public GenreInfo(String name, int code) {
		this.name = name;
		this.code = code;
	}
}
