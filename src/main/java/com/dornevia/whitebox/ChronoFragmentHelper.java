/*
 * Drives a weekly schedule screen of seven day bars, their one-letter day labels and a draggable
 * time tracker laid over them. The constructor binds views, fills each bar with the matching day's
 * items from the activity's editable chrono, highlights today and installs the listeners. Tapping
 * a bar, or a short tap on the tracker area over a bar, stores that day as selected on the
 * DeviceActivity and then notifies the OnSelectionEditListener. Dragging shows a time rounded down
 * to 15 minutes, and on release the tracker returns to the current clock time. Tracker geometry is
 * measured once after the first layout and reused by both positioning methods.
 */
package com.dornevia.whitebox;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dornevia.whitebox.components.ChronoDayBar;

import java.util.Calendar;

public class ChronoFragmentHelper {
    /**
     * A touch counts as a click only if released within this many milliseconds of the press and
     * within MAX_CLICK_DISTANCE of where it started.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    /**
     * Measured in dp, because distance converts pixels through the screen density.
     */
    private static final int MAX_CLICK_DISTANCE = 15;
    private static final String INTERVAL_FORMAT = "%02d:%02d";
    private DeviceActivity mainActivity;
    private DeviceFragment fragment;

    private TextView[] weekDays = new TextView[7];
    private ChronoDayBar[] chronoBars = new ChronoDayBar[7];


    /**
     * Set in the first onGlobalLayout callback and zero before it; the y-based update divides by
     * trackerBackgroundHeight, so it must only run after layout.
     */
    private int trackerBackgroundHeight;
    private int trackerBackgroundTop;
    private int trackerHeight;
    /**
     * Where and when the current gesture started, recorded on ACTION_DOWN and compared on
     * ACTION_UP.
     */
    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    private OnSelectionEditListener onSelectionEditListener;

    @Bind(R.id.trackerBackground)
    RelativeLayout trackerBackground;
    @Bind(R.id.tracker)
    RelativeLayout tracker;
    @Bind(R.id.trackerText)
    TextView trackerText;
    @Bind(R.id.chronoView)
    LinearLayout chronoView;

