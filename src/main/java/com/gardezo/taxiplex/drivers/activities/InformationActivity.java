/*
 * Shows a landscape driver information screen with tabs for the driver's profile, balance and
 * rates, for peak hours by range and for orders by day, plus a side drawer that opens other
 * screens. onCreate restores saved state, binds views and fills the profile from shared
 * preferences. A one-time layout listener records the tab area height and only then loads peak
 * data or shows data already held. The loaded ResponsePeakData is shared state: the peak hours tab
 * pages through its ranges with a background task that adds panels, and the orders tab pages
 * through its days and lists their orders. The current tab is kept in selectedTab and applied by
 * updateTabs on every resume.
 */
package com.gardezo.taxiplex.drivers.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MainActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.ScreenMetrics;
import com.gardezo.taxiplex.drivers.adapters.OrderAdapter;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.custom.CustomDividerItemDecoration;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.foxbox.FoxboxActivity;
import com.gardezo.taxiplex.drivers.objects.ObjectHour;
import com.gardezo.taxiplex.drivers.objects.ObjectOrder;
import com.gardezo.taxiplex.drivers.objects.ObjectPeakData;
import com.gardezo.taxiplex.drivers.objects.ResponsePeakData;
import com.gardezo.taxiplex.drivers.tasks.BalanceListener;
import com.gardezo.taxiplex.drivers.tasks.GetBalanceTask;
import com.gardezo.taxiplex.drivers.tasks.GetPeakDataTask;
import com.gardezo.taxiplex.drivers.tasks.LoadIPeakHoursTask;
import com.gardezo.taxiplex.drivers.tasks.PanelCallbacks;
import com.gardezo.taxiplex.drivers.tasks.PeakDataListener;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Activity for the information screen. It is its own click listener for tabs, paging arrows,
 * drawer rows and bottom buttons, and it takes the results of the balance task, the peak data task
 * and the peak hours panel task through the listener interfaces it implements.
 */
public class InformationActivity extends MainActivity implements View.OnClickListener, PeakDataListener, PanelCallbacks, BalanceListener {

    /**
     * Turns on log output when the build flag is set; log checks it before every message.
     */
    private static final boolean DEBUG = Flags.DEBUG;

    private static final String TAG = "InformationActivity";

    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read in
     * restoreState.
     */
    private static final String EXTRA_CURRENTLY_SELECTED_TAB = "extra_currently_selected_tab";

    /**
     * Bundle key for the whole peak data response, saved as a Parcelable so a recreated screen can
     * show it without loading it again.
     */
    private static final String EXTRA_RESPONSE_PEAK_DATA = "extra_response_peak_data";

    /**
     * Bundle key for the index of the peak hours range being shown.
     */
    private static final String EXTRA_CURRENT_PEAK_HOURS_DATA_RANGE = "extra_current_peak_hours_data_range";

    /**
     * Tab indices used by selectedTab, showLoading and hideLoading. showLoading and hideLoading
     * also take 4, outside this set, to mean every tab at once.
     */
    private static final int TAB_MY_INFORMATION = 0;

    private static final int TAB_PEAK_HOURS = 1;

    private static final int TAB_MY_ORDERS = 2;

    private static final int TAB_OTHER = 3;

    private TextView tabMyInformation;

    private TextView tabPeakHours;

    private View tabPeakHoursIndicator;

    private TextView tabMyOrders;

    private View tabMyOrdersIndicator;

    private TextView tabOther;

    private RelativeLayout tabPeakHoursContent;

    private RelativeLayout tabMyOrdersContent;

    private RelativeLayout tabOtherContent;

    private RelativeLayout tabContent;

    private ProgressBar peakHoursProgress;

    private ProgressBar myOrdersProgress;

    private ProgressBar otherProgress;

    private ScrollView myInformationScroll;

    private TextView balanceValue;

    private ProgressBar balanceProgress;

    private TextView nameView;

    private TextView callNameView;

    private TextView phoneView;

    private TextView privatePhoneView;

    private TextView companyView;

    private TextView initialFeeView;

    private TextView idlePriceView;

    private TextView tariffsView;

    private TextView creditCardView;

    private TextView carModelView;

    private TextView carDateView;

    private TextView carTuvView;

    private Button miCloseButton;

    private Button foxboxButton;

    private Button bankLinkButton;

    private HorizontalScrollView peakHoursScroll;

    private LinearLayout peakHoursContainer;

    private TextView peakHoursNoDataView;

    private RecyclerView myOrdersList;

    private TextView myOrdersNoDataView;

    private LinearLayout bottomMyInformationLayout;

    private LinearLayout bottomLayout;

    private LinearLayout bottomPeakHoursLayout;

    private LinearLayout bottomMyOrdersLayout;

    private Button bottomCloseButton;

    private ImageButton infoButton;

    private ImageView peakHoursPrevButton;

    private ImageView peakHoursNextButton;

    private TextView peakHoursCurrentView;

    private ImageView myOrdersPrevButton;

    private ImageView myOrdersNextButton;

    private TextView myOrdersCurrentView;

    private HackyDrawerLayout drawerLayout;

    private View drawerContentView;

    private RelativeLayout infoPanel;

    private TextView infoCloseView;

    /**
     * Task building the panels for the current peak hours range. It is kept so a newer range can
     * cancel it before starting its own.
     */
    private LoadIPeakHoursTask peakHoursTask;

    /**
     * Adapter of the orders list, created once in bindViews over the same list object that
     * myOrders holds.
     */
    private OrderAdapter ordersAdapter;

    /**
     * Index of the shown tab, or -1 until restored or chosen. onCreate turns -1 into the profile
     * tab, and updateTabs also treats -1 as that tab.
     */
    private int selectedTab = -1;

    /**
     * Height in pixels of the tab content area, set once by the layout listener. While it is 0,
     * invalidateResponsePeakData does nothing, and getPeakSize divides it by a row height.
     */
    private int contentHeight = 0;

    /**
     * Last peak data response, or null before loading or when loading failed. Both data tabs read
     * from it, and it is saved across recreation.
     */
    private ResponsePeakData peakResponseData = null;

    /**
     * Range labels from the response, in order. peakHoursRangeIndex indexes this list.
     */
    private List<String> peakHoursRanges = null;

    /**
     * Peak data grouped by range label, taken from the response and handed to the panel task.
     */
    private HashMap<String, ArrayList<ObjectPeakData>> peakDataByRange = null;

    /**
     * Index into peakHoursRanges of the range on screen; -1 until invalidateData sets it to 0.
     */
    private int peakHoursRangeIndex = -1;

    /**
     * Orders of the selected day. It is the list given to the adapter, so invalidateMyOrders
     * clears and refills it in place and then notifies the adapter, and it never replaces the
     * list.
     */
    private List<ObjectOrder> myOrders = null;

