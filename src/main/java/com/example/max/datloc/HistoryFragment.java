/*
 * Lets the user choose a start and end date and time, sends that range to the host activity as
 * epoch seconds, and then steps through the samples the activity loads back. onAttach must run
 * first to set responseListener, and onCreateView builds the views and fills dateParts and
 * timeParts with defaults. The picker callbacks onDateSet and onTimeSelected update those arrays.
 * The create button reads them when tapped, and loadData fills chartData for the seek bar and
 * arrow buttons. The fab opens and closes the range panel only after setupViews has run, and it
 * uses animators built once the panel and fab have first been laid out.
 */
package com.example.max.datloc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment with a date/time range panel that slides in from the fab, plus a seek bar over loaded
 * samples; getActivity() must implement ResponseListener.
 */
public final class HistoryFragment extends androidx.fragment.app.Fragment implements
        DatePickerFragment.DateSetListener, TimeSelectionListener
{
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Holds the pickers, tab strip and pager; it is hidden after its first layout and shown only
     * while the fab's open animation runs or has run.
     */
    private RelativeLayout datePanel;
    FloatingActionButton fab;
    private ProgressBar progressBar;
    private TextView startDateText, startTimeText, endDateText, endTimeText;
    TextView seekDateText, seekSpeedText;
    private Button createTrackButton;
    ImageView prevButton, nextButton;
    SeekBar seekBar;

    private Calendar calendar;
    /**
     * Row 0 is the range start and row 1 the end. dateParts rows are {year, 1-based month, day}
     * and timeParts rows are {hour, minute}; the create button and the day arrows read both
     * arrays.
     */
    private int[][] dateParts, timeParts;
    /**
     * Null until loadData runs. Row 0 holds formatted sample times and row 1 holds rounded speeds,
     * both indexed by seek bar progress; the seek and arrow handlers check for null before using
     * it.
     */
    private String[][] chartData;
    private ViewPager pager;
    ObjectAnimator fabAnimator;
    AnimatorSet reverseAnimator;

    ResponseListener responseListener;

    /**
     * panelOpen tracks whether the open animation was the last one started by the fab; loadData
     * reads it to close the panel.
     */
    boolean panelOpen = false, collapsing = false;

    /**
     * Set only by setupViews; until then fab taps are ignored, which also keeps pager non-null
     * when the close branch reaches it.
     */
    private boolean fabReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_fragment, container, false);

        datePanel = rootView.findViewById(R.id.date_panel);
        progressBar = rootView.findViewById(R.id.progressBar);
        startDateText = rootView.findViewById(R.id.current_date_start);
        startTimeText = rootView.findViewById(R.id.current_time_start);
        endDateText = rootView.findViewById(R.id.current_date_end);
        endTimeText = rootView.findViewById(R.id.current_time_end);
        prevButton = rootView.findViewById(R.id.imageView2);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tints the arrow as press feedback, then reloads the image from its resource 200
                // ms later so the arrow is drawn from the plain resource again.
                prevButton.getDrawable().setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.editOnFocusColor), PorterDuff.Mode.MULTIPLY);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prevButton.setImageResource(R.drawable.ic_point_left);
                    }
                }, 200);
                if (chartData != null) {
                    // Steps back one sample but stops at 0: progress 5 gives 4, progress 0 stays
                    // 0. The listener is told either way, even when the index did not change.
                    int backTo = seekBar.getProgress() <= 0 ? 0 : seekBar.getProgress() - 1;
                    seekBar.setProgress(backTo);
                    responseListener.onSeekTo(backTo);
                }
            }
        });
        nextButton = rootView.findViewById(R.id.imageView);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextButton.getDrawable().setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.editOnFocusColor), PorterDuff.Mode.MULTIPLY);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextButton.setImageResource(R.drawable.ic_point_right);
                    }
                }, 200);
                if (chartData != null) {
                    // Steps forward but stops at the last sample index, chartData[0].length - 1.
                    // With 10 samples, progress 9 stays 9 and progress 3 becomes 4.
                    int goTo = seekBar.getProgress() >= chartData[0].length-1 ? seekBar.getProgress() : seekBar.getProgress() + 1;
                    seekBar.setProgress(goTo);
                    responseListener.onSeekTo(goTo);
                }
            }
        });
        seekDateText = rootView.findViewById(R.id.seek_date);
        seekSpeedText =  rootView.findViewById(R.id.seek_speed);
        seekBar= rootView.findViewById(R.id.seekBar);
        // Kept disabled until loadData supplies samples, so progress cannot point past the
        // chartData arrays.
        seekBar.setEnabled(false);
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.buttonBackColorActive), PorterDuff.Mode.SRC_IN);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for drags and for setProgress calls alike, so labels follow every change.
                // Index i is always valid once data is loaded because loadData sets the bar's max
                // to the last index.
                if (chartData != null) {
                    seekDateText.setText(chartData[0][i]);
                    String speedText = chartData[1][i] + " "+getResources().getString(R.string.km);
                    seekSpeedText.setText(speedText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener hears the position only when the finger lifts, not at every step of
                // a drag.
                responseListener.onSeekTo(seekBar.getProgress());
            }
        });
        createTrackButton = rootView.findViewById(R.id.track_create);
        createTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds strings with unpadded numbers such as day 5, month 3, hour 0, minute 0.
                // SimpleDateFormat's numeric fields still parse them under the padded pattern
                // because the fields are separated by '-', ' ' and ':'.
                String start = dateParts[0][2] + "-" + dateParts[0][1] + "-" + dateParts[0][0] + " " + timeParts[0][0] + ":" + timeParts[0][1];
                String end = dateParts[1][2] + "-" + dateParts[1][1] + "-" + dateParts[1][0] + " " + timeParts[1][0] + ":" + timeParts[1][1];
                DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                sdf.setTimeZone(TimeZone.getDefault());
                try {
                    // Shows loading before the parse. If parsing throws, nothing is sent and the
                    // button stays hidden until onLoadingFinished or loadData shows it again.
                    createTrackButton.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);

                    // getTime gives milliseconds, so dividing by 1000 yields epoch seconds;
                    // loadData multiplies incoming times by 1000 to go back the other way.
                    long epoch1 = sdf.parse(start).getTime()/1000;
                    long epoch2 = sdf.parse(end).getTime()/1000;
                    responseListener.onRangeSelected(epoch1, epoch2);
                } catch (ParseException e) {
                }
            }
        });

        // Start and end both default to today. The month is stored 1-based, so onDateSet adds 1 to
        // its 0-based months to match.
        calendar = Calendar.getInstance();
        dateParts = new int[2][3];
        for (int i = 0; i < 2; i++) {
            dateParts[i][0] = calendar.get(Calendar.YEAR);
            dateParts[i][1] = calendar.get(Calendar.MONTH) + 1;
            dateParts[i][2] = calendar.get(Calendar.DAY_OF_MONTH);
            // x % 10 == x holds only for 0 to 9, so single digits get a leading zero: day 7 shows
            // "07" and day 12 shows "12".
            String showDate = ((dateParts[i][2])%10 == (dateParts[i][2]) ? "0"+String.valueOf(dateParts[i][2]) : String.valueOf(dateParts[i][2]))
                    + "-" + ((dateParts[i][1])%10 == (dateParts[i][1]) ? "0"+String.valueOf(dateParts[i][1]) : String.valueOf(dateParts[i][1]))
                    + "-" + String.valueOf(dateParts[i][0]);

            if (i == 0)
                startDateText.setText(showDate);
            else
                endDateText.setText(showDate);
        }
        // The start time defaults to 00:00 and the end time to the hour and minute of calendar,
        // giving a range from midnight to the moment the view was built.
        timeParts = new int[2][2];
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                timeParts[i][0] = 0;
                timeParts[i][1] = 0;
            } else {
                timeParts[i][0] = calendar.get(Calendar.HOUR_OF_DAY);
                timeParts[i][1] = calendar.get(Calendar.MINUTE);
            }
            String showTime = ((timeParts[i][0])%10 == (timeParts[i][0]) ? "0"+String.valueOf(timeParts[i][0]) : String.valueOf(timeParts[i][0]))
                    + " : " + ((timeParts[i][1])%10 == (timeParts[i][1]) ? "0"+String.valueOf(timeParts[i][1]) : String.valueOf(timeParts[i][1]));

            if (i == 0) {
                startTimeText.setText(showTime);
            }
            else
                endTimeText.setText(showTime);
        }
        ((Button)datePanel.findViewById(R.id.today)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // calendar is the instance taken in onCreateView, so the end picker gets the time
                // the view was built, not the time of this tap.
                DateCalendarView pickerView = ( datePanel.findViewById(R.id.picker_view));
                TimePicker tpStart = datePanel.findViewById(R.id.time_picker_start), tpEnd  = datePanel.findViewById(R.id.time_picker_end);
                // TimePicker.setHour and setMinute exist from API 23 (M); older devices use the
                // setCurrentHour and setCurrentMinute variants.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tpStart.setHour(0);
                    tpStart.setMinute(0);
                    tpEnd.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    tpEnd.setMinute(calendar.get(Calendar.MINUTE));
                } else {
                    tpStart.setCurrentHour(0);
                    tpStart.setCurrentMinute(0);
                    tpEnd.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    tpEnd.setCurrentMinute(calendar.get(Calendar.MINUTE));
                }
                pickerView.selectDay(System.currentTimeMillis());
            }
        });
        ((Button)datePanel.findViewById(R.id.yesterday)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateCalendarView pickerView = ( datePanel.findViewById(R.id.picker_view));
                TimePicker tpStart = datePanel.findViewById(R.id.time_picker_start), tpEnd  = datePanel.findViewById(R.id.time_picker_end);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tpStart.setHour(0);
                    tpStart.setMinute(0);
                    tpEnd.setHour(23);
                    tpEnd.setMinute(59);
                } else {
                    tpStart.setCurrentHour(0);
                    tpStart.setCurrentMinute(0);
                    tpEnd.setCurrentHour(23);
                    tpEnd.setCurrentMinute(59);
                }
                // 24 * 3600000 is 86,400,000 ms, one day, so the picker view receives the same
                // time of day one day earlier.
                pickerView.selectDay(System.currentTimeMillis() - 24 * 3600000);
            }
        });
        ((ImageView)datePanel.findViewById(R.id.day_left)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateCalendarView pickerView = ( datePanel.findViewById(R.id.picker_view));
                TimePicker tpStart = datePanel.findViewById(R.id.time_picker_start), tpEnd  = datePanel.findViewById(R.id.time_picker_end);
                // Uses the end row (index 1) of dateParts and timeParts, so the step is taken from
                // the current end date at its end time.
                String myDateString = dateParts[1][2] + "-" + dateParts[1][1] + "-" + dateParts[1][0] + " " +
                        timeParts[1][0] + ":" + timeParts[1][1];
                DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                sdf.setTimeZone(TimeZone.getDefault());
                Date date = null;
                try {
                    date = sdf.parse(myDateString);
                } catch (ParseException e) {
                }
                // A failed parse leaves date null, and the tap then changes neither the time
                // pickers nor the picker view.
                if (date == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tpStart.setHour(0);
                    tpStart.setMinute(0);
                    tpEnd.setHour(23);
                    tpEnd.setMinute(59);
                } else {
                    tpStart.setCurrentHour(0);
                    tpStart.setCurrentMinute(0);
                    tpEnd.setCurrentHour(23);
                    tpEnd.setCurrentMinute(59);
                }
                // 24 * 60 * 60 * 1000 is 86,400,000, which fits in an int, so subtracting it moves
                // back exactly one day from the parsed end moment.
                pickerView.selectDay(date.getTime() - 24 * 60 * 60 * 1000);
            }
        });
        ((ImageView)datePanel.findViewById(R.id.day_right)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateCalendarView pickerView = ( datePanel.findViewById(R.id.picker_view));
                TimePicker tpStart = datePanel.findViewById(R.id.time_picker_start), tpEnd  = datePanel.findViewById(R.id.time_picker_end);
                String myDateString = dateParts[1][2] + "-" + dateParts[1][1] + "-" + dateParts[1][0] + " " +
                        timeParts[1][0] + ":" + timeParts[1][1];
                DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                sdf.setTimeZone(TimeZone.getDefault());
                Date date = null;
                try {
                    date = sdf.parse(myDateString);
                } catch (ParseException e) {
                }
                if (date == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tpStart.setHour(0);
                    tpStart.setMinute(0);
                    tpEnd.setHour(23);
                    tpEnd.setMinute(59);
                } else {
                    tpStart.setCurrentHour(0);
                    tpStart.setCurrentMinute(0);
                    tpEnd.setCurrentHour(23);
                    tpEnd.setCurrentMinute(59);
                }
                // Adds the same 86,400,000 ms to move one day after the current end date.
                pickerView.selectDay(date.getTime() + 24 * 60 * 60 * 1000);
            }
        });
        // Once the panel is laid out, hide it and build the open/close animations around the fab.
        datePanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // Removing the listener first makes this setup run only for the first layout;
                // later layouts would otherwise build and attach another set of animators and fab
                // listeners.
                view.removeOnLayoutChangeListener(this);
                // The panel is hidden only after it has been measured, so getWidth and getHeight
                // below return its real size for the slide distances.
                view.setVisibility(View.GONE);
                fab = getActivity().findViewById(R.id.fab);
                // Waits for the fab's own layout so fab.getHeight is known when computing top.
                fab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        fab.removeOnLayoutChangeListener(this);
                        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);

                        // The fab's downward travel, in pixels: drawer height minus the top
                        // margin, the fab height and an extra bottom gap. That gap is read with
                        // getInteger, so it is a raw pixel count and not a density-scaled
                        // dimension.
                        int top = drawer.getHeight()
                                - getResources().getDimensionPixelOffset(R.dimen.fab_margin_type_1)
                                - fab.getHeight()
                                - getResources().getInteger(R.integer.date_fab_margin_bottom);

                        // Opening slides the panel in from one width to the right and one height
                        // above while it fades from 0 to 1 alpha, all over 300 ms.
                        ObjectAnimator animx = ObjectAnimator.ofFloat(datePanel, "translationX", datePanel.getWidth(),0),
                                animy = ObjectAnimator.ofFloat(datePanel, "translationY", -datePanel.getHeight(),0),
                                alpha = ObjectAnimator.ofFloat(datePanel, "alpha", 0, 1f);
                        alpha.setDuration(300);
                        animy.setDuration(300);
                        animx.setDuration(300);
                        final ObjectAnimator fabRotator = ObjectAnimator.ofFloat(fab, "rotation", 0, 180);
                        fabRotator.setDuration(200);
                        // This local shadows the field of the same name, so the field is left as
                        // setupViews sets it.
                        final ObjectAnimator fabAnimator = ObjectAnimator.ofFloat(fab, "translationY", 0, top);
                        fabAnimator.setStartDelay(50);
                        fabAnimator.setDuration(300);
                        AnimatorSet set = new AnimatorSet();
                        // The panel animators and the fab move start together, with the fab
                        // delayed 50 ms. The fab's rotation is not in the set; it starts only when
                        // the set ends.
                        set.play(animx).with(animy).with(alpha).with(fabAnimator);
                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // pager is null until setupViews runs. Once it is set, the pager
                                // fades in over 200 ms after the panel settles, and the fab turns
                                // 180 degrees at the same time.
                                if (pager != null) {
                                    pager.setVisibility(View.VISIBLE);
                                    ObjectAnimator anim = ObjectAnimator.ofFloat(pager, "alpha", 0f, 1f);
                                    anim.setDuration(200);
                                    anim.start();
                                    fabRotator.start();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {}

                            @Override
                            public void onAnimationRepeat(Animator animator) {}
                        });
                        // The variables are reused for the closing animators; the opening set
                        // already holds the earlier objects, so reassigning them does not change
                        // it.
                        animx = ObjectAnimator.ofFloat(datePanel, "translationX", 0, datePanel.getWidth());
                        animy = ObjectAnimator.ofFloat(datePanel, "translationY", 0, -datePanel.getHeight());
                        alpha = ObjectAnimator.ofFloat(datePanel, "alpha", 1f,0);
                        alpha.setDuration(300);
                        animy.setDuration(300);
                        animx.setDuration(300);
                        final ObjectAnimator fabRotatorReverse = ObjectAnimator.ofFloat(fab, "rotation", 180, 0);
                        fabRotatorReverse.setDuration(200);
                        final ObjectAnimator fabAnimatorReverse = ObjectAnimator.ofFloat(fab, "translationY", top, 0);
                        fabAnimatorReverse.setStartDelay(50);
                        fabAnimatorReverse.setDuration(300);
                        AnimatorSet reverse = new AnimatorSet();
                        // before() makes the fab rotate back to 0 only after the panel slide-out
                        // and the fab's return to translationY 0 have finished.
                        reverse.play(animx).with(animy).with(alpha).with(fabAnimatorReverse).before(fabRotatorReverse);
                        reverse.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (collapsing) {
                                    collapsing = false;
                                    reverseAnimator.start();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });

                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Taps are ignored until setupViews has run and while either
                                // animation is running, so panelOpen always matches the last
                                // animation started.
                                if (fabReady && !set.isRunning() && !reverse.isRunning()) {
                                    if (!panelOpen) {
                                        // The panel was set GONE after its first layout, so it
                                        // must be made visible before its slide-in can be seen.
                                        datePanel.setVisibility(View.VISIBLE);
                                        set.start();
                                        panelOpen = true;
                                    }
                                    else {
                                        // The pager is hidden at once rather than faded, and it
                                        // shows again only at the end of the next open animation.
                                        pager.setVisibility(View.GONE);
                                        reverse.start();
                                        panelOpen = false;
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });

        return rootView;
    }
    /**
     * Restores the create button after a request, undoing the loading state set by the create
     * button's handler.
     */
    public final void onLoadingFinished() {
        progressBar.setVisibility(View.GONE);
        createTrackButton.setVisibility(View.VISIBLE);
    }
    /**
     * res[0] holds epoch seconds and res[1] speeds as decimal strings, and res[1] must be at least
     * as long as res[0]. A non-numeric entry throws NumberFormatException, and an empty res[0]
     * throws ArrayIndexOutOfBoundsException at the first-point labels.
     */
    public final void loadData(String[][] res) {
        chartData = new String[2][res[0].length];
        for (int i = 0; i < res[0].length; i++) {
            Long epoch = Long.valueOf(res[0][i]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(epoch * 1000);
            Date newD = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            // Speeds are rounded half up to whole numbers: "12.5" becomes 13 and "12.4" becomes
            // 12.
            int speed  = Math.round(Float.valueOf(res[1][i]));
            chartData[0][i] = sdf.format(newD);
            chartData[1][i] = String.valueOf(speed);
        }
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        seekDateText.setVisibility(View.VISIBLE);
        seekSpeedText.setVisibility(View.VISIBLE);

        // The max is the last index, so each progress value maps straight to a chartData column;
        // with one sample the bar has only position 0.
        seekBar.setMax(res[0].length - 1);
        seekBar.setProgress(0);
        // At progress 0 already no change is reported, so point 0's labels are set here.
        seekDateText.setText(chartData[0][0]);
        seekSpeedText.setText(chartData[1][0] + " " + getResources().getString(R.string.km));
        seekBar.setEnabled(true);
        // Reports the first sample so the listener starts at the same point the labels show.
        responseListener.onSeekTo(0);

        progressBar.setVisibility(View.GONE);
        createTrackButton.setVisibility(View.VISIBLE);

        // Closes the panel through the fab's own handler so panelOpen and the animations stay in
        // step. If an animation is still running, the click is ignored and the panel stays open.
        if (panelOpen) {
            fab.performClick();
        }

    }

    @Override
    public void onTimeSelected(int numb, int hour, int minute) {
        // numb selects the row: 0 for the start and 1 for the end. Any other value throws
        // ArrayIndexOutOfBoundsException.
        timeParts[numb][0] = hour;
        timeParts[numb][1] = minute;
        String showTime = ((timeParts[numb][0])%10 == (timeParts[numb][0]) ? "0"+String.valueOf(timeParts[numb][0]) : String.valueOf(timeParts[numb][0]))
                + " : " + ((timeParts[numb][1])%10 == (timeParts[numb][1]) ? "0"+String.valueOf(timeParts[numb][1]) : String.valueOf(timeParts[numb][1]));

        if (numb == 0) {
            startTimeText.setText(showTime);
        }
        else
            endTimeText.setText(showTime);
    }

    @Override
    public void onDateSet(int year1, int month1, int day1, int year2, int month2, int day2) {
        // the earlier of the two dates becomes the start of the range
        int start = 0, end = 0;
        // The row choice compares year, then month, then day. If year1 is greater than year2,
        // start is 1 and end is 0, so date1 is written to row 1 and date2 to row 0. Equal dates
        // take the last branch with start 1 and end 0, and both rows get the same values.
        if (year2 != year1) {
            start = year2 > year1 ? 0 : 1;
            end = year2 <= year1 ? 0 : 1;
        }
        else if (month2 != month1) {
            start = month2 > month1 ? 0 : 1;
            end = month2 <= month1 ? 0 : 1;
        } else {
            start = day2 > day1 ? 0 : 1;
            end = day2 <= day1 ? 0 : 1;
        }

        dateParts[start][0] = year1;
        // Incoming months are 0-based, like Calendar.MONTH, and are stored 1-based to match the
        // initial values and the "MM" parse pattern.
        dateParts[start][1] = month1+ 1;
        dateParts[start][2] = day1;
        dateParts[end][0] = year2;
        dateParts[end][1] = month2 + 1;
        dateParts[end][2] = day2;
        for (int i = 0; i < dateParts.length; i++) {
            String showDate = ((dateParts[i][2])%10 == (dateParts[i][2]) ? "0"+String.valueOf(dateParts[i][2]) : String.valueOf(dateParts[i][2]))
                    + "-" + ((dateParts[i][1])%10 == (dateParts[i][1]) ? "0"+String.valueOf(dateParts[i][1]) : String.valueOf(dateParts[i][1]))  + "-" + dateParts[i][0];
            if (i == 0) {
                startDateText.setText(showDate);
            } else
                endDateText.setText(showDate);
        }
    }
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Checks the activity rather than the context argument. The ClassCastException here makes
        // a missing interface fail at attach time instead of at the first seek or range callback.
        if (getActivity() instanceof ResponseListener)
            responseListener = (ResponseListener) getActivity();
        else
            throw new ClassCastException(getActivity().toString()
                    + " must implement HistoryFragment.ResponseListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Must run after onCreateView, because it reads datePanel. It pins the fab to the top end
     * corner, sets up the tab strip and pager, enables fab taps and slides the fab in from
     * off-screen right by its width plus margin over 200 ms.
     */
    public final void setupViews() {
        final int margin = getResources().getDimensionPixelOffset(R.dimen.fab_margin),
                marginTop = getResources().getDimensionPixelOffset(R.dimen.fab_margin_type_1);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, marginTop, margin, 0);
        params.gravity = Gravity.END| Gravity.TOP;
        fab = getActivity().findViewById(R.id.fab);
        fab.setLayoutParams(params);
        fab.setImageResource(R.drawable.ic_time_edit);
        fab.setVisibility(View.VISIBLE);

        PagerTabStrip pagerTabStrip = datePanel.findViewById(R.id.tab_strip);
        pagerTabStrip.setTextColor(
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.buttonTextColor));
        pagerTabStrip.setTabIndicatorColor(
                ContextCompat.getColor(getActivity().getApplicationContext(), R.color.buttonBackColorActive));
        pagerTabStrip.setDrawFullUnderline(false);
        pager = datePanel.findViewById(R.id.pager);
        pager.setAdapter(new TabsPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager()));
        // The pager stays hidden until the open animation ends, where its listener fades it in.
        pager.setVisibility(View.GONE);
        fabReady = true;
        fabAnimator = ObjectAnimator.ofFloat(fab, "translationX", fab.getWidth() + getResources().getDimensionPixelOffset(R.dimen.fab_margin), 0);
        fabAnimator.setDuration(0);
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(fab, "translationX",
                fab.getWidth() + getResources().getDimensionPixelOffset(R.dimen.fab_margin), 0);
        showAnimator.setDuration(200);
        showAnimator.start();
    }

    /**
     * onSeekTo receives a sample index into the data given to loadData, and onRangeSelected
     * receives the start and end of the chosen range in epoch seconds.
     */
    interface ResponseListener {
        void onSeekTo(int to);
        void onRangeSelected(long start, long end);
        void onClosed();
    }
}
