/*
 * Runs a first-launch walkthrough. A start cover with a color-cycling button sits over a pager
 * holding three looping video pages and a final sign-up page. Finishing sign-up records that the
 * walkthrough was completed and opens the main screen. onCreate builds the cover, fills
 * mIntroViews with the page descriptions and attaches MyViewPagerAdapter, which inflates each page
 * on first request and caches it in mViews. Tapping the cover button slides the cover out and the
 * pager in, then starts the selected video; the page-change callbacks keep only the settled page
 * playing and keep the dot indicators in step. These parts coordinate through shared fields:
 * selectedPagerPage, the visibility of mIntroLayout and the mStopButtonCoverColorCycling flag.
 */
package to.typing.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import to.typing.R;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.IntroViewView;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.ui.widgets.facebook.FacebookRegisterView;
import to.typing.util.AutoRunnable;
import to.typing.util.FontUtils;
import to.typing.util.Utils;

public class VideoIntroActivity extends MuSharingFragmentActivity
{
    /**
     * Page kinds. instantiateItem picks a builder per kind; IntroStart, like any kind without its
     * own case, falls to setupIntroView.
     */
    enum IntroViewType
    {
        IntroVideoView, 
        IntroStart, 
        IntroEnd
    }

    /**
     * Holder for one page's description. Its index in mIntroViews is its pager position, and
     * mViewLayout is the layout resource inflated for that page.
     */
    class IntroView
    {
        public String mViewTitle;
        public String mViewSubtitle;
        /**
         * Selects the builder in instantiateItem. The scroll, cover and back handlers also check
         * it to decide which cached views are video pages.
         */
        public IntroViewType mViewType;
        public int mViewLayout;

        public IntroView(IntroViewType type, String title, String subtitle,
                int layout)
        {
            this.mViewTitle = title;
            this.mViewSubtitle = subtitle;
            this.mViewType = type;
            this.mViewLayout = layout;
        }
    }

    /**
     * Adapter for the four-page pager. It reads mIntroViews and writes mViews of the enclosing
     * activity.
     */
    public class MyViewPagerAdapter extends PagerAdapter
    {
        LayoutInflater inflater;

        public MyViewPagerAdapter(Context ctx)
        {
            inflater = LayoutInflater.from(ctx);
            // Creating the adapter is what allocates mViews, so the page listeners and cover
            // handler that read mViews depend on setAdapter having run in onCreate.
            VideoIntroActivity.this.mViews = new ArrayList<View>(4);
        }

        /**
         * Empties the shared cache and sets it to null. After this call nothing may build pages or
         * run the page listeners, since they all index mViews.
         */
        public void release()
        {
            VideoIntroActivity.this.mViews.clear();
            VideoIntroActivity.this.mViews = null;
        }

        @Override
        public int getCount()
        {
            // Fixed at four, matching the four entries onCreate adds to mIntroViews and the four
            // indicator images; adding a page means changing all three.
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View currentView;
            // Reuses a cached view when one exists at this index. destroyItem only detaches a view
            // from the container, so the same instance comes back here without being re-inflated
            // or having its video reloaded.
            if (VideoIntroActivity.this.mViews.size() > position
                    && VideoIntroActivity.this.mViews.get(position) != null)
            {
                currentView = VideoIntroActivity.this.mViews.get(position);
            } else
            {
                switch (VideoIntroActivity.this.mIntroViews.get(position).mViewType)
                {
                case IntroVideoView:
                    currentView = this.setupVideoView(container, position);
                    break;
                case IntroEnd:
                    currentView = this.setupEndView(container, position);
                    break;
                default:
                    currentView = this.setupIntroView(container, position);
                    break;
                }
                // The view is appended, not set at position, so its index in mViews is the order
                // in which pages were first built. The lookups by position here and in the
                // activity's listeners treat that index as the page number.
                VideoIntroActivity.this.mViews.add(currentView);
            }
            // Both paths attach the view to the container. Returning the view itself as the page
            // object is what lets isViewFromObject compare by identity.
            container.addView(currentView);
            return currentView;
        }

