/*
 * Lists every ApiMessage held by MyApplication in a vertical RecyclerView under a total count, and
 * opens MessageDetailsActivity for the one tapped. On a tap the message is marked read in the
 * shared list, and for an unread message with an id, MarkMessageAsReadTask is started too. The
 * adapter and onItemClick work on the same list instance from the application, so adapter
 * positions index that list directly. The drawer, the back and menu keys and the pause/resume
 * steps work as on the details screen; the close button here is b_a_messages_close.
 */
package com.gardezo.taxiplex.drivers.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MainActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.ScreenMetrics;
import com.gardezo.taxiplex.drivers.adapters.MessageAdapter;
import com.gardezo.taxiplex.drivers.custom.CustomDividerItemDecoration;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.objects.ApiMessage;
import com.gardezo.taxiplex.drivers.tasks.MarkMessageAsReadTask;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

public class MessagesActivity extends MainActivity implements View.OnClickListener, MessageAdapter.MessageClickListener {

    private Button closeButton;
    private HackyDrawerLayout drawerLayout;
    private View drawerContent;
    private RecyclerView messagesList;
    private TextView totalView;
    /**
     * Created in setupMessageList. onItemClick calls notifyDataSetChanged on it, so a tap must not
     * arrive before onCreate has run.
     */
    private MessageAdapter adapter = null;

    private void updateUnreadBadge() {
        RelativeLayout unreadView = findViewById(R.id.rl_nd_messages_unread_count);
        TextView unreadTextView = findViewById(R.id.tv_nd_messages_unread_count);
        if (unreadView == null || unreadTextView == null)
            return;

        // The count is shown as "9+" above nine, as the number from 1 to 9, and hidden at 0.
        int unreadMessages = MyApplication.getInstance().getUnreadMessageCount();
        if (unreadMessages > 0) {
            StringBuilder sb = new StringBuilder();
            if (unreadMessages > 9)
                sb.append("9+");
            else
                sb.append(unreadMessages);
            unreadTextView.setText(sb.toString());
            unreadView.setVisibility(View.VISIBLE);
        } else
            unreadView.setVisibility(View.GONE);
    }

