/*
 * Drives Android view animations with Rebound springs whose value runs toward an end value of 1.0,
 * interpolating a view property from a start state captured when the spring activates. The static
 * factories build AnimationFunction instances. Each instance is the SpringListener for the springs
 * it creates and keeps per-spring and per-view maps, so one instance can animate many views. The
 * animateView, animateViews and animateViewGroups entry points can first wait a delay on the main
 * looper; they then apply every function to each view and register the resulting springs in one
 * shared SpringAnimationHolder. That holder counts springs coming to rest and calls the caller's
 * listener once start() has run and the number of rested springs equals the number registered.
 */
package to.typing.util;

import android.graphics.Rect;
import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimationHelper {
    // -------------- basic animation functions

    private static class AnimationFunctionHolderMove extends AnimationFunctionHolder {
        /**
         * X or Y coordinate read from the view when its spring activates; the move ends at this
         * base plus the offset.
         */
        public float base;

        public AnimationFunctionHolderMove(float base) {
            this.base = base;
        }
    }

    /**
     * Moves the view horizontally by x pixels from where it stands when the spring activates: with
     * the view at 100 and x = 50, a spring value of 0.5 puts it at 125 and 1.0 at 150.
     */
    public static AnimationFunction animationFunctionSpringMoveX(final float x) {
        return new AnimationFunction<AnimationFunctionHolderMove>() {

            @Override
            public AnimationFunctionHolderMove onStart(View v) {
                // The base is read at activation, not when the function is built, so a delayed or
                // staggered start moves from the view's position at that moment.
                return new AnimationFunctionHolderMove(v.getX());
            }

            @Override
            public void updateForSpringValue(double value, View v, AnimationFunctionHolderMove holder) {
                v.setX((float) (holder.base + x * value));
            }
        };
    }

    /**
     * Same as the X variant on the Y axis: y is an offset added to the Y coordinate captured at
     * activation, scaled by the spring value.
     */
    public static AnimationFunction animationFunctionSpringMoveY(final float y) {
        return new AnimationFunction<AnimationFunctionHolderMove>() {

            @Override
            public AnimationFunctionHolderMove onStart(View v) {
                return new AnimationFunctionHolderMove(v.getY());
            }

            @Override
            public void updateForSpringValue(double value, View v, AnimationFunctionHolderMove holder) {
                v.setY((float) (holder.base + y * value));
            }
        };
    }

    private static class AnimationFunctionHolderScale extends AnimationFunctionHolder {
        /**
         * Start scales and the distance from each to the target scale, so an update sets base plus
         * diff times the spring value.
         */
        public float baseX;
        public float baseY;
        public float scaleDiffX;
        public float scaleDiffY;

        public AnimationFunctionHolderScale(float bx, float by, float sdx, float sdy) {
            baseX = bx;
            baseY = by;
            scaleDiffX = sdx;
            scaleDiffY = sdy;
        }
    }

    /**
     * The argument is the final absolute scale on both axes, not a factor: from a current scale of
     * 1 with scale 2 the diff is 1, so a spring value of 0.5 gives 1.5 and 1.0 gives 2.
     */
    public static AnimationFunction animationFunctionSpringScaleBy(final float scale) {
        return new AnimationFunction<AnimationFunctionHolderScale>() {

            @Override
            public AnimationFunctionHolderScale onStart(View v) {
                float baseX = v.getScaleX();
                float baseY = v.getScaleY();

                // Diffs are computed per axis, so a view starting at scale 1 by 0.5 still ends at
                // the same scale on both axes.
                return new AnimationFunctionHolderScale(baseX, baseY, scale - baseX, scale - baseY);
            }

            @Override
            public void updateForSpringValue(double value, View v, AnimationFunctionHolderScale holder) {
                v.setScaleX(holder.baseX + (float) (holder.scaleDiffX * value));
                v.setScaleY(holder.baseY + (float) (holder.scaleDiffY * value));
            }
        };
    }

    private static class AnimationFunctionHolderRect extends AnimationFunctionHolder {
        /**
         * Layout bounds captured at activation, copied into a new Rect so later layout changes on
         * the view leave it unchanged.
         */
        public Rect base;

        public AnimationFunctionHolderRect(Rect base) {
            this.base = base;
        }
    }

    /**
     * Moves and resizes the view toward the target frame by interpolating its center and its size,
     * then placing it directly with layout().
     */
    public static AnimationFunction animationFunctionSpringChangeFrame(final Rect frame) {
        return new AnimationFunction<AnimationFunctionHolderRect>() {

            @Override
            public AnimationFunctionHolderRect onStart(View v) {
                return new AnimationFunctionHolderRect(new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
            }

            @Override
            public void updateForSpringValue(double value, View v, AnimationFunctionHolderRect holder) {
                // Centers are interpolated as floats, so the view grows or shrinks about a moving
                // center. From bounds (0,0,100,100) toward (100,100,300,300) at value 0.5, the
                // center is 50 + (200 - 50) * 0.5 = 125 on each axis.
                float currentCenterX = (float) (holder.base.exactCenterX() + (frame.exactCenterX() - holder.base.exactCenterX()) * value);
                float currentCenterY = (float) (holder.base.exactCenterY() + (frame.exactCenterY() - holder.base.exactCenterY()) * value);
                // Width and height are truncated to int; in the same example the width is 100 +
                // (200 - 100) * 0.5 = 150.
                int currentWidth = (int) (holder.base.width() + (frame.width() - holder.base.width()) * value);
                int currentHeight = (int) (holder.base.height() + (frame.height() - holder.base.height()) * value);

                // Half sizes use integer division, so left = 125 - 75 = 50 and right = 125 + 75 =
                // 200 here; an odd width such as 151 is laid out 150 wide.
                int left = (int) (currentCenterX - (currentWidth / 2));
                int top = (int) (currentCenterY - (currentHeight / 2));
                int right = (int) (currentCenterX + (currentWidth / 2));
                int bottom = (int) (currentCenterY + (currentHeight / 2));

                v.layout(left, top, right, bottom);
            }
        };
    }

    private static class AnimationFunctionHolderAlpha extends AnimationFunctionHolder {
        public float base;
        public float diff;

        public AnimationFunctionHolderAlpha(float base, float diff) {
            this.base = base;
            this.diff = diff;
        }
    }

    /**
     * Fades from the alpha read at activation to the given absolute alpha: from 1.0 toward 0 the
     * diff is -1, so a spring value of 0.3 sets alpha 0.7.
     */
    public static AnimationFunction animationFunctionSpringAlpha(final float alpha) {
        return new AnimationFunction<AnimationFunctionHolderAlpha>() {

            @Override
            public AnimationFunctionHolderAlpha onStart(View v) {
                float base = v.getAlpha();
                float diff = alpha - base;
                return new AnimationFunctionHolderAlpha(base, diff);
            }

            @Override
            public void updateForSpringValue(double value, View v, AnimationFunctionHolderAlpha holder) {
                v.setAlpha((float) (holder.base + holder.diff * value));
            }
        };
    }

    // -------------- end basic animation functions

    private static Spring springAnimation(double endValue, SpringConfig springConfig, SpringListener listener) {
        // Each call creates its own SpringSystem for the single spring it builds.
        SpringSystem mSpringSystem = SpringSystem.create();
        Spring spring = mSpringSystem.createSpring();
        // A null config leaves the spring with the library's default config.
        if (springConfig != null) {
            spring.setSpringConfig(springConfig);
        }

        // The listener is attached before the end value is set, because setting the end value is
        // what sets the spring moving; every callback for this spring therefore reaches the
        // AnimationFunction.
        spring.addListener(listener);
        spring.setEndValue(endValue);
        return spring;
    }

    public static void animateView(final View v, long delay, final List<AnimationFunction> animations) {
        animateView(v, delay, animations, null);
    }

    /**
     * Wraps the single function in a one-element list and runs it with no completion listener.
     */
    public static void animateView(final View v, long delay, final AnimationFunction animation) {
        List<AnimationFunction> animations = new ArrayList<>();
        animations.add(animation);
        animateView(v, delay, animations, null);
    }

    /**
     * Wraps the single function in a one-element list and keeps the completion listener.
     */
    public static void animateView(final View v, long delay, final AnimationFunction animation,
                                   final SpringAnimationListener listener) {
        List<AnimationFunction> animations = new ArrayList<>();
        animations.add(animation);
        animateView(v, delay, animations, listener);
    }

    /**
     * Runs every function on one view at the same time. With delay > 0 it re-enters itself with
     * delay 0 on the main looper after that many milliseconds; with 0 or less it starts at once on
     * the calling thread.
     */
    public static void animateView(final View v, long delay, final List<AnimationFunction> animations,
                                   final SpringAnimationListener listener) {
        if (delay > 0) {
            new AutoRunnable(delay) {

                @Override
                public void run() {
                    AnimationHelper.animateView(v, 0, animations, listener);

                }
            };
        } else {
            // One holder per call gathers every spring, so the listener hears when the whole set
            // has settled rather than each spring.
            SpringAnimationHolder holder = new SpringAnimationHolder(listener);

            for (AnimationFunction animation : animations) {
                // applyToView registers the holder as the per-view listener, so each spring's rest
                // increments the holder's count.
                Spring spring = animation.applyToView(v, holder);
                holder.animations.put(spring, v);
            }

            // start() comes only after every spring is registered; otherwise the holder could see
            // its count match a partly filled map and notify too soon.
            holder.start();
        }
    }

    /**
     * Overload with no completion listener.
     */
    public static void animateViews(final List<View> views, long delay, final long stagger,
                                    final List<AnimationFunction> animations) {
        animateViews(views, delay, stagger, animations, null);
    }

    public static void animateViews(final List<View> views, long delay, final long stagger,
                                    final AnimationFunction animation) {
        List<AnimationFunction> animations = new ArrayList<>();
        animations.add(animation);
        animateViews(views, delay, stagger, animations, null);
    }

    public static void animateViews(final List<View> views, long delay, final long stagger,
                                    final AnimationFunction animation, final SpringAnimationListener listener) {
        List<AnimationFunction> animations = new ArrayList<>();
        animations.add(animation);
        animateViews(views, delay, stagger, animations, listener);
    }

    /**
     * Animates views one after another, stagger milliseconds apart, with one holder shared across
     * all of them so the listener waits for the springs of every view. Three views with delay 0
     * and stagger 50 start at 0, 50 and 100 ms.
     */
    public static void animateViews(final List<View> views, long delay, final long stagger,
                                    final List<AnimationFunction> animations, final SpringAnimationListener listener) {
        if (delay > 0) {
            new AutoRunnable(delay) {

                @Override
                public void run() {
                    AnimationHelper.animateViews(views, 0, stagger, animations, listener);
                }
            };
        } else {
            SpringAnimationHolder holder = new SpringAnimationHolder(listener);
            // The list must hold at least one view; get(0) on an empty list throws
            // IndexOutOfBoundsException.
            View first = views.get(0);

            int s = views.size();
            // subList returns a view backed by the caller's list rather than a copy.
            List<View> rest = s > 1 ? views.subList(1, s) : new ArrayList<View>();

            animateViewsAux(holder, first, rest, stagger, animations, listener);
        }
    }

    /**
     * Applies each function to first, then recurses on the head of rest until rest is empty, where
     * it starts the holder; with stagger > 0 each later step runs from the main looper.
     */
    private static void animateViewsAux(final SpringAnimationHolder holder, final View first,
                                        final List<View> rest, final long stagger, final List<AnimationFunction> animations,
                                        final SpringAnimationListener listener) {
        for (AnimationFunction animation : animations) {
            Spring spring = animation.applyToView(first, holder);
            holder.animations.put(spring, first);
        }

        // Only the last view's step calls start(), so springs from every view are registered
        // before the holder may notify.
        if (rest == null || rest.isEmpty()) {
            holder.start();
        } else {
            final View next = rest.get(0);
            int s = rest.size();

            final List<View> newRest = s > 1 ? rest.subList(1, s) : new ArrayList<View>();

            // A positive stagger schedules the next view for later; otherwise all views start
            // within this same call.
            if (stagger > 0) {
                new AutoRunnable(stagger) {

                    @Override
                    public void run() {
                        animateViewsAux(holder, next, newRest, stagger, animations, listener);
                    }
                };
            } else {
                animateViewsAux(holder, next, newRest, stagger, animations, listener);
            }
        }
    }

    /**
     * Overload with no completion listener.
     */
    public static void animateViewGroups(final List<List<View>> views, long delay, final long groupStagger,
                                         final List<AnimationFunction> animations) {
        animateViewGroups(views, delay, groupStagger, animations, null);
    }

    public static void animateViewGroups(final List<List<View>> views, long delay, final long groupStagger,
                                         final AnimationFunction animation) {
        List<AnimationFunction> animations = new ArrayList<>();
        animations.add(animation);
        animateViewGroups(views, delay, groupStagger, animations, null);
    }

    public static void animateViewGroups(final List<List<View>> views, long delay, final long groupStagger,
                                         final AnimationFunction animation, final SpringAnimationListener listener) {
        List<AnimationFunction> animations = new ArrayList<>();
        animations.add(animation);
        animateViewGroups(views, delay, groupStagger, animations, listener);
    }

    /**
     * Animates groups of views: the views of one group start in the same pass, and each next group
     * starts groupStagger milliseconds after the previous one, with one holder across all groups.
     * For [[a, b], [c]] and groupStagger 100, a and b start at 0 ms and c at 100 ms.
     */
    public static void animateViewGroups(final List<List<View>> views, long delay, final long groupStagger,
                                         final List<AnimationFunction> animations, final SpringAnimationListener listener) {
        if (delay > 0) {
            new AutoRunnable(delay) {

                @Override
                public void run() {
                    AnimationHelper.animateViewGroups(views, 0, groupStagger, animations, listener);
                }
            };
        } else {
            SpringAnimationHolder holder = new SpringAnimationHolder(listener);
            // The outer list and every inner group must be non-empty, since get(0) is called on
            // the first group here and on each later group in the aux method.
            List<View> firstGroup = views.get(0);

            int s = views.size();
            List<List<View>> restGroups = s > 1 ? views.subList(1, s) : new ArrayList<List<View>>();

            View first = firstGroup.get(0);

            s = firstGroup.size();
            List<View> rest = s > 1 ? firstGroup.subList(1, s) : new ArrayList<View>();

            animateViewGroupsAux(holder, first, rest, restGroups, groupStagger, animations, listener);
        }
    }

    /**
     * Recurses through the current group without delay, and once a group is exhausted moves to the
     * first view of the next group, delayed by groupStagger if positive; the holder starts only
     * after the last view of the last group has its springs registered.
     */
    private static void animateViewGroupsAux(final SpringAnimationHolder holder, final View first,
                                             final List<View> rest, final List<List<View>> restGroups, final long groupStagger,
                                             final List<AnimationFunction> animations, final SpringAnimationListener listener) {
        for (AnimationFunction animation : animations) {
            Spring spring = animation.applyToView(first, holder);
            holder.animations.put(spring, first);
        }

        if (rest == null || rest.isEmpty()) {
            // if this group of views is exhausted, start the next group
            if (restGroups == null || restGroups.isEmpty()) {
                // all view groups have been animated
                holder.start();
            } else {
                List<View> nextViews = restGroups.get(0);

                int s = restGroups.size();
                final List<List<View>> newRestGroups = s > 1 ? restGroups.subList(1, s) : new ArrayList<List<View>>();

                // setup next set of views
                final View next = nextViews.get(0);

                s = nextViews.size();
                final List<View> newRest = s > 1 ? nextViews.subList(1, s) : new ArrayList<View>();

                if (groupStagger > 0) {
                    new AutoRunnable(groupStagger) {

                        @Override
                        public void run() {
                            animateViewGroupsAux(holder, next, newRest, newRestGroups, groupStagger, animations, listener);
                        }
                    };
                } else {
                    animateViewGroupsAux(holder, next, newRest, newRestGroups, groupStagger, animations, listener);
                }
            }
        } else {
            View next = rest.get(0);

            int s = rest.size();
            List<View> newRest = s > 1 ? rest.subList(1, s) : new ArrayList<View>();

            // views within the same group start together
            animateViewGroupsAux(holder, next, newRest, restGroups, groupStagger, animations, listener);
        }
    }

    /**
     * Base for one animated property. It listens to every spring it creates and maps each spring
     * to its view, keeping one start state and one completion listener per view, so one instance
     * can drive several views at once.
     */
    public abstract static class AnimationFunction<T extends AnimationFunctionHolder> implements SpringListener {
        /**
         * Null means springs keep the default config left by springAnimation.
         */
        private SpringConfig mSpringConfig;
        private Map<Spring, View> mAnimations;
        private Map<View, SpringAnimationListener> mViewListeners;
        private Map<View, T> mHolders;
        /**
         * Null keeps the library's rest thresholds; otherwise the value is used for both the
         * displacement and the speed threshold.
         */
        private Float mRestThreshold;

        public AnimationFunction() {
            mSpringConfig = null;
            mAnimations = new HashMap<>();
            mViewListeners = new HashMap<>();
            mHolders = new HashMap<>();
            mRestThreshold = null;
        }

        public void setSpringConfig(SpringConfig config) {
            this.mSpringConfig = config;
        }

        public void setSpringTensionAndFriction(double tension, double friction) {
            // Builds a config directly from the tension and friction values as passed.
            this.mSpringConfig = new SpringConfig(tension, friction);
        }

        public SpringConfig getSpringConfig() {
            return mSpringConfig;
        }

        public void setAnimationRestThreshold(AnimationRestThreshold threshold) {
            // PRECISE clears the override and so keeps the library defaults; any other argument,
            // null included, selects 0.95, which lets the spring count as at rest sooner on its
            // 0-to-1 range.
            mRestThreshold = threshold == AnimationRestThreshold.PRECISE ? null : 0.95f;
        }

        public void setAnimationRestThreshold(float rest) {
            mRestThreshold = rest;
        }


        /**
         * Creates a spring heading to 1.0 with this function as its listener, applies any rest
         * threshold and records the spring-to-view and view-to-listener links the callbacks look
         * up; the start state is made later, on activation.
         */
        public Spring applyToView(View v, SpringAnimationListener listener) {
            Spring spring = springAnimation(1.0, getSpringConfig(), this);

            if (mRestThreshold != null) {
                spring.setRestDisplacementThreshold(mRestThreshold);
                spring.setRestSpeedThreshold(mRestThreshold);
            }

            mAnimations.put(spring, v);
            // Applying this function again to the same view replaces that view's listener, so the
            // latest listener is the one notified for each of this function's springs on it.
            mViewListeners.put(v, listener);

            return spring;
        }

        /**
         * Captures the view's start state; called on each activation of a spring.
         */
        public abstract T onStart(View v);

        /**
         * Sets the property for a spring value, where 0 is the captured start and 1 the target.
         */
        public abstract void updateForSpringValue(double value, View v, T holder);

        @Override
        public void onSpringUpdate(Spring spring) {
            // Resolves the spring to its view and that view's start state, recorded by applyToView
            // and onSpringActivate.
            View view = mAnimations.get(spring);
            updateForSpringValue(spring.getCurrentValue(), view, mHolders.get(view));
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            // The spring is removed first so the containsValue check sees only other springs still
            // on this view, and the listener is read before any removal so it can still be called.
            View view = mAnimations.remove(spring);
            SpringAnimationListener listener = mViewListeners.get(view);

            // Per-view state is dropped only once no spring of this function still animates the
            // view, so a second spring on the same view keeps its start state.
            if (!mAnimations.containsValue(view)) {
                mViewListeners.remove(view);
                mHolders.remove(view);
            }
            // The settled spring is destroyed and not used again.
            spring.destroy();

            if (listener != null) {
                listener.animationDidFinish();
            }
        }

        @Override
        public void onSpringActivate(Spring spring) {
            View view = mAnimations.get(spring);
            // The start state is captured when the spring activates, so a delayed or staggered
            // animation begins from the view's state at that moment.
            mHolders.put(view, onStart(view));
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {
            // nothing
        }
    }

    /**
     * Empty base type for the per-view start state each AnimationFunction subclass returns from
     * onStart.
     */
    public static class AnimationFunctionHolder {

    }

    /**
     * Joins the springs of one animate call: each spring's rest calls animationDidFinish here, and
     * the caller's listener is told once start() has run and the rested count equals the size of
     * the animations map.
     */
    private static class SpringAnimationHolder implements SpringAnimationListener {
        /**
         * Number of springs that have reported rest.
         */
        private int mAnimsDone;
        private SpringAnimationListener mListener;
        /**
         * False until start(), which blocks notification while springs are still being added.
         */
        private boolean mCanNotify;
        /**
         * Spring-to-view map filled by the animate methods; only its size is read here, as the
         * number of springs to wait for.
         */
        public Map<Spring, View> animations;

        public SpringAnimationHolder(SpringAnimationListener listener) {
            super();
            mAnimsDone = 0;
            mListener = null;
            mCanNotify = false;
            animations = new HashMap<>();
            mListener = listener;
        }

        public void start() {
            mCanNotify = true;

            // If every spring rested before start(), no later callback would fire, so the holder
            // notifies here.
            if (animations.size() == mAnimsDone) {
                notifyAnimsFinished();
            }
        }

        private void notifyAnimsFinished() {
            if (mListener != null) {
                mListener.animationDidFinish();
            }
        }

        @Override
        public void animationDidFinish() {
            mAnimsDone++;

            if (mCanNotify && animations.size() == mAnimsDone) {
                notifyAnimsFinished();
            }
        }
    }

    /**
     * PRECISE keeps the library's rest thresholds; COARSE sets both to 0.95 through
     * setAnimationRestThreshold.
     */
    public enum AnimationRestThreshold {
        PRECISE, COARSE
    }

    public interface SpringAnimationListener {
        /**
         * The spring has settled, and the animation is done.
         */
        void animationDidFinish();
    }
}