        /**
         * Builds a page from a cover-style layout. It rewrites the phrase with highlighted
         * segments, wires the button to jump to page 1, and starts the color loop on this page's
         * button.
         */
        public View setupIntroView(ViewGroup container, int position)
        {
            IntroView introview = VideoIntroActivity.this.mIntroViews.get(position);
            ViewGroup currentView = (ViewGroup) inflater.inflate(
                    introview.mViewLayout, container, false);
            TextView phrase = (TextView) currentView
                    .findViewById(R.id.register_cover_phrase);
            phrase.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());

            // Segments between '#' marks alternate plain and highlighted, starting with plain. For
            // "Tap #here# now" the parts are "Tap ", "here" and " now", so only "here" is colored.
            // A phrase with no '#' yields one part and keeps its layout text. Java's split drops
            // trailing empty parts, so "a#b#" gives just "a" and "b".
            String[] parts = phrase.getText().toString().split("#");
            if (parts.length == 0 || parts.length < 2)
            {

            } else
            {
                boolean emphasize = false;
                int i = 0;
                SpannableStringBuilder sb = new SpannableStringBuilder();
                while (i < parts.length)
                {
                    if (emphasize)// customize the hash tag if that tag is
                    // launching the emphasize mode
                    {
                        // start is read before appending so the span covers exactly the new part.
                        // For example, after "Tap " start is 4, and the span runs from 4 to 8 over
                        // "here". EXCLUSIVE_EXCLUSIVE keeps the span from growing over text
                        // appended later at either edge.
                        int start = sb.length();
                        sb.append(parts[i]);
                        ForegroundColorSpan emphasisSpan = new ForegroundColorSpan(
                                Color.parseColor("#00ffff"));
                        sb.setSpan(emphasisSpan, start, start + parts[i].length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else
                    {
                        sb.append(parts[i]);
                    }
                    i++;

                    // toggle between normal and emphasized parts
                    if (emphasize)
                    {
                        emphasize = false;
                    } else
                    {
                        emphasize = true;
                    }
                }

                phrase.setText(sb);
            }

            // Overwrites the activity's shared mButtonCover, so the color loop and its stop flag
            // now act on this page's button instead of the cover's.
            VideoIntroActivity.this.mButtonCover = (C9IMTextView) currentView
                    .findViewById(R.id.register_done_button_cover);
            mButtonCover.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
            mButtonCover.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    VideoIntroActivity.this.mPager.setCurrentItem(1);
                }
            });

            // Shares mButtonCoverStateColor with the activity's loop. If a loop is already
            // running, this call starts another animation chain that continues from whatever state
            // was left.
            this.cycleButtonCoverColor();

