/*
 * Presents several BaseAdapter sections as one list, optionally inserting a header row before each
 * section that the subclass says has one. Every position-based call first goes through
 * finderObjectForPosition, which walks the sections in order to turn a flat position into a
 * section, its index and a local position or a header flag; sectionedPositionToPosition does the
 * reverse. One observer is registered on each section and re-raises its change and invalidation
 * events on this adapter. The Filterable sections are mirrored in a locked list that the nested
 * filter copies, runs each section's own filter over, and publishes back per section.
 */
package to.typing.util;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import to.typing.Log;

public abstract class SectionedAdapter extends BaseAdapter implements Filterable {
    /**
     * Ordered section adapters. It must be non-null and mutable for addSectionAdapter,
     * removeSection and the count and position methods, since each of them dereferences it
     * directly.
     */
    private List<BaseAdapter> mSections = null;
    /**
     * When false, a section with a header gets its header row only if it has at least one item;
     * when true, header rows also appear for empty sections. getCount, finderObjectForPosition,
     * sectionedPositionToPosition and isEmpty all apply this same rule, which keeps positions
     * consistent between them.
     */
    private boolean mShowHeaderForEmptySections = false;
    /**
     * One observer shared by every section adapter; the same instance has to be passed when
     * unregistering, which is why it is created once in the constructor.
     */
    private SectionedAdapterDataSetObserver mDataSetObserver = null;
    /**
     * Created lazily by getFilter and reused afterwards.
     */
    private SectionedAdapterFilter mFilter = null;
    /**
     * One FilterableData for each section that implements Filterable, kept in section order. Every
     * access locks on the list itself because the filter copies it from its filtering thread.
     */
    private List<SectionedAdapterFilter.FilterableData> mFilterableSections = null;
    
    public SectionedAdapter(List<BaseAdapter> adapters) {
        // The observer must exist before setSections runs, because setSections registers it on
        // each section.
        mDataSetObserver = new SectionedAdapterDataSetObserver(this);
        mFilterableSections = new ArrayList<SectionedAdapterFilter.FilterableData>();
        setSections(adapters);
    }
    
    public SectionedAdapter() {
        this(new ArrayList<BaseAdapter>());
    }

    private void startObservingAdapter(BaseAdapter adapter) {
        adapter.registerDataSetObserver(mDataSetObserver);
    }

    private void stopObservingAdapter(BaseAdapter adapter) {
        adapter.unregisterDataSetObserver(mDataSetObserver);
    }
    
