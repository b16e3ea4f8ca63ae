/*
 * Builds a peak-hours table in the background for one date, picked from dates by datesNumber. The
 * table has a header row, holding an info cell and hour labels 0 to 23, and then one row per entry
 * with a non-empty day, each with a date cell and 24 hour cells. onPreExecute calls the listener's
 * refresh, doInBackground inflates and fills the views, and onPostExecute passes the result to
 * attachPanel. Listener, context and container are held weakly, so a cleared context makes the
 * background step return null, and that null is still handed to attachPanel. Circle backgrounds
 * are tinted from each hour's opd fraction and cached per value in drawableCache.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.ScreenMetrics;
import com.gardezo.taxiplex.drivers.objects.ObjectHour;
import com.gardezo.taxiplex.drivers.objects.ObjectPeakData;
import com.gardezo.taxiplex.drivers.objects.ResponsePeakData;
import com.gardezo.taxiplex.drivers.util.GradientColor;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Views are inflated and changed inside doInBackground, and this annotation silences the lint
 * check that flags such view calls off the UI thread.
 */
@SuppressLint("WrongThread")
public class LoadIPeakHoursTask extends AsyncTask <Void, Void, LinearLayout> {

    /**
     * Held weakly so the task does not keep the listener alive, and both callbacks skip the call
     * once it has been cleared.
     */
    private final WeakReference<PanelCallbacks> listenerRef;
    /**
     * Weak so a closed screen's context can be collected, and doInBackground returns null when it
     * is gone.
     */
    private final WeakReference<Context> contextRef;
    private final List<String> dates;
    /**
     * Index into dates, and the string found there is the key looked up in objects. An index
     * outside dates throws from doInBackground.
     */
    private final int datesNumber;
    /**
     * Read only by the debug log that estimates how many 48dp rows fit.
     */
    private final int availableHeight;
    /**
     * A date with no list here yields a table with just the header row.
     */
    private final HashMap<String, ArrayList<ObjectPeakData>> objects;
    /**
     * Used only as the parent passed to inflate for the outer container, with attachToRoot false,
     * so the container is never added to it. It may be null once cleared.
     */
    private final WeakReference<LinearLayout> containerRef;

    /**
     * Keyed by the green fraction, so hours with equal values share one drawable instance for the
     * task's lifetime.
     */
    private Map <Double, Drawable> drawableCache = new HashMap<>();


    public LoadIPeakHoursTask(PanelCallbacks listener, Context context, List<String> dates,
                              int datesNumber, int availableHeight, ResponsePeakData responepd, HashMap<String, ArrayList<ObjectPeakData>> objects, LinearLayout layoutTop) {
        super();
        listenerRef = new WeakReference<>(listener);
        contextRef = new WeakReference<>(context);
        this.dates = dates;
        this.datesNumber = datesNumber;
        this.availableHeight = availableHeight;
        this.objects = objects;
        containerRef = new WeakReference<>(layoutTop);
    }


    private void logDebug(String s) {
        if (Flags.DEBUG) {
            if (s != null) {
                Log.e("LoadIPeakHoursTask", s);
            }
        }
    }


    @Override
    protected LinearLayout doInBackground(Void... params) {
        // This runs before the context check, so a bad index throws even when the context has
        // already been cleared.
        String date = dates.get(datesNumber);

        Context context = contextRef.get();
        if (context == null) { return null; }

        // Weekday names are read once here and reused for every row.
        String monday = context.getString(R.string.monday);
        String tuesday = context.getString(R.string.tuesday);
        String wednesday = context.getString(R.string.wednesday);
        String thursday = context.getString(R.string.thursday);
        String friday = context.getString(R.string.friday);
        String saturday = context.getString(R.string.saturday);
        String sunday = context.getString(R.string.sunday);

        // Convert dp to pixels to get available height/cells feasible vertically
        int cellHeight = ScreenMetrics.getInstance(context).dpToPx(48);
        // Integer division drops the remainder. For example, a cellHeight of 96 px and an
        // availableHeight of 1000 log 10.
        logDebug("cells vertically count=" + (availableHeight / cellHeight));

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // The container is inflated against the weak parent to resolve its layout params, but it
        // is only returned, never attached.
        LinearLayout layoutParent = (LinearLayout)layoutInflater.inflate(R.layout.view_i_b_container, containerRef.get(), false);
        LinearLayout layoutHeader = (LinearLayout) layoutInflater.inflate(R.layout.view_i_b_row, layoutParent, false);
        View snippetInfo = layoutInflater.inflate(R.layout.view_i_date, layoutHeader, false);

        TextView tvSnippetInfoDate = snippetInfo.findViewById(R.id.tv_v_i_date);
        tvSnippetInfoDate.setText(context.getString(R.string.a_information_tab_table_info));

        layoutHeader.addView(snippetInfo);
        // Exactly 24 header columns, matching the 24 hour cells each data row adds, so the columns
        // line up.
        for (int i=0; i<24; i++) {
            View snippetHeader = layoutInflater.inflate(R.layout.view_i_b_header, layoutHeader, false);
            TextView tvSnippetHeaderHour = snippetHeader.findViewById(R.id.tv_v_i_hour);
            tvSnippetHeaderHour.setText(Integer.toString(i));

            layoutHeader.addView(snippetHeader);
        }

        layoutParent.addView(layoutHeader);

        // Created once and reused to parse every row's day.
        SimpleDateFormat formSimple = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        ArrayList<ObjectPeakData> objectsPeakData = objects.get(date);
        if (objectsPeakData != null) {

            for (int i = 0; i < objectsPeakData.size(); i++) {
                ObjectPeakData objectPeakData = objectsPeakData.get(i);

                // Inflated before the day check, so a skipped entry leaves this row unused.
                LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.view_i_b_row, layoutParent, false);

                // Entries with a null or empty getDay() are skipped entirely, and the row inflated
                // above is never added.
                if (objectPeakData.getDay() != null && objectPeakData.getDay().length() > 0) {
                    Integer month = null;
                    Integer day = null;
                    try {
                        // getDay() is split on '-' into year, month and day. A missing or non-numeric
                        // part leaves month or day null, and the cell shows "-".
                        String[] dateparts = objectPeakData.getDay().split("-");
                        month = Integer.parseInt(dateparts[1]);
                        day = Integer.parseInt(dateparts[2]);
                    } catch (Exception ignored) { }

                    View snippetTableDatum = layoutInflater.inflate(R.layout.view_i_date, layout, false);
                    TextView textViewDate = snippetTableDatum.findViewById(R.id.tv_v_i_date);

                    if (month != null && day != null) {
                        String datetext = "";
                        // Month and day are zero-padded to two digits, so month 3 and day 12 give
                        // "03-12".
                        if (month < 10) { datetext += "0" + month; } else { datetext += month; }
                        datetext += "-";
                        if (day < 10) { datetext += "0" + day; } else { datetext += day; }

                        String dayname = null;
                        try {
                            // The weekday suffix is optional. If getDay() does not parse as yyyy-MM-dd,
                            // the cell keeps just the month and day.
                            Date date1 = formSimple.parse(objectPeakData.getDay());
                            if (date1 != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date1);
                                // Every DAY_OF_WEEK value has its own case, so any successful
                                // parse gets a name.
                                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                                    case Calendar.MONDAY: dayname = monday; break;
                                    case Calendar.TUESDAY: dayname = tuesday; break;
                                    case Calendar.WEDNESDAY: dayname = wednesday; break;
                                    case Calendar.THURSDAY: dayname = thursday; break;
                                    case Calendar.FRIDAY: dayname = friday; break;
                                    case Calendar.SATURDAY: dayname = saturday; break;
                                    case Calendar.SUNDAY: dayname = sunday; break;
                                    default: break;
                                }
                            }
                        } catch (Exception ignored) { }

                        // For example, "03-12" plus the Monday string gives "03-12 (" + monday +
                        // ")".
                        if (dayname != null) { datetext += " (" + dayname + ")"; }

                        textViewDate.setText(datetext);
                    } else {
                        textViewDate.setText("-");
                    }

                    layout.addView(snippetTableDatum);
                } else {
                    // Skips the hour cells too, and layoutParent never gets this row.
                    continue;
                }

