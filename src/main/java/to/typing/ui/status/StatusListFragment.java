/*
 * Shows a list of statuses that have not yet expired, loading them from the status content
 * provider through a CursorLoader and handing each cursor to StatusAdapter. The loader is created
 * in onCreate and restarted only when the fragment becomes visible again after the configured
 * refresh interval, because its expiry cutoff is fixed when the loader is built. The adapter
 * reports back through two callbacks, which toggle the empty-state tip and the animated loading
 * header. Dummy accounts see a Facebook register prompt in place of the list's empty view until
 * registration finishes.
 */
package to.typing.ui.status;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import to.typing.Config;
import to.typing.R;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.widgets.facebook.FacebookRegisterView;
import to.typing.util.FontUtils;

public class StatusListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, StatusAdapter.OnStatusAdapterRefresh {

    private static final String TAG = StatusListFragment.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while no fragment is
     * alive.
     */
    private static StatusListFragment myInstance = null;

    private ListView mList = null;
    private StatusAdapter mStatusAdapter = null;
    private long lastUpdate = 0;

    private ImageView mHeaderImageView = null;
    private ViewGroup mHeaderHolder = null;

    public static StatusListFragment getInstance() {
        return myInstance;
    }

    @Override
    public void onCreate(Bundle savedinstanceState) {
        super.onCreate(savedinstanceState);

        myInstance = this;

        mStatusAdapter = new StatusAdapter(getActivity());
        mStatusAdapter.setDelegate(this);

        //Initialize Loader
        getLoaderManager().initLoader(0, null, this);

        // Starting the timer here keeps checkRestartLoader from restarting the loader that
        // initLoader just started, on the first onResume.
        lastUpdate = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        // Clears the cached lookups so the lazy getters find views in this new hierarchy, not in
        // one from an earlier onCreateView.
        mNoTapesEmptyTipText = null;
        mNoTapesEmptyLayout = null;

        boolean isDummy = RegisterManager.getInstance().getAccount().isDummy();

        final View emptyView = view.findViewById(R.id.emptyView);
        if(isDummy) {
            // For dummy accounts the empty view stays transparent while the register prompt is
            // shown; the listener below restores it once registration finishes.
            emptyView.setAlpha(0f);
        }

        final TextView fbRegisterIncentive = (TextView) view.findViewById(R.id.fb_register_status_incentive);
        fbRegisterIncentive.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
        final FacebookRegisterView fbRegisterView = (FacebookRegisterView) view.findViewById(R.id.fb_connect);
        fbRegisterView.setActivity(getActivity());
        fbRegisterView.setUseSmallButton(true);
        fbRegisterView.setVisibility(isDummy ? View.VISIBLE : View.GONE);
        fbRegisterView.setButtonText(getString(R.string.fb_with_friends));

        // The incentive label always mirrors the register button's visibility.
        fbRegisterIncentive.setVisibility(fbRegisterView.getVisibility());

        fbRegisterView.setListener(new FacebookRegisterView.FacebookRegisterViewListener() {
            @Override
            public void facebookRegisterViewFinishedRegister() {
                fbRegisterView.setVisibility(View.GONE);
                fbRegisterIncentive.setVisibility(fbRegisterView.getVisibility());
                emptyView.setAlpha(1f);
            }
        });

        mList = (ListView) view.findViewById(R.id.status_list);
        mList.setEmptyView(emptyView);

        ViewGroup header = (ViewGroup)getActivity().getLayoutInflater().inflate(
                R.layout.header_view_beats, null);
        mHeaderHolder = (ViewGroup)header.findViewById(R.id.header_holder);
        mHeaderImageView = (ImageView)header.findViewById(R.id.header_imageview);

        // Headers are added before setAdapter, because older ListView versions reject
        // addHeaderView after an adapter is set.
        mList.addHeaderView(header);

        mList.setAdapter(mStatusAdapter);




        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points here, so a newer instance created
        // first is not wiped.
        if (myInstance == this) myInstance = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        checkRestartLoader();
        super.onResume();
        // Rebinds the visible rows even when no reload took place.
        mStatusAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            checkRestartLoader();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The isAdded check is needed because this hint can arrive before the fragment is
        // attached, when getLoaderManager cannot be used.
        if (isVisibleToUser && isAdded()) {
            checkRestartLoader();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    // see if loader needs restart - called when fragment become visible
    private void checkRestartLoader() {
        long now = System.currentTimeMillis();
        long timeBetweenUpdates = now-lastUpdate;
        // Restarts only once the interval has passed, so rapid show/hide switches do not reload
        // repeatedly.
        if (timeBetweenUpdates > Config.STATUS_REFRESH_INTERVAL) {
            getLoaderManager().restartLoader(0, null, this);

            lastUpdate = now;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //	Where clause: expires_at > now
        String currentTime = String.valueOf( System.currentTimeMillis()/1000 );
        // The cutoff is in seconds and is fixed when the loader is created. For example, 5,250 ms
        // gives "5", so rows that expire later stay listed until the next restart.
        CursorLoader cursorLoader = new CursorLoader(
                getActivity(),
                Status24Contract.CONTENT_URI,
                null, //to get all columns
                "expires_at>? ",
                new String[]{currentTime},
                "created_at desc");

        // Content changes are delivered to onLoadFinished at most once per second.
        cursorLoader.setUpdateThrottle(1000/*msec*/);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        //	pass cursor to the adapter class for processing
        mStatusAdapter.processStatus(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Passing null lets the adapter drop its cursor before the loader closes it.
        mStatusAdapter.processStatus(null);
    }



    // empty tip list view
    //region Empty view
    private TextView mNoTapesEmptyTipText;
    private TextView getTipListEmpty() {
        // Looked up and styled once per view. It needs getView(), so it can only run after
        // onCreateView.
        if (mNoTapesEmptyTipText != null) return mNoTapesEmptyTipText;
        mNoTapesEmptyTipText = (TextView) getView().findViewById(R.id.pingball_empty_label);

        // Reads the text as written in the layout, where a pair of '#' marks the part to be drawn
        // in black.
        String defaultText = mNoTapesEmptyTipText.getText().toString();
        mNoTapesEmptyTipText.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mNoTapesEmptyTipText.setTextSize(17);
        setupTextViewSpannableText(defaultText);
        return mNoTapesEmptyTipText;
    }


    private LinearLayout mNoTapesEmptyLayout;
    private LinearLayout getNoTapesEmptyLayout() {
        if (mNoTapesEmptyLayout != null) return mNoTapesEmptyLayout;
        // Needs getView(), so it can only run after onCreateView.
        mNoTapesEmptyLayout = (LinearLayout) getView().findViewById(R.id.pingball_empty_tip);
        return mNoTapesEmptyLayout;
    }

    private View mStartCamera;

    /**
     * Assumes the host activity is MainActivity; the cast fails otherwise.
     */
    public void startCamera() {
        ((MainActivity) getActivity()).activateComposerPager();
    }
    //endregion


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // talking beat button
        mStartCamera = getView().findViewById(R.id.start_camera_talking);
        mStartCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startCamera();
            }
        });

        // will look up and style tip view if not already
        getTipListEmpty();
    }

