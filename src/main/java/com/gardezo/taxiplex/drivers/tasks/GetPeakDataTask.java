/*
 * Loads peak data from the server in the background and groups its dated entries into consecutive
 * chunks of the listener's peak size. Each chunk is labelled by its first and last day. The labels
 * go into an ordered list and into a map from label to chunk entries. Both are stored on the
 * response before onPostExecute passes it to the weakly held listener. Grouping only happens while
 * the listener is still reachable, and a failed request yields an empty response instead of null.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.gardezo.taxiplex.drivers.ApiClient2;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.objects.ObjectPeakData;
import com.gardezo.taxiplex.drivers.objects.ResponsePeakData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GetPeakDataTask extends AsyncTask<Void, Void, ResponsePeakData> {

    private final WeakReference<PeakDataListener> listener;

    public GetPeakDataTask(PeakDataListener l) {
        listener = new WeakReference<>(l);
    }

    @Override
    protected ResponsePeakData doInBackground(Void... voids) {
        ArrayList<String> ranges = new ArrayList<>();
        HashMap<String, ArrayList<ObjectPeakData>> rangeList = new HashMap<>();

        log("Getting data from server");

        ResponsePeakData res = null;
        try {
            ApiClient2 client = new ApiClient2(MyApplication.getInstance());
            res = client.getPeakData();
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }

        // getPeakSize is called on the background thread; if the listener is already gone, the
        // response is returned without ranges.
        if (res != null && res.getPeakData() != null && res.getPeakData().size() > 0) {
            PeakDataListener l = listener.get();
            if (l != null) {
                int peakSize = l.getPeakSize();
                int nums = 0;
                String dayStart;
                String day;
                ArrayList<ObjectPeakData> items = new ArrayList<>();
                dayStart = null;
                // Undated entries are skipped and do not count toward a chunk. Example with peak
                // size 3 and dated days A to E: A, B, C form A - C, then D and E form D - E
                // because E is the last entry. A lone dated final entry is labelled by its own
                // day.
                for (int i = 0; i < res.getPeakData().size(); i++) {
                    day = null;
                    if (res.getPeakData().get(i).getDay() != null && res.getPeakData().get(i).getDay().length() > 0) {
                        nums++;
                        if (nums == 1) {
                            items = new ArrayList<>();
                            items.add(res.getPeakData().get(i));
                            dayStart = res.getPeakData().get(i).getDay();
                            // Last item
                            if (i == res.getPeakData().size() - 1) {
                                day = dayStart;
                                ranges.add(day);
                                rangeList.put(day, items);
                            }
                        } else {
                            if (nums == peakSize || i == res.getPeakData().size() - 1) {
                                items.add(res.getPeakData().get(i));
                                day = res.getPeakData().get(i).getDay();
                                if (dayStart != null) {
                                    ranges.add(dayStart + " - " + day);
                                    day = dayStart + " - " + day;
                                } else {
                                    ranges.add(day);
                                }
                                // A label that repeats adds a second list entry but replaces the
                                // earlier map value.
                                rangeList.put(day, items);
                                nums = 0;
                            } else {
                                items.add(res.getPeakData().get(i));
                            }
                        }
                    }
                }

                // A chunk still open when the data ends with undated entries is stored here.
                String lastDay = res.getPeakData().get(res.getPeakData().size() - 1).getDay();
                // When the final entry is undated, the loop never closes the open chunk, so it is
                // closed here using the last collected day. For example, A and B dated followed by
                // an undated entry gives A - B.
                if (nums > 0 && (lastDay == null || lastDay.length() == 0)) {
                    day = items.get(items.size() - 1).getDay();
                    if (nums > 1) {
                        day = dayStart + " - " + day;
                    }
                    ranges.add(day);
                    rangeList.put(day, items);
                }

                res.setPeakHoursRanges(ranges);
                res.setPeakHoursRangesData(rangeList);
            }
        }
        // On failure the listener still gets a non-null, empty response.
        if (res == null) {
            res = new ResponsePeakData();
        }
        return res;
    }

    @Override
    protected void onPostExecute(ResponsePeakData responsePeakData) {
        if (!isCancelled()) {
            PeakDataListener l = listener.get();
            if (l != null) {
                l.onPeakDataLoaded(responsePeakData);
            }
        }
    }

    private void log(String msg) {
        if (Flags.DEBUG && msg != null) {
            Log.e("GetPeakDataTask", msg);
        }
    }

}