    /**
     * Replaces all sections: it unregisters the observer from the old list, rebuilds the
     * filterable list from scratch, then registers on each new section. The list is stored as
     * given, not copied, so adapters added to it from outside get no observer and no filter entry.
     * Passing null leaves mSections null, and later calls that read it throw NullPointerException.
     */
    public void setSections(List<BaseAdapter> sections) {
        if (mSections != null) {
            for (BaseAdapter adapter : mSections) {
                stopObservingAdapter(adapter);
            }
        }
        
        synchronized (mFilterableSections) {
            mFilterableSections.clear();
        }

        mSections = sections;

        if (mSections != null) {
            for (BaseAdapter adapter : mSections) {
                startObservingAdapter(adapter);
                if (adapter instanceof Filterable) {
                    synchronized (mFilterableSections) {
                        mFilterableSections.add(new SectionedAdapterFilter.FilterableData((Filterable)adapter));
                    }
                }
            }
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Setting an empty list unregisters the shared observer from each section adapter before
        // this object is collected.
        setSections(new ArrayList<BaseAdapter>());
        super.finalize();
    }

    public void addSectionAdapter(BaseAdapter adapter) {
        // The adapter is appended at the end, so its section index equals the previous section
        // count; no change notification is raised here.
        mSections.add(adapter);
        startObservingAdapter(adapter);
        
        if (adapter instanceof Filterable) {
            synchronized (mFilterableSections) {
                mFilterableSections.add(new SectionedAdapterFilter.FilterableData((Filterable)adapter));
            }
        }
    }

    public void removeSection(int section) {
        removeSection(getSection(section));
    }

    /**
     * Removes the section and its filter entry without notifying observers. If the same adapter
     * was added twice, only the first filter entry goes, because the loop stops at the first
     * match.
     */
    public void removeSection(BaseAdapter adapter) {
        stopObservingAdapter(adapter);
        mSections.remove(adapter);
        // FilterableData knows how to match its Filterable, so compare from that side
        synchronized (mFilterableSections) {
            Iterator<SectionedAdapterFilter.FilterableData> it = mFilterableSections.iterator();
            while (it.hasNext()) {
                // An adapter that is not Filterable never matches, so the filter list is left
                // unchanged for it.
                if (it.next().equals(adapter)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    protected BaseAdapter getSection(int section) {
        return mSections.get(section);
    }
    
    public int getNumberOfSections() {
        return mSections.size();
    }

    public void setShowHeaderForEmptySections(boolean showHeader) {
        mShowHeaderForEmptySections = showHeader;
    }

    public boolean getShowHeaderForEmptySections() {
        return mShowHeaderForEmptySections;
    }
    
    /**
     * Subclass hooks: sectionHasHeader decides whether a section reserves a header row and an
     * extra view type, and getHeaderForSection builds that row for getView.
     */
    protected abstract boolean sectionHasHeader(int section);
    protected abstract View getHeaderForSection(int section, View convertView, ViewGroup parent);
    
    /**
     * Converts a position inside the given section to the flat list position. It adds, for each
     * earlier section, its item count plus one for a visible header, then the header of the target
     * section. Sections are matched by identity, and -1 means the section is not in the list.
     * Example: section 0 has a header and 3 items, section 1 a header and 2 items; local position
     * 1 of section 1 gives 1+3+1+1 = 6.
     */
    public int sectionedPositionToPosition(int sectionedPosition, BaseAdapter section) {
        int position = 0;
        int sections = getNumberOfSections();
        for (int i = 0; i < sections; i++) {
            BaseAdapter sectionAdapter = getSection(i);
            boolean hasHeader = sectionHasHeader(i);
            int adapterCount = sectionAdapter.getCount();
            if (sectionAdapter != section) {
                if (hasHeader && (mShowHeaderForEmptySections || adapterCount > 0)) {
                    position++; // Add one for the header
                }
                position += adapterCount;
            } else {
                if (hasHeader && (mShowHeaderForEmptySections || adapterCount > 0)) {
                    position++; // Add one for the header
                }
                return position + sectionedPosition;
            }
        }
        return -1;
    }
    
    /**
     * Result of finderObjectForPosition. section stays null and the indices stay -1 when the
     * position lies past the last row, and position is -1 for header rows.
     */
    public class SectionedAdapterPositionFinderObject {
        public BaseAdapter section = null;
        public int sectionIndex = -1;
        public int position = -1;
        public boolean isHeader = false;
    }
    
    /**
     * Walks the sections with c counting the flat rows consumed so far, checking each section's
     * header slot before its items. Example with section 0 having a header and 3 items and section
     * 1 no header and 2 items: position 0 is the header of section 0, positions 1 to 3 are its
     * items 0 to 2, position 4 is item 0 of section 1, and position 6 or more returns an empty
     * result.
     */
    public SectionedAdapterPositionFinderObject finderObjectForPosition(int position) {
        SectionedAdapterPositionFinderObject o = new SectionedAdapterPositionFinderObject();
        int c = 0;
        int sections = getNumberOfSections();
        for (int i = 0; i < sections; i++) {
            BaseAdapter sectionAdapter = getSection(i);
            boolean hasHeader = sectionHasHeader(i);
            int adapterCount = sectionAdapter.getCount();
            if (hasHeader && (mShowHeaderForEmptySections || adapterCount > 0)) {
                if (position == c) {
                    o.isHeader = true;
                    o.section = sectionAdapter;
                    o.sectionIndex = i;
                    o.position = -1;
                    return o;
                }
                c++;   
            }
            if (position < c + adapterCount) {
                o.isHeader = false;
                o.section = sectionAdapter;
                o.sectionIndex = i;
                o.position = position - c;
                return o;
            } else {
                c += adapterCount;
            }
        }
        return o;
    }
    
    /**
     * Returns null for headers, for positions past the end and for a null finder object.
     */
    public Object getItemForFinderObject(SectionedAdapterPositionFinderObject o) {
        if (o != null && o.section != null && !o.isHeader) {
            return o.section.getItem(o.position);
        }
        return null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // True only when every section reports all its items enabled; with no sections it returns
        // true.
        for (BaseAdapter ba : mSections) {
            if (!ba.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Header rows produce null here, and positions past the end fall back to BaseAdapter's
        // behavior.
        SectionedAdapterPositionFinderObject o = finderObjectForPosition(position);
        if (o.section != null) {
            if (o.isHeader) {
                return null;
            } else {
                return o.section.getDropDownView(o.position, convertView, parent);
            }
        }
        return super.getDropDownView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // View types are laid out in one block per section: each earlier section contributes its
        // own view type count plus one if it has a header. The header takes the first slot of its
        // block and the items follow, offset by the section's own type. Example: section 0 with a
        // header and 2 types uses 0 for its header and 1 to 2 for its items, so section 1's header
        // gets 3.
        SectionedAdapterPositionFinderObject o = finderObjectForPosition(position);
        if (o.section != null) {
            int t = 0;
            for (int i = 0; i < o.sectionIndex; i++) {
                BaseAdapter ba = getSection(i);
                // The header slot is reserved whether or not the header is currently shown, which
                // keeps these offsets in step with getViewTypeCount.
                t += ba.getViewTypeCount() + (sectionHasHeader(i) ? 1 : 0); // +1 for header
            }

            if (o.isHeader) {
                return t;
            } else {
                t += sectionHasHeader(o.sectionIndex) ? 1 : 0; // +1 for header
                t += o.section.getItemViewType(o.position);
                return t;
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the sum used by getItemViewType, since ListView requires every returned view
        // type to be below this count.
        int totalCount = 0;
        for (int section = 0, numberOfSections = getNumberOfSections(); section < numberOfSections; section++) {
            BaseAdapter ba = getSection(section);
            totalCount += ba.getViewTypeCount() + (sectionHasHeader(section) ? 1 : 0); // +1 for header
        }
        return totalCount;
    }

    @Override
    public boolean hasStableIds() {
        // Header rows report id 0 in getItemId, so only the sections decide whether ids are
        // stable.
        for (BaseAdapter ba : mSections) {
            if (!ba.hasStableIds()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        int sections = getNumberOfSections();
        for (int i = 0; i < sections; i++) {
            BaseAdapter sectionAdapter = getSection(i);
            boolean isEmpty = sectionAdapter.isEmpty();
            // A section counts as non-empty if it has items, or if its header would still be shown
            // while it is empty.
            if (!isEmpty || (mShowHeaderForEmptySections && sectionHasHeader(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        SectionedAdapterPositionFinderObject o = finderObjectForPosition(position);
        if (o.section != null) {
            if (o.isHeader) {
                // Header rows are never enabled.
                return false;
            } else {
                return o.section.isEnabled(o.position);
            }
        }
        
        return super.isEnabled(position);
    }

    @Override
    public int getCount() {
        // Example: both sections have headers, with 3 and 0 items; if headers for empty sections
        // are hidden the total is 3 + 1 + 0 = 4, and if they are shown it is 5.
        int count = 0;
        int sections = getNumberOfSections();
        for (int i = 0; i < sections; i++) {
            BaseAdapter sectionAdapter = getSection(i);
            int adapterCount = sectionAdapter.getCount();
            count += adapterCount;
            if ((mShowHeaderForEmptySections || adapterCount > 0) && sectionHasHeader(i)) {
                count++; // Add one for the header
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        SectionedAdapterPositionFinderObject o = finderObjectForPosition(position);
        return getItemForFinderObject(o);
    }

    @Override
    public long getItemId(int position) {
        SectionedAdapterPositionFinderObject o = finderObjectForPosition(position);
        if (o.section != null && !o.isHeader) {
            return o.section.getItemId(o.position);
        }
        // Header rows and positions past the end get id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionedAdapterPositionFinderObject o = finderObjectForPosition(position);
        if (o.section != null) {
            if (o.isHeader) {
                // convertView is passed to the subclass unchanged; header rows have their own view
                // type, so the list only offers views of that type here.
                return getHeaderForSection(o.sectionIndex, convertView, parent);
            } else {
                return o.section.getView(o.position, convertView, parent);
            }
        }
        // Positions past the end yield null.
        return null;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new SectionedAdapterFilter(this);
        }
        return mFilter;
    }

    /**
     * Re-raises each section's change and invalidation as the same event on this adapter. It holds
     * the adapter only weakly, so being in the sections' observer lists does not by itself keep
     * the adapter reachable.
     */
    private class SectionedAdapterDataSetObserver extends DataSetObserver {
        private WeakReference<SectionedAdapter> mAdapter = null;
        
        public SectionedAdapterDataSetObserver(SectionedAdapter adapter) {
            mAdapter = new WeakReference<SectionedAdapter>(adapter);
        }
        
        @Override
        public void onChanged() {
            final SectionedAdapter adapter = mAdapter.get();
            if (adapter != null) {
                // On the main thread the notification is made directly; from any other thread the
                // call is placed inside an AutoRunnable instead.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    adapter.notifyDataSetChanged();
                } else {
                    new AutoRunnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    };
                }
            }
        }

        @Override
        public void onInvalidated() {
            final SectionedAdapter adapter = mAdapter.get();
            if (adapter != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    adapter.notifyDataSetInvalidated();
                } else {
                    new AutoRunnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetInvalidated();
                        }
                    };
                }
            }
        }
        
    }
    
    /**
     * Combines the filters of all Filterable sections: performFiltering runs each section's filter
     * in turn on the filtering thread and collects one result per section, and publishResults
     * hands each result back to the filter it came from.
     */
    private static class SectionedAdapterFilter extends Filter {
        private WeakReference<SectionedAdapter> mAdapter = null;
        
        public SectionedAdapterFilter(SectionedAdapter adapter) {
            mAdapter = new WeakReference<SectionedAdapter>(adapter);
        }
        
        /**
         * Wraps one Filterable section so its filter's protected performFiltering and
         * publishResults can be called from outside, since Filter only exposes filter() publicly.
         */
        private static class FilterableData {
            private static final String TAG = FilterableData.class.getSimpleName();
            public Filterable filterable = null;
            private Filter mFilter = null;
            private Method mPerformFiltering = null;
            private Method mPublishResults = null;
            
	    public FilterableData(Filterable f) {
                filterable = f;
                // The filter is fetched once, so if the section later returns a different Filter,
                // filtering still goes through this one.
                mFilter = f.getFilter();
                
                // The section filter's protected methods are reached through reflection
                try {
                    // getDeclaredMethod looks only at the filter's own class, not its
                    // superclasses; if the method is declared higher up, the lookup fails, the
                    // error is logged and the field stays null.
                    Method tmp = mFilter.getClass().getDeclaredMethod("performFiltering", CharSequence.class);
                    tmp.setAccessible(true);
                    mPerformFiltering = tmp;
                } catch (Exception e) {
                    Log.e(TAG, "Exception setting performFiltering", e);
                }
                
                try {
                    Method tmp = mFilter.getClass().getDeclaredMethod("publishResults", CharSequence.class, FilterResults.class);
                    tmp.setAccessible(true);
                    mPublishResults = tmp;
                } catch (Exception e) {
                    Log.e(TAG, "Exception setting publishResults", e);
                }
            }
            
            /**
             * Any reflection failure, including a method left null by the constructor, is logged
             * and gives null, which makes the combined filter skip this section.
             */
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = null;
                try {
                    results = (FilterResults)mPerformFiltering.invoke(mFilter, constraint);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while performFiltering", e);
                }
                return results;
            }
            
            /**
             * Failures are logged and swallowed, so the section keeps its previous data.
             */
            public void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    mPublishResults.invoke(mFilter, constraint, results);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while publishResults", e);
                }
            }
            
            /**
             * Matches another FilterableData or a bare Filterable by the wrapped Filterable, which
             * lets removeSection find an entry from the adapter alone.
             */
            @Override
            public boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (o instanceof FilterableData) {
                    FilterableData ofd = (FilterableData)o;
                    return ofd.filterable.equals(filterable);
                } else if (o instanceof Filterable) {
                    return o.equals(filterable);
                }
                return false;
            }
        }
        
        /**
         * Pairs a section's filter results with the wrapper that produced them so publishResults
         * can route them back.
         */
        private class SectionedAdapterFilterResult {
            public FilterResults result;
            public FilterableData filterableData;
            
            public SectionedAdapterFilterResult(FilterableData f, FilterResults r) {
                filterableData = f;
                result = r;
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<SectionedAdapterFilterResult> subResults = new ArrayList<SectionedAdapterFilterResult>();
            int count = 0;
            
            List<FilterableData> filterableSections = null;
            if (mAdapter != null) {
                SectionedAdapter adapter = mAdapter.get();
                if (adapter != null) {
                    // The list is copied under the lock and filtering runs on the copy, so
                    // sections added or removed meanwhile do not disturb the iteration.
                    synchronized (adapter.mFilterableSections) {
                        filterableSections = new ArrayList<FilterableData>(adapter.mFilterableSections);
                    }
                }
            }
            
            if (filterableSections != null) {
                for (FilterableData f : filterableSections) {
                    FilterResults r = f.performFiltering(constraint);
                    if (r != null) {
                        subResults.add(new SectionedAdapterFilterResult(f, r));
                        // The combined count is the sum of the section counts, e.g. 3 and 5
                        // matches give 8; sections whose filtering returned null are left out of
                        // both the list and the count.
                        count += r.count;
                    }
                }
            }
            
            results.values = subResults;
            results.count = count;
            
            return results;
        }

        @SuppressWarnings("unchecked")
	@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // values is the list of per-section results built by performFiltering above, which is
            // what this cast expects.
            List<SectionedAdapterFilterResult> filterResults = (List<SectionedAdapterFilterResult>)results.values;
            for (SectionedAdapterFilterResult r : filterResults) {
                r.filterableData.publishResults(constraint, r.result);
            }
        }
    }
    
}
