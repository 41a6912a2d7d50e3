/*
 * Shows one tracker's IMEI, speed, time and ignition state in a panel that rises from the bottom
 * of the screen, toggled by the activity's fab. setupFab places the fab, slides it into view and
 * sets fabReady, and fab clicks are ignored until then. onCreateView waits for the first layout to
 * learn the panel height, hides the panel, and builds paired show and hide animator sets that move
 * the fab up and down by that height so it stays just above the panel. panelOpen picks which set
 * the next click runs, and fabHidePending lets fabHideAnimator wait for the hide set to finish.
 * updateValues fills the views once they exist.
 */
package com.example.max.datloc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Info panel for one tracker, opened and closed by the fab that getActivity() holds. Its show and
 * hide animations move the fab along with the panel.
 */
public final class MonitoringFragment extends androidx.fragment.app.Fragment {
    /**
     * Only read in this class: the hide set's end starts it when fabHidePending is set, so it must
     * be assigned before that flag is raised.
     */
    AnimatorSet fabHideAnimator;
    ObjectAnimator fabSlideAnimator;
    /**
     * Set by setupFab; while false, fab clicks do nothing, so the panel cannot open before the fab
     * has been placed.
     */
    private boolean fabReady = false;
    FloatingActionButton fab;
    private ImageView ignImage;
    private TextView imeiView;
    /**
     * Flipped by the fab click as soon as an animation starts, not when it ends; true means the
     * next click runs the hide set.
     */
    boolean panelOpen = false;
    /**
     * The host activity, cast in onAttach; this class stores it but does not call it.
     */
    ResponseListener responseListener;
    private TextView speedView;
    private TextView timeView;
    /**
     * If set, the end of the hide animation starts fabHideAnimator once and then clears the flag.
     */
    boolean fabHidePending = false;

    interface ResponseListener {
        void onClosed();
    }

    public static MonitoringFragment newInstance() {
        return new MonitoringFragment();
    }

    /**
     * Anchors the fab at the bottom end corner with fab_margin on the right and bottom, gives it
     * the info icon, makes it visible and slides it up into place. The start offset is the fab
     * height plus the margin, e.g. a 56 px fab with a 16 px margin starts 72 px lower and moves to
     * 0 over 200 ms; if the fab has not been laid out yet, getHeight is 0 and the slide starts
     * only the margin lower.
     */
    public final void setupFab() {
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.setMargins(0, 0, getResources().getDimensionPixelOffset(R.dimen.fab_margin), getResources().getDimensionPixelOffset(R.dimen.fab_margin));
        this.fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        this.fab.setLayoutParams(params);
        this.fab.setImageResource(R.drawable.ic_data_info);
        this.fab.setVisibility(View.VISIBLE);
        // From here on, clicks on the fab toggle the panel.
        this.fabReady = true;

        // Same path as showAnimator but with zero duration; it is kept in the field and not
        // started here.
        this.fabSlideAnimator = ObjectAnimator.ofFloat(this.fab, "translationY", new float[]{(float) (this.fab.getHeight() + getResources().getDimensionPixelOffset(R.dimen.fab_margin)), 0.0f});
        this.fabSlideAnimator.setDuration(0);
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(this.fab, "translationY", new float[]{(float) (this.fab.getHeight() + getResources().getDimensionPixelOffset(R.dimen.fab_margin)), 0});
        showAnimator.setDuration(200);
        showAnimator.start();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.monitoring_fragment, container, false);
        this.imeiView = (TextView) root.findViewById(R.id.imei_value);
        this.speedView = (TextView) root.findViewById(R.id.speed_value);
        this.timeView = (TextView) root.findViewById(R.id.time_value);
        this.ignImage = (ImageView) root.findViewById(R.id.ign_image);

        // the panel height is only known after the first layout, so the animations are built there
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removing the listener first makes this setup run only on the first layout, so
                // later relayouts neither rebuild the animators nor hide the panel again.
                v.removeOnLayoutChangeListener(this);
                // Hidden only now, after layout, so root.getHeight() below already holds the real
                // panel height.
                root.setVisibility(View.GONE);
                // Looked up again here because setupFab may not have run yet, and the field would
                // then still be null.
                fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                // The panel enters from one full height below its resting place, e.g. a 400 px
                // panel goes from translationY 400 to 0.
                final ObjectAnimator showPanelY = ObjectAnimator.ofFloat(root, "translationY", new float[]{(float) root.getHeight(), 0.0f});
                showPanelY.setDuration(200);
                final ObjectAnimator showPanelAlpha = ObjectAnimator.ofFloat(root, "alpha", new float[]{0.0f, 1.0f});
                showPanelAlpha.setDuration(200);
                final ObjectAnimator showPanelScaleX = ObjectAnimator.ofFloat(root, "scaleX", new float[]{0.8f, 1.0f});
                showPanelScaleX.setDuration(300);
                final ObjectAnimator showPanelScaleY = ObjectAnimator.ofFloat(root, "scaleY", new float[]{0.8f, 1.0f});
                showPanelScaleY.setDuration(300);
                // The fab shrinks to 80% while the panel grows from 80% to full size.
                final ObjectAnimator fabScaleX = ObjectAnimator.ofFloat(fab, "scaleX", new float[]{1.0f, 0.8f});
                fabScaleX.setDuration(200);
                final ObjectAnimator fabScaleY = ObjectAnimator.ofFloat(fab, "scaleY", new float[]{1.0f, 0.8f});
                fabScaleY.setDuration(200);
                // Lifts the fab by the panel height so it sits just above the opened panel; with a
                // 400 px panel it goes from 0 to -400 over 300 ms.
                final ObjectAnimator fabTransY = ObjectAnimator.ofFloat(fab, "translationY", new float[]{0.0f, (float) (-root.getHeight())});
                fabTransY.setDuration(300);