    /**
     * The result tells onKeyDown whether the back press was used up by closing the drawer.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen((drawerContent))) {
            drawerLayout.closeDrawer(drawerContent);
            return true;
        }
        return false;
    }

    private void setupMessageList() {
        // The total is filled once in onCreate from the list size at that time and is not
        // refreshed here afterwards.
        totalView.setText(getString(R.string.a_messages_total_messages, MyApplication.getInstance().getApiMessages().size()));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        messagesList.setLayoutManager(linearLayoutManager);
        // The adapter gets the application's list itself. Marking an item read in onItemClick and
        // calling notifyDataSetChanged is enough to redraw its state.
        adapter = new MessageAdapter(this, MyApplication.getInstance().getApiMessages(), this);
        messagesList.setAdapter(adapter);
        // The divider decoration is added only here, once per onCreate, so dividers do not stack
        // up.
        messagesList.addItemDecoration(new CustomDividerItemDecoration(this, R.drawable.custom_item_decoration, true, true));
    }

    private void bindDrawerItems() {
        drawerLayout = findViewById(R.id.dl_nd);
        drawerContent = findViewById(R.id.sv_nd);
        findViewById(R.id.rl_nd_message).setOnClickListener(this);
        findViewById(R.id.rl_nd_messages).setOnClickListener(this);
        findViewById(R.id.rl_nd_messages).setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_messages).setVisibility(View.VISIBLE);

        updateUnreadBadge();

        findViewById(R.id.rl_nd_settings).setOnClickListener(this);
        findViewById(R.id.rl_nd_information).setOnClickListener(this);
        findViewById(R.id.rl_nd_information).setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_nd_collegues).setOnClickListener(this);
        findViewById(R.id.rl_nd_status).setOnClickListener(this);
        findViewById(R.id.rl_nd_quit).setOnClickListener(this);
    }

    private void sizeDrawer() {
        try {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Width is 30% of the screen with a 240 dp floor. For example, 2000 px gives 600 px,
            // which wins over a 480 px floor.
            int wantedWidth = (int) (screenWidth * 0.3);
            int minWidthPx = ScreenMetrics.getInstance(this).dpToPx(240);

            // Any exception, such as a failed cast of the layout params, is swallowed and the
            // drawer keeps its layout width.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            params.width = wantedWidth > minWidthPx ? wantedWidth : minWidthPx;
            findViewById(R.id.ll_nd).setLayoutParams(params);
        } catch (Exception e) {
        }
    }

    private void bindViews() {
        messageLayout = findViewById(R.id.rl_v_m);
        messageScroll = findViewById(R.id.sv_v_m);

        messageTitle = findViewById(R.id.tv_v_m_title);
        messageBody = findViewById(R.id.tv_v_m_message);
        messageBody.setAutoLinkMask(-1);
        try {
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception e) {
        }
        messageFooter = findViewById(R.id.tv_v_m_confirm);
        // The confirm view is handled in onClick through onClickViewMessageConfirm.
        messageFooter.setOnClickListener(this);

        totalView = findViewById(R.id.tv_a_messages_total);
        messagesList = findViewById(R.id.rv_a_messages);
        closeButton = findViewById(R.id.b_a_messages_close);
        closeButton.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    @Override
    public void onClick(View v) {
        // Drawer rows close the drawer first and then navigate; the close button just finishes
        // this screen.
        switch (v.getId()) {
            case R.id.b_a_messages_close:
                finish();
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
            case R.id.tv_v_m_confirm:
                onClickViewMessageConfirm();
                break;
            case R.id.rl_nd_collegues:
                closeDrawerIfOpen();
                openDriversMap();
                break;
            case R.id.rl_nd_status:
                closeDrawerIfOpen();
                toggleAvailability();
                break;
            case R.id.rl_nd_information:
                closeDrawerIfOpen();
                openInformationActivity();
                break;
            case R.id.rl_nd_quit:
                closeDrawerIfOpen();
                showQuitDialog();
                break;
        }

    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.activity_messages);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String language = prefs.getString("locale", "lt");

        // Views and drawer must be bound before setupMessageList uses totalView and messagesList,
        // and before any key event needs drawerLayout.
        bindViews();
        bindDrawerItems();
        sizeDrawer();
        setupMessageList();
    }

    @Override
    public void onItemClick(int position) {
        // A position at or past the end of the shared list, for example if the list shrank after
        // binding, gets an unknown-error toast and no navigation.
        if (position >= MyApplication.getInstance().getApiMessages().size()) {
            Utils.showToast(MessagesActivity.this, getString(R.string.error_unknown));
            return;
        }
        ApiMessage selectedMessage = MyApplication.getInstance().getApiMessages().get(position);

        // The read task runs only for a message that was unread and has an id, so re-opening an
        // already read message sends nothing.
        if (!selectedMessage.isRead()) {
            if (selectedMessage.getId() != null) {
                new MarkMessageAsReadTask(selectedMessage.getId()).execute();
            }
        }
        // The local read flag is set whether or not the task was started, so the list stops
        // showing it as unread at once.
        MyApplication.getInstance().getApiMessages().get(position).setRead(true);
        adapter.notifyDataSetChanged();

        // The same ApiMessage goes in as the "message" extra. MessageDetailsActivity rejects it if
        // its title or body is empty.
        startActivity(new Intent(MessagesActivity.this, MessageDetailsActivity.class).putExtra("message", selectedMessage));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer first, then confirms a visible overlay message, and otherwise
        // gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawerIfOpen())
                return true;

            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu opens or closes the drawer and always consumes the key.
            if (drawerLayout.isDrawerOpen(drawerContent)) {
                drawerLayout.closeDrawer(drawerContent);
            } else {
                drawerLayout.openDrawer(drawerContent);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and set on resume, so it names this class only while the screen is in
        // front.
        getApp().mainActivityClass = null;
        if (dialog != null) {
            try {
                // A dismiss failure is logged, printed in debug builds and reported to Crashlytics
                // when Flags.TRUE is set, and does not stop the pause.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (final Exception e) {
                if (Flags.DEBUG)
                    e.printStackTrace();
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 31");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().mainActivityClass = getClass();
        // Refreshes the drawer badge, since the details screen or other screens may have changed
        // the unread count.
        updateUnreadBadge();
        handleCrash("MessagesActivity");
    }
}
