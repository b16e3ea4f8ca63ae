/*
 * Shows one ApiMessage in full: its title, its body with web links made tappable, and a "new"
 * badge while it is unread. On first creation the message comes from the launching intent's
 * "message" extra. After recreation it comes from the saved bundle, which onSaveInstanceState
 * fills under the same key. The screen also carries the navigation drawer: drawer rows, the close
 * button and the overlay confirm view all go through onClick, and the back and menu keys work the
 * drawer in onKeyDown. onResume and onPause set and clear the application's mainActivityClass and
 * refresh the unread count.
 */
package com.gardezo.taxiplex.drivers.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MainActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.ScreenMetrics;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.objects.ApiMessage;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

public class MessageDetailsActivity extends MainActivity implements View.OnClickListener {

    private Button closeButton;
    private TextView newBadgeView;
    private HackyDrawerLayout drawerLayout;
    private View drawerContent;
    private TextView titleView, bodyView;

    /**
     * Stays null until loadMessageFromIntent or restoreState sets it; showMessage draws nothing
     * while it is null.
     */
    private ApiMessage message = null;

    /**
     * A null bundle means a fresh start, so the message already loaded from the intent is kept as
     * is.
     */
    private void restoreState(Bundle extras) {
        if (extras == null)
            return;

        message = extras.getParcelable("message");
    }

    /**
     * Returns false when there is no intent, no extras or no "message" key. It also returns false
     * when the title or body is null or empty, for example a message with body "" is rejected.
     */
    private boolean loadMessageFromIntent() {
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("message"))
            return false;

        // The field is assigned before it is checked, so a rejected message is still stored;
        // onCreate finishes in that case.
        message = getIntent().getExtras().getParcelable("message");
        if (message == null || message.getTitle() == null || message.getTitle().length() <= 0 || message.getBody() == null || message.getBody().length() <= 0)
            return false;

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved value is what restoreState reads back after a rotation or process recreation,
        // because the intent is not checked again then.
        outState.putParcelable("message", message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    @Override
    public void onClick(View v) {
        // Every drawer row closes the drawer before navigating, so the drawer is not left open
        // behind the next screen; the close button and the confirm view do not touch it.
        switch (v.getId()) {
            case R.id.b_a_md_close:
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

    /**
     * The lookups are null-checked so the method does nothing if the layout has no badge. It runs
     * in bindDrawerItems and again in onResume, so counts changed on other screens appear when the
     * user returns.
     */
    private void updateUnreadBadge() {
        RelativeLayout unreadView = findViewById(R.id.rl_nd_messages_unread_count);
        TextView unreadTextView = findViewById(R.id.tv_nd_messages_unread_count);
        if (unreadView == null || unreadTextView == null)
            return;

        int unreadMessages = MyApplication.getInstance().getUnreadMessageCount();
        if (unreadMessages > 0) {
            StringBuilder sb = new StringBuilder();
            // The count is capped for display: 12 shows "9+", 5 shows "5", and 0 hides the badge.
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
     * Returns whether it actually closed the drawer, so onKeyDown can use up the back press only
     * in that case.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen((drawerContent))) {
            drawerLayout.closeDrawer(drawerContent);
            return true;
        }
        return false;
    }

    /**
     * Sets drawerLayout and drawerContent, which closeDrawerIfOpen and onKeyDown use. It must
     * therefore run before any click or key event reaches them.
     */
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
            // The drawer takes 30% of the screen width but never less than 240 dp. For example, a
            // 1280 px wide screen wants 384 px, and if 240 dp is 480 px on that device, 480 is
            // used.
            int wantedWidth = (int) (screenWidth * 0.3);
            int minWidthPx = ScreenMetrics.getInstance(this).dpToPx(240);

            // The cast expects FrameLayout params. Any exception here is swallowed and the drawer
            // keeps its layout width.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            params.width = wantedWidth > minWidthPx ? wantedWidth : minWidthPx;
            findViewById(R.id.ll_nd).setLayoutParams(params);
        } catch (Exception e) {
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.activity_message_details);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String language = prefs.getString("locale", "lt");

        // The intent is checked only on a fresh start. Without a valid message the user sees an
        // unknown-error toast and the screen closes before any view is bound.
        if (savedInstanceState == null) {
            if (!loadMessageFromIntent()) {
                Utils.showToast(this, getString(R.string.error_unknown));
                finish();
                return;
            }
        }


        // Views must be bound before showMessage writes into them. restoreState must run before
        // showMessage so a recreated screen shows the saved message.
        bindViews();
        bindDrawerItems();
        sizeDrawer();
        restoreState(savedInstanceState);
        showMessage();
    }

    private void bindViews() {
        messageLayout = findViewById(R.id.rl_v_m);
        messageScroll = findViewById(R.id.sv_v_m);

        messageTitle = findViewById(R.id.tv_v_m_title);
        messageBody = findViewById(R.id.tv_v_m_message);
        messageBody.setAutoLinkMask(-1);
        try {
            // Any failure to install the link movement method is ignored, and the text is still
            // shown without tappable links.
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception e) {
        }
        // The confirm view is routed to onClick, which calls onClickViewMessageConfirm.
        messageFooter = findViewById(R.id.tv_v_m_confirm);
        messageFooter.setOnClickListener(this);

        newBadgeView = findViewById(R.id.tv_a_md_new);
        titleView = findViewById(R.id.tv_a_md_title);
        bodyView = findViewById(R.id.tv_a_md_body);
        bodyView.setAutoLinkMask(-1);
        try {
            bodyView.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception e) {
        }

        closeButton = findViewById(R.id.b_a_md_close);
        closeButton.setOnClickListener(this);
    }

    private void showMessage() {
        if (message != null) {
            // The "new" badge is visible only while the message is unread.
            newBadgeView.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
            titleView.setText(message.getTitle());

            SpannableString spannableString = new SpannableString(message.getBody());
            // Only web URLs become link spans. The spanned text plus the movement method set in
            // bindViews make them tappable.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            bodyView.setText(spannableString);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer, then confirms a visible overlay message. Only when
        // neither applies does it fall through to the default handling, which finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawerIfOpen())
                return true;

            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu toggles the drawer and always consumes the key.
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
        // Cleared here and set again in onResume, so the application holds this class only while
        // the screen is in the foreground.
        getApp().mainActivityClass = null;
        if (dialog != null) {
            try {
                // The dialog is dismissed and dropped only if it is showing. A failure while
                // dismissing is printed in debug builds and sent to Crashlytics when Flags.TRUE is
                // set, and the pause continues.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (final Exception e) {
                if (Flags.DEBUG)
                    e.printStackTrace();
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 30");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getApp().mainActivityClass = getClass();
        // Refreshes the badge in case messages were read elsewhere while this screen was paused.
        updateUnreadBadge();
        handleCrash("MessageDetailsActivity");
    }

}