    private void setupTextViewSpannableText(String text) {
        String[] textSplit = text.split("#");

        boolean isTagged = false;
        int position = 0;
        // Fewer than two parts means there is no '#' (split drops trailing empty parts), so the
        // text is shown unchanged.
        if (textSplit.length == 0 || textSplit.length < 2) {
            mNoTapesEmptyTipText.setText(text);
        } else {
            // An empty first part means the text began with '#', so the first real part is a
            // marked one. For example, "#Tap# now" splits into "", "Tap", " now", and only "Tap"
            // is drawn black.
            if (textSplit[0].length() == 0) {
                position = 1; // first string is empty...
                isTagged = true;
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            // Parts alternate between plain and marked. "Tap #here# go" gives "Tap " plain, "here"
            // black and " go" plain.
            for (int i = position; i < textSplit.length; i++) {
                /* initial string is outside the two # chars */
                if (isTagged) {
                    int startLength = ssb.length();
                    ssb.append(textSplit[i]);
                    String forecolor = "#000000";
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor(forecolor));
                    ssb.setSpan(fcs, startLength, startLength + textSplit[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb.append(textSplit[i]);
                }
                isTagged = isTagged ? false : true;
            }
            mNoTapesEmptyTipText.setText(ssb);
        }
    }

    @Override
    public void onAdapterRefresh(int size) {
        // The tip layout is shown only when the adapter reports zero items.
        if (size > 0) {
            getNoTapesEmptyLayout().setVisibility(View.GONE);
        } else {
            getNoTapesEmptyLayout().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hidingSomeStatusDueToLoading(boolean hiding) {
        // The header image's background must be an AnimationDrawable, or this cast fails.
        AnimationDrawable ad = (AnimationDrawable)mHeaderImageView.getBackground();
        // The running checks make repeated calls with the same flag harmless, so the animation is
        // neither restarted nor stopped twice.
        if (hiding) {
            if (!ad.isRunning()) {
                ad.start();
            }
            mHeaderHolder.setVisibility(View.VISIBLE);
        } else {
            mHeaderHolder.setVisibility(View.GONE);
            if (ad.isRunning()) {
                ad.stop();
            }
        }

    }
}