    public ChronoFragmentHelper(final DeviceFragment fragment, View rootView) {
        this.fragment = fragment;
        ButterKnife.bind(this, rootView);
        mainActivity = (DeviceActivity) fragment.getActivity();

        chronoBars[0] = (ChronoDayBar) rootView.findViewById(R.id.chrono0);
        chronoBars[1] = (ChronoDayBar) rootView.findViewById(R.id.chrono1);
        chronoBars[2] = (ChronoDayBar) rootView.findViewById(R.id.chrono2);
        chronoBars[3] = (ChronoDayBar) rootView.findViewById(R.id.chrono3);
        chronoBars[4] = (ChronoDayBar) rootView.findViewById(R.id.chrono4);
        chronoBars[5] = (ChronoDayBar) rootView.findViewById(R.id.chrono5);
        chronoBars[6] = (ChronoDayBar) rootView.findViewById(R.id.chrono6);
        // The tag stores the day index so the shared click listener and manageClick can map a bar
        // back to its day; bar i shows getChronoDay(i).
        for (int i = 0; i < chronoBars.length; i++) {
            chronoBars[i].setTag(i);
            chronoBars[i].setItems(mainActivity.getEditableChrono().getChronoDay(i).getItems());
        }

        weekDays[0] = (TextView) rootView.findViewById(R.id.wd0);
        weekDays[1] = (TextView) rootView.findViewById(R.id.wd1);
        weekDays[2] = (TextView) rootView.findViewById(R.id.wd2);
        weekDays[3] = (TextView) rootView.findViewById(R.id.wd3);
        weekDays[4] = (TextView) rootView.findViewById(R.id.wd4);
        weekDays[5] = (TextView) rootView.findViewById(R.id.wd5);
        weekDays[6] = (TextView) rootView.findViewById(R.id.wd6);

        String[] weekDaysName = mainActivity.getResources().getStringArray(R.array.week_days);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 0 to 6 with Sunday
        // at 0; the highlight matches only if week_days and wd0 to wd6 use that order.
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        for (int i = 0; i < weekDays.length; i++) {
            // Each label shows only the first character of the day name, upper-cased, so every
            // name must be non-empty or substring throws.
            weekDays[i].setText(weekDaysName[i].substring(0, 1).toUpperCase());
            if (i == currentDay) {
                weekDays[i].setTextColor(Color.WHITE);
                // setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    //noinspection deprecation
                    weekDays[i].setBackgroundDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.chrono_current_day));
                } else {
                    weekDays[i].setBackground(ContextCompat.getDrawable(mainActivity, R.drawable.chrono_current_day));
                }
            }
        }
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.setSelectedChronoDay((int) view.getTag());
                editSelection();
            }
        };
        for (ChronoDayBar chronoBar : chronoBars) {
            chronoBar.setOnClickListener(clickListener);
        }
        ViewTreeObserver viewTreeObserver = trackerBackground.getViewTreeObserver();
        // Sizes are zero before layout, so positioning waits for this callback; the listener
        // removes itself, so measurement happens only on the first layout pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    //noinspection deprecation
                    trackerBackground.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    trackerBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                trackerBackgroundHeight = trackerBackground.getMeasuredHeight();
                trackerBackgroundTop = trackerBackground.getTop();
                trackerHeight = tracker.getMeasuredHeight();

                updateCurrentTimeTrackerPosition(Calendar.getInstance());
            }
        });
        trackerBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                // This switch only detects taps: a press shorter than one second that moved less
                // than 15 dp is handed to manageClick with its x position.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        pressStartTime = System.currentTimeMillis();
                        pressedX = event.getX();
                        pressedY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long pressDuration = System.currentTimeMillis() - pressStartTime;
                        if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, event.getX(), event.getY()) < MAX_CLICK_DISTANCE) {
                            manageClick(event.getX());
                        }
                    }
                }

                // This switch moves the tracker: it follows the finger on down and move and
                // returns to the current time on up; returning true keeps later events of the
                // gesture coming to this view.
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        if (action == MotionEvent.ACTION_UP) {
                            updateCurrentTimeTrackerPosition(Calendar.getInstance());
                        } else {
                            updateCurrentTimeTrackerPosition(event.getY());
                        }
                        return true;
                }
                return false;
            }
        });
    }

    public void setOnSelectionEditListener(OnSelectionEditListener listener) {
        onSelectionEditListener = listener;
    }

    /**
     * Does nothing when no listener is registered.
     */
    protected void onSelectionEdit() {
        if (onSelectionEditListener != null) {
            onSelectionEditListener.onSelectionEdit();
        }
    }

    private void updateCurrentTimeTrackerPosition(Calendar calendar) {
        // Minutes since midnight over 1440, scaled to the background height, then centred by
        // subtracting half the tracker height; 12:00 is 720 minutes, so on a 480 px background the
        // tracker centre sits 240 px below its top.
        int minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        RelativeLayout.LayoutParams trackerLayoutParams = (RelativeLayout.LayoutParams) tracker.getLayoutParams();
        trackerLayoutParams.topMargin = trackerBackgroundTop + trackerBackgroundHeight * minutes / 1440 -
                trackerHeight / 2;
        tracker.setLayoutParams(trackerLayoutParams);
        trackerText.setText(String.format(INTERVAL_FORMAT, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
    }

    private void updateCurrentTimeTrackerPosition(float y) {
        int yt = (int) y;
        // Clamping y to 0 through trackerBackgroundHeight keeps the label between 00:00 and 24:00.
        yt = yt < 0 ? 0 : yt;
        yt = (yt > trackerBackgroundHeight ? trackerBackgroundHeight : yt);
        // Inverts the time mapping and rounds down to a 15-minute step; y 253 on a 480 px
        // background gives 253*1440/480 = 759 minutes, then 759 - 9 = 750, shown as 12:30.
        int minutes = yt * 1440 / trackerBackgroundHeight;
        minutes -= minutes % 15;
        RelativeLayout.LayoutParams trackerLayoutParams = (RelativeLayout.LayoutParams) tracker.getLayoutParams();
        // The tracker follows the clamped y, not the rounded time, so its position can lie up to
        // 14 minutes past the label.
        trackerLayoutParams.topMargin = trackerBackgroundTop + yt - trackerHeight / 2;
        tracker.setLayoutParams(trackerLayoutParams);
        trackerText.setText(String.format(INTERVAL_FORMAT, minutes / 60, minutes % 60));
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        // Returned in dp so the click threshold has the same physical size at any screen density.
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);

        return pxToDp(distanceInPx);
    }

    private float pxToDp(float px) {
        return px / mainActivity.getResources().getDisplayMetrics().density;
    }

    private void manageClick(float x) {
        // Bar positions are relative to chronoView, so its left offset is added before comparing
        // with x; bounds are half-open, so an edge pixel belongs to the bar on its right and an x
        // outside every bar selects nothing.
        int chronoViewLeft = chronoView.getLeft();
        for (ChronoDayBar chronoBar : chronoBars) {
            if (x >= chronoBar.getLeft() + chronoViewLeft && x < chronoBar.getLeft() + chronoViewLeft + chronoBar.getWidth()) {
                mainActivity.setSelectedChronoDay((int) chronoBar.getTag());
                editSelection();
                break;
            }
        }
    }

    /**
     * Shared by bar clicks and tracker taps, both of which call setSelectedChronoDay first, so a
     * listener can read the new selection from the activity.
     */
    void editSelection() {
        onSelectionEdit();
    }
}
