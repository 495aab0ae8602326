/*
 * Sectioned adapter for the ping ball list that keeps the given context and turns off every
 * section header.
 */
package to.typing.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter for the PingBallList and its sections.
 *
 *
 */
public class PingBallListSectionedAdapter extends SectionedAdapter {

    private Context mContext = null;

    public PingBallListSectionedAdapter (final Context context) {
        super();

        mContext = context;
    }

    /**
     * No section has a header, and getHeaderForSection correspondingly returns null.
     */
    @Override
    protected boolean sectionHasHeader(final int sectionIndex) {
        return false;
    }

    @Override
    protected View getHeaderForSection(final int sectionIndex, final View oldView, final ViewGroup parent) {
        return null;
    }
}
