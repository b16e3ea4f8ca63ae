/*
 * Shows a list of messages from one of two app-held order queues, chosen by the intent's "ID"
 * extra, and when opened for a message-type notification, resets that kind's counter and cancels
 * the notification. It shares the drawer, badge, overlay and key handling of the other driver
 * screens. The whole of onCreate runs inside one try, so any failure, such as a missing "Type"
 * extra, simply finishes the screen.
 */
package com.gardezo.taxiplex.drivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.adapters.MessageListAdapter;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.notifications.MessageNotifier;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

public class MessageBodyActivity extends MainActivity implements View.OnClickListener {
    private HackyDrawerLayout drawerLayout;

    private View drawerContentView;

    /**
     * Example: 3 unread shows "3", 12 shows "9+", and 0 hides the badge; nothing happens if either
     * view is missing.
     */
    private void updateUnreadBadge() {
        final RelativeLayout unread = (RelativeLayout)findViewById(R.id.rl_nd_messages_unread_count);
        TextView unreadText = (TextView)findViewById(R.id.tv_nd_messages_unread_count);

        if (unread != null && unreadText != null) {
            final int unreadCount = MyApplication.getInstance().getUnreadMessageCount();

            if (unreadCount > 0) {
                StringBuilder builder = new StringBuilder();

                if (unreadCount > 9) {
                    builder.append("9+");
                }
                else {
                    builder.append(unreadCount);
                }

                unreadText.setText(builder.toString());

                unread.setVisibility(View.VISIBLE);
            }
            else {
                unread.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when it closed the drawer, so the back key can consume that press.
     */
    private boolean closeDrawerIfOpen() {
        if (this.drawerLayout.isDrawerOpen(this.drawerContentView)) {
            this.drawerLayout.closeDrawer(this.drawerContentView);
            return true;
        }

        return false;
    }

    /**
     * Must run after setContentView; each drawer item id must exist, or setOnClickListener on null
     * throws.
     */
    private void setupMenuClicks() {
        this.drawerLayout = (HackyDrawerLayout)findViewById(R.id.dl_nd);
        this.drawerContentView = (View)findViewById(R.id.sv_nd);

        // new message
        RelativeLayout messages = (RelativeLayout)findViewById(R.id.rl_nd_message);

        messages.setOnClickListener(this);

        // messages
        RelativeLayout msgArchive = (RelativeLayout)findViewById(R.id.rl_nd_messages);

        msgArchive.setOnClickListener(this);

        View msgArchiveDivider = (View)findViewById(R.id.v_nd_messages);

        msgArchive.setVisibility(View.VISIBLE);
        msgArchiveDivider.setVisibility(View.VISIBLE);

        this.updateUnreadBadge();

        // settings
        RelativeLayout settings = (RelativeLayout)findViewById(R.id.rl_nd_settings);

        settings.setOnClickListener(this);

        // info
        RelativeLayout info = (RelativeLayout)findViewById(R.id.rl_nd_information);

        info.setOnClickListener(this);

        info.setVisibility(View.VISIBLE);

        View infoDivider = (View)findViewById(R.id.v_nd_information);

        infoDivider.setVisibility(View.VISIBLE);

        // colleagues
        RelativeLayout colleagues = (RelativeLayout)findViewById(R.id.rl_nd_collegues);

        colleagues.setOnClickListener(this);

        // status
        RelativeLayout status = (RelativeLayout)findViewById(R.id.rl_nd_status);

        status.setOnClickListener(this);

        // quit
        RelativeLayout quit = (RelativeLayout)findViewById(R.id.rl_nd_quit);

        quit.setOnClickListener(this);
    }

    /**
     * The panel gets 30% of the screen width but at least 240 dp; failures keep the layout width
     * unchanged.
     */
    private void sizeDrawerPanel() {
        int screenWidth = 0;

        try {
            screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        }
        catch (Exception e) {
            return;
        }

        int panelWidth = (int)((double)screenWidth * 0.30);

        try {
            int minWidth = ScreenMetrics.getInstance(this).dpToPx(240);

            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)findViewById(R.id.ll_nd).getLayoutParams();

            frameParams.width = panelWidth <= minWidth ? minWidth : panelWidth;

            findViewById(R.id.ll_nd).setLayoutParams(frameParams);
        }
        catch (Exception e) { }
    }

    /**
     * Binds the inherited overlay fields that onClickViewMessageConfirm and onKeyDown read.
     */
    private void initAlertViews() {
        this.messageLayout = (RelativeLayout)findViewById(R.id.rl_v_m);
        this.messageScroll = (ScrollView)findViewById(R.id.sv_v_m);
        this.messageTitle = (TextView)findViewById(R.id.tv_v_m_title);

        this.messageBody = (TextView)findViewById(R.id.tv_v_m_message);

        // all bits set: link every supported type
        this.messageBody.setAutoLinkMask(-1);

        try {
            this.messageBody.setMovementMethod(new TextLinkMovementMethod());
        }
        catch (Exception e) { }

        this.messageFooter = (TextView)findViewById(R.id.tv_v_m_confirm);

        this.messageFooter.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the saved locale before resources are loaded.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * Closes the screen.
     */
    public void okClick(View v) {
        this.finish();
    }

    @Override
    public void onClick(View view) {
        // Each drawer item closes the drawer before navigating; the footer hands off to the
        // inherited confirm handler.
        switch (view.getId()) {
            case R.id.rl_nd_message:
                this.closeDrawerIfOpen();

                this.openMessageActivity();
                break;
            case R.id.rl_nd_messages:
                this.closeDrawerIfOpen();

                this.openMessagesActivity();
                break;
            case R.id.rl_nd_settings:
                this.closeDrawerIfOpen();

                this.openSettingsActivity();
                break;
            case R.id.rl_nd_information:
                this.closeDrawerIfOpen();

                this.openInformationActivity();
                break;
            case R.id.rl_nd_collegues:
                this.closeDrawerIfOpen();

                this.openDriversMap();
                break;
            case R.id.rl_nd_status:
                this.closeDrawerIfOpen();

                this.toggleAvailability();
                break;
            case R.id.rl_nd_quit:
                this.closeDrawerIfOpen();

                this.showQuitDialog();
                break;
            case R.id.tv_v_m_confirm:
                this.onClickViewMessageConfirm();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception in setup ends in finish() instead of showing a half-built screen.
        try {
            super.onCreate(savedInstanceState);
            super.setCurrentActivity(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            setContentView(R.layout.message_body);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            sharedPreferences.getString("locale", "lt");

            Intent i = getIntent();

            ListView messageList = (ListView) findViewById(R.id.messageList);

            // With no "ID" extra the default 1 picks the primary queue; any other value, for
            // example 2, picks the secondary queue.
            if (i.getIntExtra("ID", 1) == 1) {
                messageList.setAdapter(new MessageListAdapter(this.getApp().primaryOrderQueue, this));
            } else {
                messageList.setAdapter(new MessageListAdapter(this.getApp().secondaryOrderQueue, this));
            }

            // getStringExtra returns null when "Type" is absent, and calling equals on it throws
            // into the catch below, which finishes the screen.
            if (i.getStringExtra("Type").equals(RabbitServiceNew.MessageType.MESSAGE.toString())) {
                Log.e("NOTIF", "message type OK");
                Log.e("Notif", i.getStringExtra("Sender") + " " + i.getIntExtra("ID", 0));
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // ID 1 resets the simple message counter and any other ID resets the emergency
                // counter, matching the queue choice above.
                if (i.getIntExtra("ID", 1) == 1) {
                    MessageNotifier.simpleCount = 0;
                } else {
                    MessageNotifier.emergencyCount = 0;
                }

                // Cancels the notification by its tag (Sender) and id. The default id here is 0,
                // unlike the default of 1 used above.
                nm.cancel(i.getStringExtra("Sender"), i.getIntExtra("ID", 0));
            }

            this.initAlertViews();

            this.setupMenuClicks();

            this.sizeDrawerPanel();
        }
        catch (Exception e) {
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer; back closes the drawer first, then the message overlay,
        // and otherwise falls through to the default.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (!drawerLayout.isDrawerOpen(drawerContentView)) {
                    this.drawerLayout.openDrawer(this.drawerContentView);
                }
                else {
                    this.drawerLayout.closeDrawer(this.drawerContentView);
                }

                return true;
            case KeyEvent.KEYCODE_BACK:
                if (this.closeDrawerIfOpen()) {
                    return true;
                }
                else if (this.messageLayout != null && this.messageLayout.getVisibility() == View.VISIBLE) {
                    this.onClickViewMessageConfirm();
                    return true;
                }

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears the foreground screen record while paused; onResume sets it again.
        getApp().mainActivityClass = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        this.getApp().mainActivityClass = this.getClass();

        // Refreshes the badge, since messages may have arrived while the screen was paused.
        this.updateUnreadBadge();
    }
}
