/*
 * Listens to the fab's hide animation in MonitoringFragment. When the animation ends, it removes
 * the button from layout, starts the fragment's fab slide animation and calls
 * responseListener.onClosed. The other three callbacks do nothing.
 */
package com.example.max.datloc;

import android.animation.Animator;
import android.view.View;

final class FabHideListener implements Animator.AnimatorListener {
    final MonitoringFragment monitoring;

    FabHideListener(MonitoringFragment mf) {
        this.monitoring = mf;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // GONE rather than INVISIBLE, so the hidden button no longer takes up layout space.
        this.monitoring.fab.setVisibility(View.GONE);
        this.monitoring.fabSlideAnimator.start();
        this.monitoring.responseListener.onClosed();
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
