package net.billylieurance.azuresearch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in for azure-bing-search-java's result set: one page of results, in feed order. */
public class AzureSearchResultSet<T> implements Iterable<T> {

    private final List<T> mResults = new ArrayList<T>();

    void addResult(T result) {
        mResults.add(result);
    }

    public Iterator<T> iterator() {
        return mResults.iterator();
    }
}
