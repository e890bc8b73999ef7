/*
 * Adds go through animateAdd, which parks the row one view width to the left and at once starts a
 * ViewPropertyAnimator back to zero, recording the holder in addAnimations until that animation
 * ends. endAnimation, endAnimations and isRunning consult this list alongside the superclass, so
 * RecyclerView sees these slides as running and can stop them. Removes, moves and changes fall
 * through to DefaultItemAnimator.
 */
package app.alarmclock.wakeup.activities.alarmlist.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * DefaultItemAnimator whose new rows slide in from the left with the given interpolator; every
 * other change keeps the default animation.
 */
public class OvershootItemAnimator extends DefaultItemAnimator {
    private final Interpolator interpolator;
    /**
     * Holders whose slide is under way; the superclass does not know of them.
     */
    private final List<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();

    public OvershootItemAnimator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Starts the slide at once, so no runPendingAnimations call is requested.
     */
    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        // Ends any animation still on this holder first, so its callbacks finish before the view's
        // animator is reused.
        endAnimation(holder);

        final View view = holder.itemView;
        final ViewPropertyAnimator animation = view.animate();
        // Example: a 1080 px wide row starts at translationX -1080 and moves to 0; a row not yet
        // laid out has width 0 and does not visibly move.
        view.setTranslationX(-view.getWidth());
        addAnimations.add(holder);
        animation.translationX(0f)
                .setInterpolator(interpolator)
                .setDuration(getAddDuration())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        view.setTranslationX(0f);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The view's ViewPropertyAnimator is shared by later animations on it, so
                        // the listener is cleared before they could trigger it.
                        animation.setListener(null);
                        addAnimations.remove(holder);
                        dispatchAddFinished(holder);
                        // Reports all animations finished only when neither the slides nor the
                        // default animations are still running.
                        if (!isRunning()) {
                            dispatchAnimationsFinished();
                        }
                    }
                })
                .start();
        return false;
    }

    /**
     * Cancelling runs the listener's cancel and end callbacks, which reset the row and report it
     * finished.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        if (addAnimations.contains(item)) {
            item.itemView.animate().cancel();
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // Counts down because a cancel can run onAnimationEnd, which removes that entry from the
        // list during the loop.
        for (int i = addAnimations.size() - 1; i >= 0; i--) {
            addAnimations.get(i).itemView.animate().cancel();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !addAnimations.isEmpty() || super.isRunning();
    }
}
