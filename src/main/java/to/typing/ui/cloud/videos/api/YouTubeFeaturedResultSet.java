package to.typing.ui.cloud.videos.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The entries of one YouTube featured feed page, in feed order.
 */
public class YouTubeFeaturedResultSet<T> implements Iterable<T> {
	private final List<T> mResults = new ArrayList<T>();

	public void addResult(T result) {
		mResults.add(result);
	}

	@Override
	public Iterator<T> iterator() {
		return mResults.iterator();
	}
}