    /**
     * Index into the response's peak data list of the day whose orders are shown; -1 until
     * invalidateData sets it to 0.
     */
    private int myOrdersRangeIndex = -1;

    /**
     * Writes a debug message at error level, only when DEBUG is set and the message is not null.
     */
    private void log(String message) {
        if (DEBUG && message != null) {
            Log.e(TAG, message);
        }
    }

    /**
     * Reads back what onSaveInstanceState stored. Each key is read only if present, so missing
     * keys leave the field defaults. The range list and the per-range map are taken again from the
     * restored response, so all three stay consistent.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_CURRENTLY_SELECTED_TAB)) {
                selectedTab = savedInstanceState.getInt(EXTRA_CURRENTLY_SELECTED_TAB);
            }
            if (savedInstanceState.containsKey(EXTRA_RESPONSE_PEAK_DATA)) {
                peakResponseData = savedInstanceState.getParcelable(EXTRA_RESPONSE_PEAK_DATA);
                if (peakResponseData != null) {
                    peakHoursRanges = peakResponseData.getPeakHoursRanges();
                    peakDataByRange = peakResponseData.getPeakHoursRangesData();
                }
            }
            if (savedInstanceState.containsKey(EXTRA_CURRENT_PEAK_HOURS_DATA_RANGE)) {
                peakHoursRangeIndex = savedInstanceState.getInt(EXTRA_CURRENT_PEAK_HOURS_DATA_RANGE);
            }
        }
    }

    /**
     * Shows the unread message count on the drawer badge, or hides the badge when there are none.
     * Counts above nine are capped: 3 shows "3", 12 shows "9+". Nothing happens when the drawer
     * views are absent from the layout.
     */
    private void updateUnreadBadge() {
        RelativeLayout unreadBadge = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
        TextView unreadCountHolder = (TextView) findViewById(R.id.tv_nd_messages_unread_count);
        if (unreadBadge != null && unreadCountHolder != null) {
            int unreadMessages = MyApplication.getInstance().getUnreadMessageCount();
            int visibility = View.GONE;
            if (unreadMessages > 0) {
                visibility = View.VISIBLE;
                StringBuilder unreadCount = new StringBuilder();
                if (unreadMessages > 9) {
                    unreadCount.append("9+");
                } else {
                    unreadCount.append(unreadMessages);
                }
                unreadCountHolder.setText(unreadCount.toString());
            }
            unreadBadge.setVisibility(visibility);
        }
    }

    /**
     * Closes the side drawer when it is open. Returns true only when it actually closed it, so
     * onKeyDown can consume the back key for that.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(drawerContentView)) {
            drawerLayout.closeDrawer(drawerContentView);
            return true;
        }
        return false;
    }

    /**
     * Starts the balance task with this activity; onLoadStarted and onBalanceLoaded update the
     * balance views.
     */
    private void loadBalance() {
        log("getBalance()");
        new GetBalanceTask(this).execute();
    }

    /**
     * Starts the peak data task; its result comes back through onPeakDataLoaded.
     */
    private void loadPeakData() {
        log("getPeakData()");
        new GetPeakDataTask(this).execute();
    }

    /**
     * Reverses showLoading for one tab: it shows the tab's content view and hides its spinner. The
     * profile tab has no spinner, so case 0 does nothing. The other tab only hides its spinner
     * because it has no content view here.
     */
    private void hideLoading(int tab) {
        log("hideLoading()");
        switch (tab) {
            case TAB_MY_INFORMATION:
                break;
            case TAB_PEAK_HOURS:
                peakHoursScroll.setVisibility(View.VISIBLE);
                peakHoursProgress.setVisibility(View.GONE);
                break;
            case TAB_MY_ORDERS:
                myOrdersList.setVisibility(View.VISIBLE);
                myOrdersProgress.setVisibility(View.GONE);
                break;
            case TAB_OTHER:
                otherProgress.setVisibility(View.GONE);
                break;
            case 4:
                // All tabs at once
                peakHoursScroll.setVisibility(View.VISIBLE);
                myOrdersList.setVisibility(View.VISIBLE);
                peakHoursProgress.setVisibility(View.GONE);
                myOrdersProgress.setVisibility(View.GONE);
                otherProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Finds the drawer and its content view, which closeDrawerIfOpen and onKeyDown need, and
     * routes each drawer row to onClick. It makes the messages and information rows visible and
     * refreshes the unread badge once; onResume refreshes the badge again later.
     */
    private void setupDrawer() {
        drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_nd);
        drawerContentView = findViewById(R.id.sv_nd);

        RelativeLayout messageLayout = (RelativeLayout) findViewById(R.id.rl_nd_message);
        messageLayout.setOnClickListener(this);

        RelativeLayout messagesLayout = (RelativeLayout) findViewById(R.id.rl_nd_messages);
        messagesLayout.setOnClickListener(this);
        View messagesIndicator = findViewById(R.id.v_nd_messages);
        messagesLayout.setVisibility(View.VISIBLE);
        messagesIndicator.setVisibility(View.VISIBLE);
        updateUnreadBadge();

        RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.rl_nd_settings);
        settingsLayout.setOnClickListener(this);

        RelativeLayout informationLayout = (RelativeLayout) findViewById(R.id.rl_nd_information);
        informationLayout.setOnClickListener(this);
        informationLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);

        RelativeLayout collegesLayout = (RelativeLayout) findViewById(R.id.rl_nd_collegues);
        collegesLayout.setOnClickListener(this);

        RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.rl_nd_status);
        statusLayout.setOnClickListener(this);

        RelativeLayout quitLayout = (RelativeLayout) findViewById(R.id.rl_nd_quit);
        quitLayout.setOnClickListener(this);
    }

    /**
     * Makes the drawer 30% of the screen width, but never narrower than 240dp. Example: a 1920px
     * wide screen gives 576px, and at a density where 240dp is 480px the 576px width is used. On a
     * 1280px screen, 384px is below 480px, so 480px is used. Any failure keeps the layout width as
     * it was.
     */
    private void resizeDrawer() {
        try {
            double width = getResources().getDisplayMetrics().widthPixels;
            int maxWidth = (int) (0.3 * width);
            int minWidth = ScreenMetrics.getInstance(this).dpToPx(240);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            if (maxWidth > minWidth) {
                layoutParams.width = maxWidth;
            } else {
                layoutParams.width = minWidth;
            }
            findViewById(R.id.ll_nd).setLayoutParams(layoutParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Caches every view of the screen in fields, wires the click listeners, creates the orders
     * list and its adapter, and registers the one-time height listener. It must run after
     * setContentView and before any method that touches these fields.
     */
    private void bindViews() {
        tabMyInformation = (TextView) findViewById(R.id.tv_a_information_tab_my_information);
        tabPeakHours = (TextView) findViewById(R.id.tv_a_information_tab_peak_hours);
        tabPeakHoursIndicator = findViewById(R.id.v_a_information_tab_peak_hours);
        tabMyOrders = (TextView) findViewById(R.id.tv_a_information_tab_my_orders);
        tabMyOrdersIndicator = findViewById(R.id.v_a_information_tab_my_orders);
        tabOther = (TextView) findViewById(R.id.tv_a_information_tab_other);
        tabPeakHoursContent = (RelativeLayout) findViewById(R.id.rl_a_information_tab_peak_hours);
        tabMyOrdersContent = (RelativeLayout) findViewById(R.id.rl_a_information_tab_my_orders);
        tabOtherContent = (RelativeLayout) findViewById(R.id.rl_a_information_tab_other);
        peakHoursProgress = (ProgressBar) findViewById(R.id.pb_a_information_tab_peak_hours);
        myOrdersProgress = (ProgressBar) findViewById(R.id.pb_a_information_tab_my_orders);
        otherProgress = (ProgressBar) findViewById(R.id.pb_a_information_tab_other);
        bottomMyInformationLayout = (LinearLayout) findViewById(R.id.ll_a_information_bottom_my_information);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_a_information_bottom);
        bottomPeakHoursLayout = (LinearLayout) findViewById(R.id.ll_a_information_bottom_tab_peak_hours);
        bottomMyOrdersLayout = (LinearLayout) findViewById(R.id.ll_a_information_bottom_tab_my_orders);
        bottomCloseButton = (Button) findViewById(R.id.b_a_information_bottom_close);
        peakHoursPrevButton = (ImageView) findViewById(R.id.iv_a_information_bottom_tab_peak_hours_prev);
        peakHoursNextButton = (ImageView) findViewById(R.id.iv_a_information_bottom_tab_peak_hours_next);
        peakHoursCurrentView = (TextView) findViewById(R.id.tv_a_information_bottom_tab_peak_hours_current);
        peakHoursScroll = (HorizontalScrollView) findViewById(R.id.hsv_a_information_tab_peak_hours);
        peakHoursContainer = (LinearLayout) findViewById(R.id.ll_a_information_tab_peak_hours);
        tabContent = (RelativeLayout) findViewById(R.id.rl_a_information_tab_content);
        // The height of the tab area is only known after layout, and the peak hours panels are
        // sized from it (see getPeakSize), so loading waits for the first layout with a real
        // height.
        tabContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (tabContent.getHeight() > 0) {
                    contentHeight = tabContent.getHeight();
                    // removeOnGlobalLayoutListener exists from API 16. Older versions use the
                    // deprecated name that does the same thing.
                    if (Build.VERSION.SDK_INT >= 16) {
                        tabContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        tabContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Runs only once, after the first layout gives a real height. Until then
                    // contentHeight is 0 and invalidateResponsePeakData does nothing, so this
                    // call is what first loads or shows the peak data.
                    invalidateResponsePeakData();
                }
            }

        });
        peakHoursNoDataView = (TextView) findViewById(R.id.tv_a_information_tab_peak_hours_no_data);
        miCloseButton = (Button) findViewById(R.id.b_a_information_bottom_mi_close);
        miCloseButton.setOnClickListener(this);
        foxboxButton = (Button) findViewById(R.id.b_a_information_bottom_mi_foxbox);
        foxboxButton.setOnClickListener(this);
        bankLinkButton = (Button) findViewById(R.id.b_a_information_bottom_mi_bank_link);
        bankLinkButton.setOnClickListener(this);
        myInformationScroll = (ScrollView) findViewById(R.id.sv_a_information_tab_my_information);
        balanceProgress = (ProgressBar) findViewById(R.id.pb_a_information_balance);
        balanceValue = (TextView) findViewById(R.id.tv_a_information_balance_value);
        nameView = (TextView) findViewById(R.id.tv_a_information_name);
        callNameView = (TextView) findViewById(R.id.tv_a_information_call_name);
        phoneView = (TextView) findViewById(R.id.tv_a_information_phone_number);
        privatePhoneView = (TextView) findViewById(R.id.tv_a_information_private_phone_number);
        companyView = (TextView) findViewById(R.id.tv_a_information_company);
        initialFeeView = (TextView) findViewById(R.id.tv_a_information_initial_fee);
        idlePriceView = (TextView) findViewById(R.id.tv_a_information_idle_or_minute_price);
        tariffsView = (TextView) findViewById(R.id.tv_a_information_tariffs);
        creditCardView = (TextView) findViewById(R.id.tv_a_information_credit_card);
        carModelView = (TextView) findViewById(R.id.tv_a_information_car_mmr);
        carDateView = (TextView) findViewById(R.id.tv_a_information_car_cd);
        carTuvView = (TextView) findViewById(R.id.tv_a_information_car_tuv);

        myOrdersList = (RecyclerView) findViewById(R.id.rv_a_information_tab_my_orders);
        myOrdersNoDataView = (TextView) findViewById(R.id.tv_a_information_tab_my_orders_no_data);
        myOrdersPrevButton = (ImageView) findViewById(R.id.iv_a_information_bottom_tab_my_orders_prev);
        myOrdersNextButton = (ImageView) findViewById(R.id.iv_a_information_bottom_tab_my_orders_next);
        myOrdersCurrentView = (TextView) findViewById(R.id.tv_a_information_bottom_tab_my_orders_current);
        myOrdersPrevButton.setOnClickListener(this);
        myOrdersNextButton.setOnClickListener(this);

        // The same list object goes into myOrders and into the adapter. invalidateMyOrders refills
        // it in place for this reason.
        ArrayList<ObjectOrder> orders = new ArrayList<ObjectOrder>();
        myOrders = orders;
        ordersAdapter = new OrderAdapter(orders);
        // Vertical layout, not reversed, so the first order in the sorted list is at the top.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        myOrdersList.setLayoutManager(layoutManager);

        myOrdersList.addItemDecoration(
                new CustomDividerItemDecoration(this, R.drawable.custom_item_decoration, true, true));
        myOrdersList.setAdapter(ordersAdapter);

        tabMyInformation.setOnClickListener(this);
        tabPeakHours.setOnClickListener(this);
        tabMyOrders.setOnClickListener(this);
        tabOther.setOnClickListener(this);
        bottomCloseButton.setOnClickListener(this);
        peakHoursPrevButton.setOnClickListener(this);
        peakHoursNextButton.setOnClickListener(this);

        // These message overlay fields are not declared in this class. They are filled here so
        // that the confirm click and the back key handling in onKeyDown can reach the overlay.
        messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
        messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
        messageTitle = (TextView) findViewById(R.id.tv_v_m_title);
        messageBody = (TextView) findViewById(R.id.tv_v_m_message);
        messageBody.setAutoLinkMask(-1);
        // Failures while setting the link movement method are swallowed, so the message text still
        // shows, just without this handling.
        try {
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception ignored) {
        }
        messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
        messageFooter.setOnClickListener(this);

        // The info button opens the info panel over the tabs. The close text and the back key hide
        // it again.
        infoButton = (ImageButton) findViewById(R.id.ib_a_information_bottom_info);
        infoButton.setOnClickListener(this);
        infoPanel = (RelativeLayout) findViewById(R.id.rl_a_information_info);

        infoCloseView = (TextView) findViewById(R.id.tv_a_information_info_close);
        infoCloseView.setOnClickListener(this);

        // When the tab row exists, the orders tab, the other tab and two indicators are hidden,
        // and a weight sum of 2 shares the row among the tab labels left visible. selectedTab can
        // then only become the orders or other tab from saved state.
        LinearLayout tabsHolder = (LinearLayout) findViewById(R.id.ll_a_information_tabs);
        if (tabsHolder != null) {
        	tabMyOrders.setVisibility(View.GONE);
        	tabPeakHoursIndicator.setVisibility(View.GONE);
        	tabOther.setVisibility(View.GONE);
        	tabMyOrdersIndicator.setVisibility(View.GONE);
        	tabsHolder.setWeightSum(2);
        }
    }

    /**
     * Shows the orders of the day at myOrdersRangeIndex in the response's peak data list. It takes
     * that entry's day string, gathers the orders of every hour of the first entry with an equal
     * day, and sorts them by creation time. Without data, or with the index out of range, it hides
     * the list and its paging bar and shows the no-data text.
     */
    private void invalidateMyOrders() {
        log("invalidateCurrentMyOrdersRange() mCurrentMyOrdersRange=" + myOrdersRangeIndex);
        if (peakResponseData != null &&
                peakResponseData.getPeakData() != null && peakResponseData.getPeakData().size() > 0 &&
                myOrdersRangeIndex >= 0 && myOrdersRangeIndex < peakResponseData.getPeakData().size()) {
            final String currentData = peakResponseData.getPeakData().get(myOrdersRangeIndex).getDay();
            myOrdersCurrentView.setText(currentData);

            // The paging bar is shown only when the orders tab is on screen. updateTabs handles it
            // when the tab is selected later.
            if (selectedTab == TAB_MY_ORDERS) {
                bottomMyOrdersLayout.setVisibility(View.VISIBLE);
            }

            // Clearing and notifying first means the adapter never sees a half-built list. It is
            // notified again once the list is complete.
            myOrders.clear();
            ordersAdapter.notifyDataSetChanged();

            for (ObjectPeakData peakData : peakResponseData.getPeakData()) {
                if (peakData.getDay() != null && peakData.getDay().equals(currentData)) {
                    if (peakData.getHours() != null) {
                        for (ObjectHour objectHour : peakData.getHours()) {
                            List<ObjectOrder> orderList = objectHour.getOrders();
                            for (ObjectOrder order : orderList) {
                                myOrders.add(order);
                            }
                        }
                    }
                    // Only the first matching day is used; later entries with the same day are
                    // skipped.
                    break;
                }
            }
            // Orders without a creation value sort first. The expression gives 0 - 1 = -1 when
            // only the first order lacks one, 1 - 0 = 1 when only the second lacks one, and 0 when
            // both lack one. Any exception inside the comparison makes that pair compare equal.
            Collections.sort(myOrders, new Comparator<ObjectOrder>() {
                @Override
                public int compare(ObjectOrder order1, ObjectOrder order2) {
                    int result = 0;
                    try {
                        if (order1.getCreated() == null || order2.getCreated() == null) {
                            result = (order1.getCreated() == null ? 0 : 1) - (order2.getCreated() == null ? 0 : 1);
                        } else {
                            result = order1.getCreated().compareTo(order2.getCreated());
                        }
                    } catch (Exception ignored) {
                    }
                    return result;
                }
            });

            ordersAdapter.notifyDataSetChanged();

            hideLoading(TAB_MY_ORDERS);
            // An empty day gets its own no-data text, separate from the text used when there is no
            // data at all.
            if (myOrders.size() > 0) {
                myOrdersNoDataView.setVisibility(View.GONE);
            } else {
                myOrdersNoDataView.setText(getString(R.string.a_information_tab_no_data_for_day_range));
                myOrdersNoDataView.setVisibility(View.VISIBLE);
            }
        } else {
            myOrdersProgress.setVisibility(View.GONE);
            myOrdersList.setVisibility(View.GONE);
            bottomMyOrdersLayout.setVisibility(View.GONE);
            myOrdersNoDataView.setText(getString(R.string.a_information_tab_no_data));
            myOrdersNoDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the peak hours range at peakHoursRangeIndex. It sets the range label, empties the
     * panel container and starts a new LoadIPeakHoursTask with the range list, index, content
     * height and response data. Panels come back through attachPanel. With no ranges, or the index
     * out of range, it hides the scroll view and paging bar and shows the no-data view.
     */
    private void invalidatePeakHours() {
        log("invalidateCurrentPeakHoursRange() mCurrentPeakHoursRange=" + peakHoursRangeIndex);
        if (peakHoursRanges != null && peakHoursRanges.size() > 0 &&
                peakHoursRangeIndex >= 0 && peakHoursRangeIndex < peakHoursRanges.size()) {
            peakHoursCurrentView.setText(peakHoursRanges.get(peakHoursRangeIndex));
            if (selectedTab == TAB_PEAK_HOURS) {
                bottomPeakHoursLayout.setVisibility(View.VISIBLE);
            }
            peakHoursContainer.removeAllViews();
            // Cancels the task for the previous range before the new one starts, so only the task
            // for the range now shown is left running.
            if (peakHoursTask != null) {
                peakHoursTask.cancel(true);
            }
            peakHoursTask = new LoadIPeakHoursTask(this, this, peakHoursRanges, peakHoursRangeIndex, contentHeight, peakResponseData, peakDataByRange, peakHoursContainer);
            peakHoursTask.execute();
        } else {
            peakHoursProgress.setVisibility(View.GONE);
            peakHoursScroll.setVisibility(View.GONE);
            bottomPeakHoursLayout.setVisibility(View.GONE);
            peakHoursNoDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies selectedTab: it marks one tab label selected, shows only that tab's content, and
     * picks the bottom bar. The profile tab gets its own bottom layout. The data tabs get the
     * shared bar with a close button. Only the peak hours tab shows the info button. A paging bar
     * is shown only when its tab has data to page through.
     */
    private void updateTabs() {
        if (selectedTab == -1 || selectedTab == TAB_MY_INFORMATION) {
            tabMyInformation.setSelected(true);
            tabPeakHours.setSelected(false);
            tabMyOrders.setSelected(false);
            tabOther.setSelected(false);

            myInformationScroll.setVisibility(View.VISIBLE);
            tabPeakHoursContent.setVisibility(View.GONE);
            tabMyOrdersContent.setVisibility(View.GONE);
            tabOtherContent.setVisibility(View.GONE);

            bottomPeakHoursLayout.setVisibility(View.GONE);
            bottomMyOrdersLayout.setVisibility(View.GONE);

            infoButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            bottomCloseButton.setVisibility(View.GONE);
            bottomMyInformationLayout.setVisibility(View.VISIBLE);
        } else if (selectedTab == TAB_PEAK_HOURS) {
            tabMyInformation.setSelected(false);
            tabPeakHours.setSelected(true);
            tabMyOrders.setSelected(false);
            tabOther.setSelected(false);

            myInformationScroll.setVisibility(View.GONE);
            tabPeakHoursContent.setVisibility(View.VISIBLE);
            tabMyOrdersContent.setVisibility(View.GONE);
            tabOtherContent.setVisibility(View.GONE);

            bottomMyOrdersLayout.setVisibility(View.GONE);
            if (peakHoursRanges != null && peakHoursRanges.size() > 0) {
                bottomPeakHoursLayout.setVisibility(View.VISIBLE);
            } else {
                bottomPeakHoursLayout.setVisibility(View.GONE);
            }

            bottomMyInformationLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            bottomCloseButton.setVisibility(View.VISIBLE);
        } else if (selectedTab == TAB_MY_ORDERS) {
            tabMyInformation.setSelected(false);
            tabPeakHours.setSelected(false);
            tabMyOrders.setSelected(true);
            tabOther.setSelected(false);

            myInformationScroll.setVisibility(View.GONE);
            tabPeakHoursContent.setVisibility(View.GONE);
            tabMyOrdersContent.setVisibility(View.VISIBLE);
            tabOtherContent.setVisibility(View.GONE);

            bottomPeakHoursLayout.setVisibility(View.GONE);
            if (peakResponseData != null && peakResponseData.getPeakData() != null && peakResponseData.getPeakData().size() > 0) {
                bottomMyOrdersLayout.setVisibility(View.VISIBLE);
            } else {
                bottomMyOrdersLayout.setVisibility(View.GONE);
            }

            // Each time the orders tab is opened, the list starts at its first order. Failures of
            // the scroll call are ignored.
            try {
                myOrdersList.scrollToPosition(0);
            } catch (Exception ignored) {
            }

            bottomMyInformationLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
            bottomCloseButton.setVisibility(View.VISIBLE);
        } else if (selectedTab == TAB_OTHER) {
            tabMyInformation.setSelected(false);
            tabPeakHours.setSelected(false);
            tabMyOrders.setSelected(false);
            tabOther.setSelected(true);

            myInformationScroll.setVisibility(View.GONE);
            tabPeakHoursContent.setVisibility(View.GONE);
            tabMyOrdersContent.setVisibility(View.GONE);
            tabOtherContent.setVisibility(View.VISIBLE);

            bottomPeakHoursLayout.setVisibility(View.GONE);
            bottomMyOrdersLayout.setVisibility(View.GONE);

            bottomMyInformationLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.GONE);
            bottomCloseButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both data tabs from the current response. An index still at -1, on first load or
     * after recreation, is moved to 0, the first range or day, before the tabs and their arrows
     * are drawn.
     */
    private void invalidateData() {
        log("invalidateData()");
        if (peakHoursRangeIndex == -1) {
            peakHoursRangeIndex = 0;
        }
        if (myOrdersRangeIndex == -1) {
            myOrdersRangeIndex = 0;
        }
        invalidatePeakHours();
        invalidatePeakHoursButtons();
        invalidateMyOrders();
        invalidateMyOrdersButtons();
    }

    /**
     * Sets the orders paging arrows for myOrdersRangeIndex. With three days: index 0 shows only
     * next, 1 shows both, 2 shows only prev. The paging bar shows only on the orders tab. Nothing
     * changes when there is no response or it has no day list.
     */
    private void invalidateMyOrdersButtons() {
        log("invalidateMyOrdersBottomButtons()");
        if (peakResponseData != null && peakResponseData.getPeakData() != null) {
            if (peakResponseData.getPeakData().size() == 0) {
                myOrdersNextButton.setVisibility(View.GONE);
                myOrdersPrevButton.setVisibility(View.GONE);
            } else {
                final boolean nextVisible = peakResponseData.getPeakData().size() - 1 > myOrdersRangeIndex;
                final boolean prevVisible = myOrdersRangeIndex > 0;
                myOrdersPrevButton.setVisibility(prevVisible ? View.VISIBLE : View.GONE);
                myOrdersNextButton.setVisibility(nextVisible ? View.VISIBLE : View.GONE);
                if (selectedTab == TAB_MY_ORDERS) {
                    bottomMyOrdersLayout.setVisibility(View.VISIBLE);
                    return;
                }
            }
            bottomMyOrdersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the peak hours arrows the same way for peakHoursRangeIndex over peakHoursRanges. It
     * returns early with no range list, and otherwise hides the paging bar unless the peak hours
     * tab is showing.
     */
    private void invalidatePeakHoursButtons() {
        log("invalidatePeakHoursBottomButtons()");
        if (peakHoursRanges == null) {
            return;
        }
        if (peakHoursRanges.size() == 0) {
            peakHoursNextButton.setVisibility(View.GONE);
            peakHoursPrevButton.setVisibility(View.GONE);
        } else {
            final boolean nextVisible = peakHoursRanges.size() - 1 > peakHoursRangeIndex;
            final boolean prevVisible = peakHoursRangeIndex > 0;
            peakHoursPrevButton.setVisibility(prevVisible ? View.VISIBLE : View.GONE);
            peakHoursNextButton.setVisibility(nextVisible ? View.VISIBLE : View.GONE);
            if (selectedTab == TAB_PEAK_HOURS) {
                bottomPeakHoursLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        bottomPeakHoursLayout.setVisibility(View.GONE);
    }

    /**
     * Decides between loading and showing. It does nothing until contentHeight is known. Without a
     * response it puts every tab into its loading state and requests the data. With a response it
     * ends loading and redraws both tabs.
     */
    private void invalidateResponsePeakData() {
        log("invalidateResponsePeakData()");
        if (contentHeight > 0) {
            if (peakResponseData == null) {
                showLoading(4);
                loadPeakData();
            } else {
                hideLoading(4);
                invalidateData();
            }
        }
    }

    /**
     * Fills the profile tab from shared preferences and starts the balance request. Empty values
     * show a dash, or hide their row when that line has no label of its own. Money values use two
     * decimals with a dot in every locale, such as 3.5 shown as "3.50", with the saved currency
     * code or EUR when none is saved.
     */
    private void loadValues() {
        log("loadValues()");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sp.getString("username", "");
        String name = sp.getString("driverName", "");
        String surname = sp.getString("driverSurname", "");
        String phone = sp.getString("phoneNumber", "");
        String phonePrivate = sp.getString("phoneNumberPrivate", "");
        String callName = sp.getString("callID", "");
        String companyName = sp.getString("CompanyName", "");
        double initialFee = 0;
        try {
            // An empty or unparseable fee becomes 0, which shows a dash below.
            initialFee = sp.getString("fee_initial", "").length() > 0 ? Double.parseDouble(sp.getString("fee_initial", "")) : 0;
        } catch (Exception ignored) {
        }
        boolean creditCard = sp.getBoolean("creditCard", false);
        String currency = sp.getString("CurrencyCode", "EUR");
        String carColor = sp.getString("carColor", "");
        String carDate = sp.getString("carDate", "");
        String carMark = sp.getString("carMark", "");
        String carModel = sp.getString("carModel", "");
        String regID = sp.getString("regID", "");
        String TUVDate = sp.getString("TUVDate", "");
        int CountryId = sp.getInt("CountryId", 1);

        loadBalance();

        // Picks the richest name format that the available values allow. Name, surname and
        // username give the three-part string. Name or surname alone with a username gives the
        // two-part one. Only a username gives the single-value string. If all three are empty, the
        // view keeps its layout text.
        if (name.length() > 0 && surname.length() > 0 && username.length() > 0) {
            nameView.setText(getString(R.string.a_settings_name_with_nsc, name, surname, username));
        } else if (name.length() > 0 && username.length() > 0) {
            nameView.setText(getString(R.string.a_settings_name_with_vc, name, username));
        } else if (surname.length() > 0 && username.length() > 0) {
            nameView.setText(getString(R.string.a_settings_name_with_vc, surname, username));
        } else if (name.length() > 0) {
            nameView.setText(name);
        } else if (surname.length() > 0) {
            nameView.setText(surname);
        } else if (username.length() > 0) {
            nameView.setText(getString(R.string.a_settings_name_with_c, username));
        }

        if (callName.length() > 0) {
            callNameView.setText(getString(R.string.a_settings_call_name, callName));
        } else {
            callNameView.setText(getString(R.string.a_settings_call_name, getString(R.string.dash)));
        }
        if (phone.length() > 0) {
            phoneView.setText(getString(R.string.a_settings_phone, phone));
        } else {
            phoneView.setText(getString(R.string.a_settings_phone, getString(R.string.dash)));
        }
        if (phonePrivate.length() > 0) {
            privatePhoneView.setText(getString(R.string.a_settings_private_phone, phonePrivate));
        } else {
            privatePhoneView.setText(getString(R.string.a_settings_private_phone, getString(R.string.dash)));
        }
        if (companyName.length() > 0) {
            companyView.setText(companyName);
            companyView.setVisibility(View.VISIBLE);
        } else {
            companyView.setVisibility(View.GONE);
        }
        if (initialFee > 0) {
            initialFeeView.setText(
                    getString(
                            R.string.a_settings_initial_fee,
                            String.format(Locale.getDefault(), "%.2f", initialFee).replaceAll(",", "."),
                            currency));
        } else {
            initialFeeView.setText(
                    getString(
                            R.string.a_settings_initial_fee,
                            getString(R.string.dash),
                            currency));
        }
        // The idle or per-minute price is the per-unit rate divided by 5.0: a rate of 2.50 shows
        // 0.50 per minute. A ShowMeter value of 4 or a showMeterExtended value of 11 swaps the
        // idle label for the per-minute label.
        if (getApp().getPerUnitRate() > 0) {
            int showMeterSettings = sp.getInt("ShowMeter", 0);
            int showMeterExtended = sp.getInt("showMeterExtended", 0);
            int idlePriceUi = R.string.rate_price_idle;
            if (showMeterSettings == 4 || showMeterExtended == 11) {
                idlePriceUi = R.string.rate_price_min;
            }
            idlePriceView.setText(
                    getString(idlePriceUi)
                            + ": " + String.format(Locale.getDefault(), "%.2f", getApp().getPerUnitRate() / 5.0).replaceAll(",", ".") + " " + currency + getString(R.string.per_min));
            idlePriceView.setVisibility(View.VISIBLE);
        } else {
            idlePriceView.setVisibility(View.GONE);
        }
        ArrayList<Rate> rates = MyApplication.getInstance().getRates();
        // Lists only rates with a non-empty name and a positive price, one per line, as name,
        // price, currency and a per-km suffix. If every rate is skipped, the view is still shown
        // but empty.
        if (rates != null && rates.size() > 0) {
            String rateStr = "";
            for (Rate rate : rates) {
                if (rate.getName() != null && rate.getName().length() > 0 && rate.getPrice() != null && rate.getPrice() > 0) {
                    if (rateStr.length() > 0) {
                        rateStr += "\n";
                    }
                    rateStr += rate.getName() + ": " + String.format(Locale.getDefault(), "%.2f", rate.getPrice()).replaceAll(",", ".") + " " + currency + getString(R.string.per_km);
                }
            }
            tariffsView.setText(rateStr);
            tariffsView.setVisibility(View.VISIBLE);
        } else {
            tariffsView.setVisibility(View.GONE);
        }
        if (creditCard) {
            creditCardView.setText(getString(R.string.a_settings_credit_card_y));
        } else {
            creditCardView.setText(getString(R.string.a_settings_credit_card_n));
        }

        // Builds the car line as mark, space, model, comma, registration, adding each separator
        // only when text comes before it. For example, an empty mark with a model and registration
        // gives "model, registration".
        String carName = "";
        if (carMark.length() > 0) {
            carName += carMark;
        }
        if (carModel.length() > 0) {
            if (carName.length() > 0) {
                carName += " ";
            }
            carName += carModel;
        }
        if (regID.length() > 0) {
            if (carName.length() > 0) {
                carName += ", ";
            }
            carName += regID;
        }

        if (carName.length() > 0) {
            carModelView.setText(carName);
            carModelView.setVisibility(View.VISIBLE);
        } else {
            carModelView.setVisibility(View.GONE);
        }
        String carColorDate = "";
        // The saved color is an index into the colors string array: "2" picks the third entry. A
        // non-number or an index outside the array throws, the exception is swallowed, and the
        // color is left out.
        if (carColor.length() > 0) {
            try {
                List<String> list = Arrays.asList(getResources().getStringArray(R.array.colors));
                carColorDate += list.get(Integer.valueOf(carColor));
            } catch (Exception ignored) {
            }
        }
        if (carDate.length() > 0) {
            if (carColorDate.length() > 0) {
                carColorDate += ", ";
            }
            carColorDate += carDate;
        }
        if (carColorDate.length() > 0) {
            carDateView.setText(carColorDate);
            carDateView.setVisibility(View.VISIBLE);
        } else {
            carDateView.setVisibility(View.GONE);
        }

        if (TUVDate.length() > 0) {
            carTuvView.setText(getString(R.string.a_settings_ta, TUVDate));
            carTuvView.setVisibility(View.VISIBLE);
        } else {
            carTuvView.setVisibility(View.GONE);
        }

        // A CountryId of 1, also the default when none is saved, shows the two extra bottom
        // buttons and gives the close button weight 30. Any other value hides them and gives it
        // weight 100.
        if (CountryId == 1) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) miCloseButton.getLayoutParams();
            lp.weight = 30;
            miCloseButton.setLayoutParams(lp);
            bankLinkButton.setVisibility(View.VISIBLE);
            foxboxButton.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) miCloseButton.getLayoutParams();
            lp.weight = 100;
            miCloseButton.setLayoutParams(lp);
            bankLinkButton.setVisibility(View.GONE);
            foxboxButton.setVisibility(View.GONE);
        }

    }


    /**
     * Moves to the next day of orders unless already on the last one. It redraws the list and
     * arrows, then scrolls back to the top.
     */
    private void onNextMyOrdersClick() {
        log("onClickButtonBottomTabMyOrdersNext()");
        if (peakResponseData != null && peakResponseData.getPeakData() != null && peakResponseData.getPeakData().size() > 0) {
            if (myOrdersRangeIndex != peakResponseData.getPeakData().size() - 1) {
                myOrdersRangeIndex++;
                invalidateMyOrders();
                invalidateMyOrdersButtons();

                try {
                    myOrdersList.scrollToPosition(0);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Moves to the previous day of orders when not on the first. It redraws and scrolls to the
     * top, like the next handler.
     */
    private void onPrevMyOrdersClick() {
        log("onClickButtonBottomTabMyOrdersPrev()");
        if (myOrdersRangeIndex > 0) {
            myOrdersRangeIndex--;
            invalidateMyOrders();
            invalidateMyOrdersButtons();

            try {
                myOrdersList.scrollToPosition(0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Moves to the next peak hours range unless already on the last. invalidatePeakHours then
     * replaces the panels through a new task.
     */
    private void onNextPeakHoursClick() {
        log("onClickButtonBottomTabPeakHoursNext()");
        if (peakHoursRanges != null && peakHoursRanges.size() > 0) {
            if (peakHoursRangeIndex != peakHoursRanges.size() - 1) {
                peakHoursRangeIndex++;
                invalidatePeakHours();
                invalidatePeakHoursButtons();
            }
        }
    }

    /**
     * Moves to the previous peak hours range when not on the first. It redraws the panels and
     * arrows.
     */
    private void onPrevPeakHoursClick() {
        log("onClickButtonBottomTabPeakHoursPrev()");
        if (peakHoursRangeIndex > 0) {
            peakHoursRangeIndex--;
            invalidatePeakHours();
            invalidatePeakHoursButtons();
        }
    }


    /**
     * Puts a tab into its loading state by hiding its content and showing its spinner. The value 4
     * does this for every tab; the profile tab has nothing to do.
     */
    private void showLoading(int tab) {
        log("showLoading()");
        switch (tab) {
            case TAB_MY_INFORMATION:
                break;
            case TAB_PEAK_HOURS:
                peakHoursScroll.setVisibility(View.GONE);
                peakHoursProgress.setVisibility(View.VISIBLE);
                break;
            case TAB_MY_ORDERS:
                myOrdersList.setVisibility(View.GONE);
                myOrdersProgress.setVisibility(View.VISIBLE);
                break;
            case TAB_OTHER:
                otherProgress.setVisibility(View.VISIBLE);
                break;
            case 4:
                // All tabs at once
                peakHoursScroll.setVisibility(View.GONE);
                myOrdersList.setVisibility(View.GONE);
                peakHoursProgress.setVisibility(View.VISIBLE);
                myOrdersProgress.setVisibility(View.VISIBLE);
                otherProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Wraps the base context with the saved locale before the activity uses it, so strings and
     * formats come from that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }


    /**
     * Called when the balance request starts. It hides the balance value behind its spinner unless
     * the activity is already finishing.
     */
    @Override
    public void onLoadStarted() {
        if (!isFinishing()) {
            balanceValue.setText(getString(R.string.dash));
            balanceValue.setVisibility(View.GONE);
            balanceProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the peak hours tab back into its loading state; hideLoading from attachPanel reverses
     * it.
     */
    @Override
    public void refresh() {
        showLoading(TAB_PEAK_HOURS);
    }

    /**
     * Number of 48dp rows that fit in the tab area, minus one. Example: a 600px height with 48dp
     * at 96px gives 600 / 96 = 6 by integer division, so 5. It is 0 or less while contentHeight is
     * unknown or smaller than two rows.
     */
    @Override
    public int getPeakSize() {
        return contentHeight / ScreenMetrics.getInstance(this).dpToPx(48) - 1;
    }

    /**
     * Adds a finished panel to the peak hours container and ends the loading state. A null panel
     * only ends loading. It does nothing once the activity is finishing.
     */
    @Override
    public void attachPanel(LinearLayout panel) {
        if (!isFinishing()) {
            if (panel != null) {
                peakHoursContainer.addView(panel);
            }
            hideLoading(TAB_PEAK_HOURS);
        }
    }

    /**
     * Shows the loaded balance. Only a positive value is shown, formatted with two decimals, the
     * saved currency and a green color: 12.5 becomes "12.50 EUR" with the default currency. A
     * null, zero or negative value, or a failure while formatting, shows a white dash. In every
     * case the spinner is then swapped for the value.
     */
    @Override
    public void onBalanceLoaded(Double result) {
        log("onGetBalanceTaskPostExecute() balance=" + result);
        if (!isFinishing() && balanceValue != null && balanceProgress != null) {
            boolean balanceShown = false;
            if (result != null && result > 0) {
                try {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    String balanceStr = String.format(Locale.getDefault(), "%.2f", result).replaceAll(",", ".") + " " + sp.getString("CurrencyCode", "EUR");
                    balanceValue.setText(balanceStr);
                    balanceValue.setTextColor(ContextCompat.getColor(this, R.color.green_light));
                    balanceShown = true;
                } catch (Exception ignored) {
                }
            }
            if (!balanceShown) {
                balanceValue.setText(getString(R.string.dash));
                balanceValue.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            balanceProgress.setVisibility(View.GONE);
            balanceValue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the response and the range list and map taken from it. A null result is drawn
     * directly as no data. Going through invalidateResponsePeakData would find no response and
     * request the data again, over and over. A real result takes the normal path, which ends
     * loading and redraws.
     */
    @Override
    public void onPeakDataLoaded(ResponsePeakData result) {
        log("onGetPeakDataTaskPostExecute() responsePeakData=" + (result != null ? result.toString() : "null"));
        if (!isFinishing()) {
            peakResponseData = result;
            peakHoursRanges = result != null ? result.getPeakHoursRanges() : null;
            peakDataByRange = result != null ? result.getPeakHoursRangesData() : null;
            if (result == null) {
                hideLoading(4);
                invalidateData();
            } else {
                invalidateResponsePeakData();
            }
        }
    }


    /**
     * The info panel is closed first. Only when it is hidden does back go to the base handling.
     */
    @Override
    public void onBackPressed() {
        if (infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Dispatches every click registered in bindViews and setupDrawer by view id. Tabs set
     * selectedTab and call updateTabs. Arrows page the data tabs. Drawer rows first close the
     * drawer, then call the base class action.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ib_a_information_bottom_info:
                infoPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.tv_a_information_info_close:
                infoPanel.setVisibility(View.GONE);
                break;
            case R.id.b_a_information_bottom_close:
            case R.id.b_a_information_bottom_mi_close:
                finish();
                break;
            // The profile tab scrolls back to its top before it is shown.
            case R.id.tv_a_information_tab_my_information:
                myInformationScroll.smoothScrollTo(0, 0);
                selectedTab = TAB_MY_INFORMATION;
                updateTabs();
                break;
            case R.id.tv_a_information_tab_peak_hours:
                selectedTab = TAB_PEAK_HOURS;
                updateTabs();
                break;
            case R.id.tv_a_information_tab_my_orders:
                selectedTab = TAB_MY_ORDERS;
                updateTabs();
                break;
            case R.id.tv_a_information_tab_other:
                selectedTab = TAB_OTHER;
                updateTabs();
                break;
            case R.id.iv_a_information_bottom_tab_peak_hours_next:
                onNextPeakHoursClick();
                break;
            case R.id.iv_a_information_bottom_tab_peak_hours_prev:
                onPrevPeakHoursClick();
                break;
            case R.id.iv_a_information_bottom_tab_my_orders_next:
                onNextMyOrdersClick();
                break;
            case R.id.iv_a_information_bottom_tab_my_orders_prev:
                onPrevMyOrdersClick();
                break;
            case R.id.rl_nd_message:
                closeDrawerIfOpen();
                openMessageActivity();
                break;
            case R.id.rl_nd_messages:
                closeDrawerIfOpen();
                openMessagesActivity();
                break;
            case R.id.rl_nd_settings:
                closeDrawerIfOpen();
                openSettingsActivity();
                break;
            case R.id.rl_nd_information:
                closeDrawerIfOpen();
                openInformationActivity();
                break;
            case R.id.rl_nd_collegues:
                closeDrawerIfOpen();
                openDriversMap();
                break;
            case R.id.rl_nd_status:
                closeDrawerIfOpen();
                toggleAvailability();
                break;
            case R.id.rl_nd_quit:
                closeDrawerIfOpen();
                showQuitDialog();
                break;
            case R.id.tv_v_m_confirm:
                onClickViewMessageConfirm();
                break;
            // Starts another activity of this app with the saved username as the "userid" extra,
            // or a fixed fallback when none is saved.
            case R.id.b_a_information_bottom_mi_bank_link:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                Intent intentBank = new Intent(this, FoxboxActivity.class);
                intentBank.putExtra("userid", sp.getString("username", "00000"));
                startActivity(intentBank);
                break;
            case R.id.b_a_information_bottom_mi_foxbox:
                // Opens a fixed web page through ACTION_VIEW. If no app can handle it, or starting
                // it fails, a generic error toast is shown.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    intent.setData(Uri.parse("http://www.foxbox.lt/?page_id=74&lang=lt"));
                    startActivity(intent);
                } catch (Exception e) {
                    Utils.showToast(this, getString(R.string.error_unknown));
                }
                break;
        }
    }

    /**
     * Sets up the screen in a fixed order. The base class is set up and marks this as the current
     * activity, orientation and title are set, and the layout is inflated. Then saved state is
     * restored before bindViews, because bindViews' layout listener reads that state. The tab
     * defaults to the profile, and peak data is shown or loaded once the height is known. The
     * drawer is set up and sized, and the profile and balance are filled.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_information);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        bindViews();

        if (selectedTab == -1) {
            selectedTab = TAB_MY_INFORMATION;
        }

        // Runs before the layout listener has a height, so here contentHeight is still 0 and the
        // call has no effect.
        invalidateResponsePeakData();
        setupDrawer();
        resizeDrawer();
        loadValues();
    }

    /**
     * For the back key, an open drawer is closed first, then a visible message overlay is
     * confirmed, and either case consumes the key. Otherwise back goes to the base handling, which
     * reaches onBackPressed. The menu key toggles the drawer and is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawerIfOpen()) {
                return true;
            }
            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!drawerLayout.isDrawerOpen(drawerContentView)) {
                drawerLayout.openDrawer(drawerContentView);
            } else {
                drawerLayout.closeDrawer(drawerContentView);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Clears the application's record of the foreground activity class while this screen is
     * paused. onResume sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        getApp().mainActivityClass = null;
    }

    /**
     * Marks this class as the foreground activity in the application object and reapplies the tab
     * state and unread badge, which may have changed while the screen was away. It then runs the
     * base class crash handling with this screen's tag.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().mainActivityClass = getClass();
        updateTabs();
        updateUnreadBadge();
        handleCrash(TAG);
    }

    /**
     * Saves the tab, the whole response and the peak hours index, so recreation shows the same
     * data without a new request.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CURRENTLY_SELECTED_TAB, selectedTab);
        outState.putParcelable(EXTRA_RESPONSE_PEAK_DATA, peakResponseData);
        // myOrdersRangeIndex is not saved. After recreation it is back at -1, and invalidateData
        // resets it to the first day.
        outState.putInt(EXTRA_CURRENT_PEAK_HOURS_DATA_RANGE, peakHoursRangeIndex);
    }


}
