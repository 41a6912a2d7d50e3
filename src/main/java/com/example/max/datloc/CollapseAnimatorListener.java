/*
 * When an animation ends, hides the given HistoryFragment's fab, starts that fragment's
 * fabAnimator and calls its responseListener's onClosed. The start, repeat and cancel callbacks do
 * nothing, so a cancelled animation skips all three steps.
 */
package com.example.max.datloc;

import android.animation.Animator;
import android.view.View;

final class CollapseAnimatorListener implements Animator.AnimatorListener {
    final HistoryFragment fragment;

    CollapseAnimatorListener(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        fragment.fab.setVisibility(View.GONE);
        fragment.fabAnimator.start();
        fragment.responseListener.onClosed();
    }
}