                // The hide animators mirror the show ones: the panel drops by its height, fades
                // and shrinks, while the fab returns to full size and to translationY 0.
                final ObjectAnimator hidePanelY = ObjectAnimator.ofFloat(root, "translationY", new float[]{0.0f, (float) root.getHeight()});
                hidePanelY.setDuration(300);
                final ObjectAnimator hidePanelAlpha = ObjectAnimator.ofFloat(root, "alpha", new float[]{1.0f, 0.0f});
                hidePanelAlpha.setDuration(300);
                final ObjectAnimator hidePanelScaleX = ObjectAnimator.ofFloat(root, "scaleX", new float[]{1.0f, 0.8f});
                hidePanelScaleX.setDuration(200);
                final ObjectAnimator hidePanelScaleY = ObjectAnimator.ofFloat(root, "scaleY", new float[]{1.0f, 0.8f});
                hidePanelScaleY.setDuration(200);
                final ObjectAnimator hideFabScaleX = ObjectAnimator.ofFloat(fab, "scaleX", new float[]{0.8f, 1.0f});
                hideFabScaleX.setDuration(200);
                final ObjectAnimator hideFabScaleY = ObjectAnimator.ofFloat(fab, "scaleY", new float[]{0.8f, 1.0f});
                hideFabScaleY.setDuration(200);
                final ObjectAnimator hideFabTransY = ObjectAnimator.ofFloat(fab, "translationY", new float[]{(float) (-root.getHeight()), 0.0f});
                hideFabTransY.setDuration(300);

                // play().with() runs all seven animators together, so each set lasts as long as
                // its longest member, 300 ms.
                final AnimatorSet showSet = new AnimatorSet();
                showSet.play(showPanelY).with(showPanelAlpha).with(showPanelScaleX).with(showPanelScaleY).with(fabScaleX).with(fabScaleY).with(fabTransY);
                final AnimatorSet hideSet = new AnimatorSet();
                hideSet.play(hidePanelY).with(hidePanelAlpha).with(hidePanelScaleX).with(hidePanelScaleY).with(hideFabScaleX).with(hideFabScaleY).with(hideFabTransY);
                hideSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Lets the fab's exit, asked for while the panel was open, wait until the
                        // panel is hidden.
                        if (fabHidePending) {
                            fabHidePending = false;
                            fabHideAnimator.start();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // the fab toggles the info panel while no animation is running
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checking both sets keeps a click during an animation from starting the
                        // opposite set while the running one still drives the same properties.
                        if (fabReady && !showSet.isRunning() && !hideSet.isRunning()) {
                            if (!panelOpen) {
                                // Made visible before the show set starts because the first layout
                                // left it GONE.
                                root.setVisibility(View.VISIBLE);
                                showSet.start();
                                panelOpen = true;
                            } else {
                                // The panel is not set back to GONE here or when hideSet ends; it
                                // stays in place at alpha 0, moved down by its height.
                                hideSet.start();
                                panelOpen = false;
                            }
                        }
                    }
                });
            }
        });
        // Returned at once; the animators and the click handler only exist after the first layout
        // pass.
        return root;
    }

    @Override
    public final void onDetach() {
        super.onDetach();

    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Attaching throws ClassCastException unless getActivity() returns a ResponseListener.
        if (getActivity() instanceof ResponseListener) {
            this.responseListener = (ResponseListener) getActivity();
            return;
        }
        throw new ClassCastException(getActivity().toString() + " must implement MonitoringFragment.ResponseListener");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // time is given in seconds
    public final void updateValues(String imei, String speed, String time, String ign) {
        // The views are null until onCreateView has run, so this must only be called after it.
        this.imeiView.setText(imei);
        // Speed is parsed as a float and rounded to a whole number, e.g. "42.6" shows 43; a
        // non-numeric string throws NumberFormatException.
        this.speedView.setText(String.valueOf(Math.round(Float.valueOf(speed).floatValue())));
        Long time_trk = Long.valueOf(time);
        // Seconds are turned into milliseconds before formatting, e.g. 90 becomes 90000.
        this.timeView.setText(TimeUtils.formatTime(Long.valueOf(time_trk.longValue() * 1000)));
        // Only an ign of exactly 1 shows the on icon; 0, 2 or any other integer shows the off
        // icon, and a non-integer string throws NumberFormatException.
        if (Integer.valueOf(ign).intValue() == 1) {
            this.ignImage.setImageResource(R.drawable.ic_ign_on);
        } else {
            this.ignImage.setImageResource(R.drawable.ic_ign_off);
        }
    }
}