            return currentView;
        }

        /**
         * Builds the final page. It hides the skip text and the sentence view, then configures the
         * register view so that finishing registration ends the walkthrough through
         * endIntroScreen.
         */
        public View setupEndView(ViewGroup container, int position)
        {
            IntroView introview = VideoIntroActivity.this.mIntroViews.get(position);
            ViewGroup currentView = (ViewGroup) inflater.inflate(
                    introview.mViewLayout, container, false);

            TextView title = (TextView) currentView.findViewById(R.id.intro_skip);
            title.setVisibility(View.GONE);
            TextView subtitle = (TextView) currentView
                    .findViewById(R.id.intro_facebook_sentence);
            subtitle.setVisibility(View.GONE);

            FacebookRegisterView fbRegisterView = (FacebookRegisterView) currentView.findViewById(R.id.fb_connect);
            fbRegisterView.setActivity(VideoIntroActivity.this);
            fbRegisterView.setButtonText(getString(R.string.fb_with_friends));
            fbRegisterView.setListener(new FacebookRegisterView.FacebookRegisterViewListener() {
                
                @Override
                public void facebookRegisterViewFinishedRegister() {
                    VideoIntroActivity.this.endIntroScreen();
                }
            });
            

            return currentView;
        }

        /**
         * Builds a video page. It styles the title and subtitle from the IntroView and points the
         * view at the raw video for this position. Playback starts only after the video is
         * prepared, and only if the page is actually on screen.
         */
        public View setupVideoView(ViewGroup container, int position)
        {
            IntroView introview = VideoIntroActivity.this.mIntroViews.get(position);
            IntroViewView currentView = (IntroViewView) inflater.inflate(
                    introview.mViewLayout, container, false);

            TextView title = (TextView) currentView.findViewById(R.id.intro_title);
            TextView subtitle = (TextView) currentView
                    .findViewById(R.id.intro_subtitle);

            title.setText(introview.mViewTitle);
            // The one-argument setTextSize uses scaled-pixel units, so 22 and 17 follow the user's
            // font size setting.
            title.setTextSize(22);
            title.setTypeface(FontUtils.getTypefaceAvenirNextCondensedDemiBold());
            title.setTextColor(Color.WHITE);
            subtitle.setText(introview.mViewSubtitle);
            subtitle.setTextSize(17);
            subtitle.setTextColor(Color.WHITE);
            subtitle.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());

            /*
             * Try to play the video.
             */
            String uriPath = "android.resource://" + getPackageName() + "/"
                    + VideoIntroActivity.this.getVideoIDFromPosition(position);
            // The android.resource URI is the package name followed by the raw resource id. For
            // example, position 1 gives the id of video_2; positions beyond 2 fall back to video_1
            // inside getVideoIDFromPosition.
            Uri uri = Uri.parse(uriPath);
            currentView.setDataSource(uri);

            // Copied into finals so the prepared callback, which can fire after this method
            // returns, knows which page and view it belongs to.
            final int pos = position;
            final IntroViewView v = currentView;

            currentView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer)
                {
                    // Looping is set on every prepare, so a started video repeats until a page
                    // listener pauses it.
                    mediaPlayer.setLooping(true);

                    try
                    {
                        v.requestFocus();
                        // All pages prepare, including while the cover is still showing. Starting
                        // only when this page is selected and the cover is GONE keeps hidden pages
                        // silent. Videos skipped here are started later by the cover's slide-out
                        // handler or by the idle-scroll handler.
                        if (pos == VideoIntroActivity.this.selectedPagerPage
                                && VideoIntroActivity.this.mIntroLayout
                                        .getVisibility() == View.GONE)
                        {
                            v.start();
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while focusing or starting is printed to standard output and
                        // leaves the page unstarted; it is not rethrown.
                        System.out.printf("Error playing video %s\n", e);
                    }
                }
            });

            return currentView;
        }

        /**
         * Same cycle as the activity's cycleButtonCoverColor, reading and flipping the same shared
         * fields, but reached from a page built by setupIntroView.
         */
        private void cycleButtonCoverColor()
        {
            if (VideoIntroActivity.this.mButtonCover == null)
                return;

            if (VideoIntroActivity.this.mStopButtonCoverColorCycling)
                return;

            int ColorBlue = Color.parseColor("#00ffff");
            int ColorPink = Color.parseColor("#ff237e");
            Integer colorFrom;
            Integer colorTo;
            if (VideoIntroActivity.this.mButtonCoverStateColor == 0)
            {
                colorFrom = ColorBlue;
                colorTo = ColorPink;
                VideoIntroActivity.this.mButtonCoverStateColor = 1;
            } else
            {
                colorFrom = ColorPink;
                colorTo = ColorBlue;
                VideoIntroActivity.this.mButtonCoverStateColor = 0;
            }

            ValueAnimator colorAnimation = ValueAnimator.ofObject(
                    new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(2000); // milliseconds
            colorAnimation
                    .addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animator)
                        {
                            // Once the flag is set, updates are skipped and the text keeps its
                            // last color, even though this animator still runs to its end.
                            if (!VideoIntroActivity.this.mStopButtonCoverColorCycling)
                                mButtonCover.setTextColor((Integer) animator
                                        .getAnimatedValue());
                        }

                    });

            colorAnimation.addListener(new Animator.AnimatorListener()
            {

                @Override
                public void onAnimationStart(Animator animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animation)
                {
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    if (!VideoIntroActivity.this.mStopButtonCoverColorCycling)
                    {
                        // The next cycle goes through an AutoRunnable built with 1000 rather than
                        // a direct call. Its run checks the flag again because the cover dismissal
                        // or onDestroy may have set it in the meantime.
                        new AutoRunnable(1000)
                        {
                            @Override
                            public void run()
                            {
                                if (!VideoIntroActivity.this.mStopButtonCoverColorCycling)
                                    cycleButtonCoverColor();
                            }
                        };
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation)
                {
                }
            });

            colorAnimation.start();
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                final Object fragment)
        {
            // Only detaches the view; it stays in mViews for instantiateItem to reuse.
            container.removeView((View) fragment);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Pages are keyed by the view object itself, the same object instantiateItem returned.
            return view == ((View) object);
        }
    }

    /**
     * Log tag, used when the pager's child count and mViews disagree.
     */
    public static final String TAG = VideoIntroActivity.class.getSimpleName();
    /**
     * Private preferences file, and the key within it, under which endIntroScreen stores true once
     * registration finishes.
     */
    public static String INTRO_SHARED_PREFERENCES = "intro_shared_preferences";
    public static String INTRO_SHOW_BOOLEAN_KEY = "intro_show_boolean_key";

    /* states */
    ArrayList<ImageView> mIndicators;
    /**
     * Filled lazily by getViewPager. It is read directly only where getViewPager has already run.
     */
    MusicyouViewPager mPager;
    /**
     * Page descriptions in pager order: entry i describes position i.
     */
    ArrayList<IntroView> mIntroViews;
    /**
     * Built page views in creation order. The adapter constructor allocates this list.
     */
    ArrayList<View> mViews;
    /**
     * Button whose text color cycles; setupIntroStart sets it, and setupIntroView may reassign it.
     */
    C9IMTextView mButtonCover;
    /**
     * Once true, color updates stop and no further cycle is scheduled. The cover's slide-out end
     * and onDestroy set it, and nothing resets it.
     */
    boolean mStopButtonCoverColorCycling = false;
    /**
     * Last page reported by onPageSelected. It stays 0 until the first change, matching the
     * pager's initial page.
     */
    int selectedPagerPage = 0;
    /**
     * 0 means the next cycle goes from ColorBlue to ColorPink; 1 means the reverse.
     */
    private int mButtonCoverStateColor = 0;
    /**
     * Container for the start cover. Its visibility, VISIBLE before dismissal and GONE after,
     * gates both indicator display and video autostart.
     */
    private RelativeLayout mIntroLayout;
    boolean hasRemovedCover =  false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videointro);
        Utils.setActivityInFullscreen(this);

        this.mIntroViews = new ArrayList<VideoIntroActivity.IntroView>();
        mIntroLayout = (RelativeLayout)findViewById(R.id.intro_start_pager);
        // The start layout must be inflated into the container before setupIntroStart runs,
        // because that method looks up the phrase and button by id in the activity's view tree.
        mIntroLayout.addView(LayoutInflater.from(this).inflate(R.layout.layout_introstart, mIntroLayout, false));
        setupIntroStart();
        
        this.mIntroViews
        .add(new IntroView(IntroViewType.IntroVideoView, "Playback", getString(R.string.videointro_video_1),
        R.layout.layout_intropage));
        
        this.mIntroViews.add(new IntroView(IntroViewType.IntroVideoView,
                "MusicPhoto", getString(R.string.videointro_video_2),
                R.layout.layout_intropage));
        
        this.mIntroViews.add(new IntroView(IntroViewType.IntroVideoView, "Slow-mo",
                getString(R.string.videointro_video_3), R.layout.layout_intropage));

        this.mIntroViews.add(new IntroView(IntroViewType.IntroEnd, "Skip",
                 getString(R.string.videointro_endscreen_subtitle), R.layout.layout_introend));

        // The adapter is set only after all four IntroViews are added, because instantiateItem
        // indexes mIntroViews by position.
        this.getViewPager().setAdapter(new MyViewPagerAdapter(this));
        // A limit of 4 with four pages keeps every built page attached. Each video view is
        // therefore prepared up front, and the pager's children line up with the cache.
        this.getViewPager().setOffscreenPageLimit(4);
        // Swiping stays off until the cover slides away; the cover handler turns it back on.
        getViewPager().setSwipeEnable(false);

        this.getViewPager()
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener()
                {
                    @Override
                    public void onPageSelected(int position)
                    {
                        VideoIntroActivity.this.selectedPagerPage = position;
                        VideoIntroActivity.this.updateIndicator();
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                    {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state)
                    {
                        IntroViewView v;
                        // When scrolling settles, the selected page's video starts and every other
                        // video pauses and rewinds, so returning to a page plays it from the
                        // beginning.
                        if (state == ViewPager.SCROLL_STATE_IDLE)
                        {
                            // The loop is bounded by both the pager's child count and the cache
                            // size, so i is a valid index into mViews. mIntroViews has an entry
                            // for each of the four positions.
                            for (int i = 0; i < VideoIntroActivity.this
                                    .getViewPager().getChildCount()
                                    && i < VideoIntroActivity.this.mViews.size(); i++)
                            {
                                View currentView = VideoIntroActivity.this.mViews
                                        .get(i);
                                IntroView introView = VideoIntroActivity.this.mIntroViews
                                        .get(i);

                                // The simple-name comparison confirms the cached view is an
                                // IntroViewView before the cast below.
                                if (currentView != null
                                        && introView.mViewType == IntroViewType.IntroVideoView
                                        && currentView
                                                .getClass()
                                                .getSimpleName()
                                                .equalsIgnoreCase(
                                                        IntroViewView.class
                                                                .getSimpleName()))
                                {
                                    v = (IntroViewView) currentView;

                                    if (i == selectedPagerPage && v != null)
                                    {
                                        v.start();
                                    } else if (v != null)
                                    {
                                        v.pause();
                                        v.seekToStart();
                                    }
                                }
                            }
                        } else
                        {
                            // While dragging or settling, every video pauses without rewinding, so
                            // no two play during the transition.
                            for (int i = 0; i < VideoIntroActivity.this
                                    .getViewPager().getChildCount()
                                    && i < VideoIntroActivity.this.mViews.size(); i++)
                            {
                                View currentView = VideoIntroActivity.this.mViews
                                        .get(i);
                                IntroView introView = VideoIntroActivity.this.mIntroViews
                                        .get(i);

                                if (currentView != null
                                        && introView.mViewType == IntroViewType.IntroVideoView
                                        && currentView
                                                .getClass()
                                                .getSimpleName()
                                                .equalsIgnoreCase(
                                                        IntroViewView.class
                                                                .getSimpleName()))
                                {
                                    v = (IntroViewView) currentView;
                                    if (v != null)
                                    {
                                        v.pause();
                                    }
                                }
                            }
                        }
                    }
                });

        // Setup indicator
        mIndicators = new ArrayList<ImageView>();
        // One indicator image per page, in page order, so index i marks page i.
        mIndicators.add((ImageView) this.findViewById(R.id.intro_indicator_1));
        mIndicators.add((ImageView) this.findViewById(R.id.intro_indicator_2));
        mIndicators.add((ImageView) this.findViewById(R.id.intro_indicator_3));
        mIndicators.add((ImageView) this.findViewById(R.id.intro_indicator_4));

        // When called here the cover is still visible, so this only hides the indicator row.
        this.updateIndicator();
    }

    /**
     * While the cover shows, the row is made INVISIBLE rather than GONE, so it keeps its space.
     * Once the cover is GONE, the row is shown and the selected page is marked.
     */
    private void updateIndicator()
    {
        if (mIntroLayout.getVisibility() == View.VISIBLE)
        {
            findViewById(R.id.intro_pager_indicator).setVisibility(View.INVISIBLE);
        }else
        { 
            findViewById(R.id.intro_pager_indicator).setVisibility(View.VISIBLE);
            this.changeStateOfIndicator(this.selectedPagerPage);
        }
    }

    /**
     * At most one indicator is selected. For page 2, only the third image (index 2) gets
     * setSelected(true); a page outside 0 to 3 leaves every image unselected.
     */
    private void changeStateOfIndicator(int page)
    {
        int realPage = page;

        for (int i = 0; i < mIndicators.size(); i++)
        {
            ImageView indicator = mIndicators.get(i);
            indicator.setSelected(realPage == i);
        }
    }

    /**
     * Looks the pager up on the first call; later calls return the same cached view.
     */
    private MusicyouViewPager getViewPager()
    {
        if (mPager == null)
        {
            mPager = (MusicyouViewPager) this.findViewById(R.id.intro_pager);
        }
        return mPager;
    }

    /**
     * Maps a video page position to its raw resource; any position other than 0, 1 or 2 returns
     * the id for video_1.
     */
    public int getVideoIDFromPosition(int position)
    {
        switch (position)
        {
        case 0:
            return R.raw.video_1;
        case 1:
            return R.raw.video_2;
        case 2:
            return R.raw.video_3;
        default:
            return R.raw.video_1;
        }
    }

    /**
     * Same mapping as getVideoIDFromPosition, but returning the resource name instead of the id.
     */
    public String getVideoStringFromPosition(int position)
    {
        switch (position)
        {
        case 0:
            return "video_1";
        case 1:
            return "video_2";
        case 2:
            return "video_3";
        default:
            return "video_1";
        }
    }

    /**
     * Prepares the cover in the activity's own layout. The phrase gets the same highlighting as in
     * setupIntroView, but this button slides the whole cover away instead of changing pages.
     */
    public void setupIntroStart()
    {
        TextView phrase = (TextView) findViewById(R.id.register_cover_phrase);
        phrase.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());

        // Same alternating split as in setupIntroView: even-index parts stay plain and odd-index
        // parts are colored.
        String[] parts = phrase.getText().toString().split("#");
        if (parts.length == 0 || parts.length < 2)
        {

        } else
        {
            boolean emphasize = false;
            int i = 0;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            while (i < parts.length)
            {
                if (emphasize)// customize the hash tag if that tag is launching
                // the emphasize mode
                {
                    int start = sb.length();
                    sb.append(parts[i]);
                    ForegroundColorSpan emphasisSpan = new ForegroundColorSpan(
                            Color.parseColor("#00ffff"));
                    sb.setSpan(emphasisSpan, start, start + parts[i].length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else
                {
                    sb.append(parts[i]);
                }
                i++;

                // toggle between normal and emphasized parts
                if (emphasize)
                {
                    emphasize = false;
                } else
                {
                    emphasize = true;
                }
            }

            phrase.setText(sb);
        }

        mButtonCover = (C9IMTextView) findViewById(R.id.register_done_button_cover);
        mButtonCover.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mButtonCover.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // mPager is already set here, because onCreate calls getViewPager right after this
                // method returns and a tap can only come later. Placing the pager one screen width
                // to the right lets it slide in as the cover slides out. On a 1080-pixel-wide
                // screen, the cover moves to x = -1080 while the pager moves from 1080 to 0.
                mPager.setX(Utils.getScreenSize().x);
                ObjectAnimator slideLayoutAnimator = ObjectAnimator.ofFloat(
                        mIntroLayout, "x", -Utils.getScreenSize().x);
                slideLayoutAnimator.addListener(new Animator.AnimatorListener()
                {

                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // GONE is what both the prepared callback and updateIndicator test for, so
                        // this line is what enables video autostart and shows the indicator row.
                        mIntroLayout.setVisibility(View.GONE);
                        // Stops the button color loop permanently, since nothing clears the flag.
                        mStopButtonCoverColorCycling = true;
                        
                        // Only logs the mismatch; the loop below still bounds i by the smaller of
                        // the two counts.
                        if (VideoIntroActivity.this.getViewPager().getChildCount() != VideoIntroActivity.this.mViews.size())
                        {
                            Log.e(TAG, "ViewPager child count and mViews don't match!");
                        }

                        IntroViewView v;
                        for (int i = 0; i < VideoIntroActivity.this
                                .getViewPager().getChildCount()
                                && i < VideoIntroActivity.this.mViews.size(); i++)
                        {
                            View currentView = VideoIntroActivity.this.mViews
                                    .get(i);
                            IntroView introView = VideoIntroActivity.this.mIntroViews
                                    .get(i);

                            if (currentView != null
                                    && introView.mViewType == IntroViewType.IntroVideoView
                                    && currentView
                                            .getClass()
                                            .getSimpleName()
                                            .equalsIgnoreCase(
                                                    IntroViewView.class
                                                            .getSimpleName()))
                            {
                                v = (IntroViewView) currentView;

                                // Same rule as the idle-scroll handler. It also starts videos that
                                // finished preparing while the cover was hiding them.
                                if (i == selectedPagerPage && v != null)
                                {
                                    v.start();
                                } else if (v != null)
                                {
                                    v.pause();
                                    v.seekToStart();
                                }
                            }
                        }
                        // Swiping is re-enabled only after the cover is gone, so the user cannot
                        // page while the cover is on screen.
                        getViewPager().setSwipeEnable(true);
                        updateIndicator();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {
                    }
                });
                
                ObjectAnimator slidePagerAnimator = ObjectAnimator.ofFloat(
                        mPager, "x", 0);

                ArrayList<ObjectAnimator> objects = new ArrayList<ObjectAnimator>();
                objects.add(slideLayoutAnimator);
                objects.add(slidePagerAnimator);
                
                ObjectAnimator[] objectAnimators = objects
                        .toArray(new ObjectAnimator[objects.size()]);
                AnimatorSet animSetXY = new AnimatorSet();
                animSetXY.playTogether(objectAnimators);
                // Both slides run together over 250 ms. The cleanup above is tied to the cover
                // animator's end.
                animSetXY.setDuration(250);
                animSetXY.start();
            }
        });

        this.cycleButtonCoverColor();
    }

    /**
     * Each call animates mButtonCover's text color over 2000 ms and flips mButtonCoverStateColor,
     * so successive calls alternate direction. State 0 goes from ColorBlue to ColorPink and sets
     * 1; the next call goes back and sets 0.
     */
    private void cycleButtonCoverColor()
    {
        // Returns without animating if no button is assigned yet or if cycling has been stopped.
        if (mButtonCover == null)
            return;

        if (mStopButtonCoverColorCycling)
            return;

        int ColorBlue = Color.parseColor("#00ffff");
        int ColorPink = Color.parseColor("#ff237e");
        Integer colorFrom;
        Integer colorTo;
        if (mButtonCoverStateColor == 0)
        {
            colorFrom = ColorBlue;
            colorTo = ColorPink;
            mButtonCoverStateColor = 1;
        } else
        {
            colorFrom = ColorPink;
            colorTo = ColorBlue;
            mButtonCoverStateColor = 0;
        }

        ValueAnimator colorAnimation = ValueAnimator.ofObject(
                new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(2000); // milliseconds
        colorAnimation
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator)
                    {
                        if (!mStopButtonCoverColorCycling)
                            mButtonCover.setTextColor((Integer) animator
                                    .getAnimatedValue());
                    }

                });

        colorAnimation.addListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Schedules the next step only if cycling is still on. The chain ends after the
                // current animation once the flag is set.
                if (!mStopButtonCoverColorCycling)
                {
                    new AutoRunnable(1000)
                    {
                        @Override
                        public void run()
                        {
                            if (!mStopButtonCoverColorCycling)
                                cycleButtonCoverColor();

                        }
                    };
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });

        colorAnimation.start();
    }

    /**
     * commit writes the flag synchronously before MainActivity is started. finish then removes
     * this screen from the back stack.
     */
    public void endIntroScreen()
    {
        final SharedPreferences sp = this.getSharedPreferences(
                VideoIntroActivity.INTRO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        sp.edit().putBoolean(VideoIntroActivity.INTRO_SHOW_BOOLEAN_KEY, true)
                .commit();
        Intent startMainIntent = new Intent(this, MainActivity.class);
        this.startActivity(startMainIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The inherited back handling runs first; the loop after it pauses each video page so
        // playback stops as the screen leaves.
        super.onBackPressed();

        IntroViewView v;
        for (int i = 0; i < this.getViewPager().getChildCount(); i++)
        {
            View currentView = this.mViews.get(i);
            IntroView introView = this.mIntroViews.get(i);

            // Only IntroVideoView entries are paused; the end page has no video.
            if (currentView != null
                    && introView.mViewType == IntroViewType.IntroVideoView)
            {
                v = (IntroViewView) currentView;
                if (v != null)
                {
                    v.pause();
                }

            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Set before the superclass teardown so any pending color step returns without touching
        // the button or scheduling another.
        mStopButtonCoverColorCycling = true;
        super.onDestroy();
    }
}
