/*
 * Lists the app's rates in a landscape screen; tapping one stores it as the selected rate, sends
 * it to the current order through ApiClient when an order key exists, and closes the screen.
 * onCreate builds the list, then the message overlay, then the drawer listeners and width. Every
 * registered click lands in onClick. onKeyDown reads drawerLayout and menuView, which
 * setupMenuListeners assigns during onCreate. While resumed, the app's mainActivityClass holds
 * this class, and onPause clears it.
 */
package com.gardezo.taxiplex.drivers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.ApiClient;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

public class RatesActivity extends MainActivity implements View.OnClickListener {

	private HackyDrawerLayout drawerLayout;
	private View menuView;

	@SuppressWarnings("deprecation")
  @Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		super.setCurrentActivity(this);

		if (android.os.Build.VERSION.SDK_INT >= 9)
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		setContentView(R.layout.rates);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.getString("locale", "lt");
		ListView ratesList = (ListView)this.findViewById(R.id.ratesList);
		// Labels follow the iteration order of getRates(), e.g. a rate named Day priced 0.5 shows
		// as "Day: 0.5".
		String[] items = new String[getApp().getRates().size()];
		int i=0;
		for (Rate r: getApp().getRates()) {
			items[i++] = new String(r.getName()+": "+r.getPrice());
		}
		
		ratesList.setAdapter(new ArrayAdapter<String>(this, R.layout.rate_item, items));

		ratesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// The list position maps back to a rate by walking the same collection again, so
				// this assumes the rates keep the order and contents they had when the labels were
				// built.
				Rate rate = (Rate)getApp().getRates().toArray()[pos];
				// The rate is pushed to the server only for a non-null, non-empty order key; it is
				// stored locally and the screen is closed either way.
				if (getApp().getCurrentOrderKey() != null && getApp().getCurrentOrderKey().length() > 0) {
					ApiClient.getInstance().updateOrderRate(rate, getApp().getCurrentOrderKey());
				}

				getApp().setSelectedRate(rate);
				finish();
			}
		});

		initMessageView();
		setupMenuListeners();
		resizeDrawerWidth();
	}

	private void updateUnreadBadge() {
		RelativeLayout messageEntry = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
		TextView messageCount = (TextView) findViewById(R.id.tv_nd_messages_unread_count);
		// Both views are null-checked, so a layout without the badge does nothing here.
		if (messageEntry != null && messageCount != null) {
			int unreadMessages = MyApplication.getInstance().getUnreadMessageCount();
			boolean hasUnreadMessages = (unreadMessages > 0);
			messageEntry.setVisibility(hasUnreadMessages ? View.VISIBLE : View.GONE);
			if (hasUnreadMessages) {
				StringBuilder b = new StringBuilder();
				// Counts above nine are capped, so 12 shows as "9+" while 3 shows as "3"; with
				// zero unread the entry is hidden and the text is left as it was.
				if (unreadMessages > 9)
					b.append("9+");
				else
					b.append(unreadMessages);
				messageCount.setText(b.toString());
			}
		}
	}

	/**
	 * Returns true only when it actually closed the drawer, which lets the back key be consumed
	 * instead of passed on.
	 */
	private boolean closeDrawerIfOpen() {
		if (drawerLayout.isDrawerOpen(menuView)) {
			drawerLayout.closeDrawer(menuView);
			return true;
		}
		return false;
	}

	private void setupMenuListeners() {
		drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_nd);
		menuView = findViewById(R.id.sv_nd);
		RelativeLayout item = (RelativeLayout) findViewById(R.id.rl_nd_message);
		item.setOnClickListener(this);
		item = (RelativeLayout) findViewById(R.id.rl_nd_messages);
		item.setOnClickListener(this);
		View itemBottomDivider = findViewById(R.id.v_nd_messages);
		// Unlike the other entries, the messages entry and its divider are forced visible, and the
		// badge is refreshed right after.
		item.setVisibility(View.VISIBLE);
		itemBottomDivider.setVisibility(View.VISIBLE);
		updateUnreadBadge();
		item = (RelativeLayout) findViewById(R.id.rl_nd_settings);
		item.setOnClickListener(this);
		item = (RelativeLayout) findViewById(R.id.rl_nd_information);
		item.setOnClickListener(this);
		item.setVisibility(View.VISIBLE);
		findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);
		item = (RelativeLayout) findViewById(R.id.rl_nd_collegues);
		item.setOnClickListener(this);
		item = (RelativeLayout) findViewById(R.id.rl_nd_status);
		item.setOnClickListener(this);
		item = (RelativeLayout) findViewById(R.id.rl_nd_quit);
		item.setOnClickListener(this);
	}

	// Drawer takes 30% of the screen width, but never less than 240 dp
	private void resizeDrawerWidth() {
		try {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int drawerWidth = (int) (0.30 * (double) displayMetrics.widthPixels);
			int minDrawerWidth = ScreenMetrics.getInstance(this).dpToPx(240);
			FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
			// On a 1280 px wide screen at density 2, 30% gives 384 px, below the 480 px minimum,
			// so 480 is used; on 1920 px, 576 px wins.
			drawerParams.width = (drawerWidth > minDrawerWidth) ? drawerWidth : minDrawerWidth;
			findViewById(R.id.ll_nd).setLayoutParams(drawerParams);
		} catch (Exception ignored) {
		}
	}

	private void initMessageView() {
		messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
		messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
		messageTitle = (TextView) findViewById(R.id.tv_v_m_title);
		messageBody = (TextView) findViewById(R.id.tv_v_m_message);
		// A mask of -1 sets every bit, so every auto-link kind is detected.
		messageBody.setAutoLinkMask(-1);
		try {
			messageBody.setMovementMethod(new TextLinkMovementMethod());
		} catch (Exception ignored) {
		}
		messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
		messageFooter.setOnClickListener(this);
	}

	@Override
	public void onClick(View sender) {
		// Every drawer entry closes the drawer before acting; the message confirm button does not
		// touch the drawer.
		switch (sender.getId()) {
		case R.id.tv_v_m_confirm:
			onClickViewMessageConfirm();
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
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open drawer, then dismisses a visible message as if confirmed;
			// otherwise it falls through to the superclass.
			if (closeDrawerIfOpen())
				return true;
			else if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
				onClickViewMessageConfirm();
				return true;
			}

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the drawer and is always consumed.
			if (!drawerLayout.isDrawerOpen(menuView)) {
				drawerLayout.openDrawer(menuView);
			} else {
				drawerLayout.closeDrawer(menuView);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		getApp().mainActivityClass = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume and cleared on pause, so it is non-null only while this screen is in
		// the foreground.
		getApp().mainActivityClass = getClass();
		// The badge is refreshed here too, so a count that changed while the screen was paused
		// shows on return.
		updateUnreadBadge();
		handleCrash("RatesActivity");
	}

}
