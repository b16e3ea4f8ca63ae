package com.gardezo.taxiplex.drivers;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardezo.taxiplex.drivers.host.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Steps the order jobs' tests share: jonas at work, the dispatcher's offers and order messages, Browse's list. */
public final class OrderFlow {

    private OrderFlow() {
    }

    /** jonas logs in (the server has no open order for him), turns available and has a GPS fix in the old town. */
    public static void logInAvailable(Phone phone) {
        phone.api.order("5001").addProperty("Status", "Offered");
        phone.logIn("jonas", "taxi123");
        assertTrue(phone.screen(), phone.waitFor(BrowseActivity.class, 20));
        phone.tap("statusButton");
        phone.waitSeconds(1);
        phone.gps(54.6872, 25.2797, 0);
    }

    /** The dispatcher offers this order of the API data to jonas's district, with header name/value pairs. */
    public static void offer(Phone phone, String orderId, Object... headers) throws Exception {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            values.put((String) headers[i], headers[i + 1]);
        }
        phone.dispatcher.offerOrder("3", phone.api.order(orderId), values);
    }

    /** The dispatcher sends jonas order status 2, 3, 4 or 8 (with a reason) for this order. */
    public static void status(Phone phone, String orderId, int status, String reason) throws Exception {
        phone.dispatcher.orderStatus("101", orderId, status, reason);
        phone.waitSeconds(1);
    }

    /** Browse's offered orders as their rows show them: the address, then " | " and the extra line when shown. */
    public static List<String> rows(Phone phone) {
        ListView list = (ListView) phone.view("orderList");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView extra = row.findViewById(R.id.tv_oi_additional);
            rows.add(((TextView) row.findViewById(R.id.tv_oi_address)).getText()
                    + (extra.getVisibility() == View.VISIBLE ? " | " + extra.getText() : ""));
        }
        return rows;
    }

    /** The text of a list's row that is a single text view (as the drop reasons). */
    public static String text(Phone phone, String listId, int row) {
        ListView list = (ListView) phone.view(listId);
        return ((TextView) list.getAdapter().getView(row, null, list)).getText().toString();
    }

    /** The row of Browse's list that shows the offer whose address starts so. */
    public static int rowOf(Phone phone, String address) {
        List<String> rows = rows(phone);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(address)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + address + " in " + rows);
    }

    /** Opens the offer in this row of Browse's list, taps Accept and keys in the minutes to the pickup. */
    public static void accept(Phone phone, int row, String minutes) {
        phone.tapItem("orderList", row);
        phone.tap("b_u_details_accept");
        keyIn(phone, minutes);
    }

    /** Keys the digits into the minutes keypad and presses OK, then waits for the answer. */
    public static void keyIn(Phone phone, String digits) {
        for (char digit : digits.toCharArray()) {
            phone.tapText(String.valueOf(digit));
        }
        phone.tapText("OK");
        phone.waitSeconds(2);
    }

    /** Lets time pass until the condition holds, at most the given seconds; true when it holds. */
    public static boolean waitUntil(Phone phone, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            phone.waitSeconds(0.2);
        }
        return condition.getAsBoolean();
    }
}