                for (int j = 0; j < 24; j++) {
                    View snippet = layoutInflater.inflate(R.layout.view_i_data, layout, false);
                    ImageView ivCircle = snippet.findViewById(R.id.iv_v_i_data);
                    ImageView ivPeak = snippet.findViewById(R.id.iv_v_i_data_peak);

                    Double green = null;
                    Double peak= null;

                    List<ObjectHour> listObjectHour = objectPeakData.getHours();
                    if ( listObjectHour != null) {
                        // The loop does not stop at a match, so if several entries share hour j
                        // the last one sets green and peak.
                        for (ObjectHour oh : listObjectHour) {
                            if (oh.getHour() != null && oh.getHour().equals(j)) {
                                // Dividing by 100.0 gives a double, so a getOpd() of 75 becomes 0.75.
                                green = oh.getOpd() / 100.0;
                                peak = oh.getPeak();
                            }
                        }
                    }

                    if (green != null) {
                        // A cache hit reuses the earlier drawable, or null, without inflating
                        // again.
                        if (drawableCache.containsKey(green)) {
                            ivCircle.setBackground(drawableCache.get(green));
                            ivCircle.setVisibility(View.VISIBLE);
                        } else {
                            try {
                                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.bg_circle);

                                if (drawable != null) {
                                    // mutate() gives this drawable its own state, so setting its
                                    // colour does not affect other drawables loaded from
                                    // bg_circle.
                                    drawable = drawable.mutate();
                                    float[] hsl = new float[3];
                                    // The gradient colour is converted to HSL and back with no
                                    // change in between, then set as the circle's fill. A
                                    // non-GradientDrawable throws here and is handled by the catch
                                    // below.
                                    ColorUtils.colorToHSL(GradientColor.getGradientColor(green), hsl);
                                    ((GradientDrawable) drawable).setColor(ColorUtils.HSLToColor(hsl));
                                }

                                ivCircle.setBackground(drawable);
                                ivCircle.setVisibility(View.VISIBLE);

                                // A null drawable is cached too, so later cells with the same
                                // value also get no background but stay visible.
                                drawableCache.put(green, drawable);
                            } catch (Exception e) {
                                if (Flags.DEBUG) {
                                    e.printStackTrace();
                                }
                                // Nothing is cached on failure, so the next cell with the same
                                // value tries again.
                                ivCircle.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        ivCircle.setVisibility(View.GONE);
                    }

                    // A peak of null or 0 hides the marker, and any other value shows it.
                    if (peak == null || peak == 0) {
                        ivPeak.setVisibility(View.GONE);
                    } else {
                        ivPeak.setVisibility(View.VISIBLE);
                    }

                    layout.addView(snippet);
                }

                layoutParent.addView(layout);
            }
        }

        // Returned even when no data rows were added, so the caller always gets at least the
        // header.
        return layoutParent;
    }

    @Override
    protected void onPostExecute(LinearLayout result) {
        // result is null when the context was gone in the background step, and it is forwarded
        // unchanged.
        PanelCallbacks listener = listenerRef.get();
        if (listener != null) {
            listener.attachPanel(result);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts.
        PanelCallbacks listener = listenerRef.get();
        if (listener != null) {
            listener.refresh();
        }
    }
}
