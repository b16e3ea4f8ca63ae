/*
 * Base screen for the driver app. It keeps the screen on in landscape and, while resumed, listens
 * for order refresh, timeout, cancel, reservation, connection and emergency-message broadcasts,
 * for forbidden-app broadcasts and for a local logout broadcast. It unregisters all of them in
 * onPause. App messages queue in the application's pending list and show one at a time in an
 * overlay, and confirming one shows the next. Availability changes and logouts post to the server
 * on background threads, and the results come back through statusHandler and reloginHandler on the
 * main thread. Many methods dereference currentActivity, so setCurrentActivity must run before
 * them.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.activities.InformationActivity;
import com.gardezo.taxiplex.drivers.activities.MessagesActivity;
import com.gardezo.taxiplex.drivers.activities.SettingsActivity;
import com.gardezo.taxiplex.drivers.adapters.OrderListAdapter;
import com.gardezo.taxiplex.drivers.containers.ObservableLinkedHashMap;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.forbidden.ForbiddenAppActivity;
import com.gardezo.taxiplex.drivers.forbidden.ForbiddenAppService;
import com.gardezo.taxiplex.drivers.notifications.ConnectionStatusNotifier;
import com.gardezo.taxiplex.drivers.notifications.UpdateNotifier;
import com.gardezo.taxiplex.drivers.objects.Notification2;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.tasks.UpdateDriverTask;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

public class MainActivity extends Activity {
  /**
   * Tracks the contextual action mode in progress so onPause can end it; onActionModeStarted sets
   * it and onActionModeFinished clears it.
   */
  private ActionMode actionMode;
  /**
   * Screen whose class decides whether another screen is opened, for example skipping
   * DetailsActivity when it is already showing. Only setCurrentActivity assigns it, and the
   * receivers, open methods and toggleAvailability read it without a null check.
   */
  private Context currentActivity;
  /**
   * Default shared preferences, set in onCreate; onClickViewMessageConfirm fills it lazily if it
   * is still null.
   */
  protected SharedPreferences preferences;
  /**
   * Dialog dismissed and set to null by reloginHandler and by onPause, but only when it is showing
   * at that moment.
   */
  protected Dialog dialog;
  /**
   * Static, so all instances share it. updateState replaces it and the ACTION_ORDER_CANCEL branch
   * calls cancelCurrent on it, which needs updateState to have run at least once before.
   */
  protected static StateController currentState;
  /**
   * Posted to refreshHandler by the order receiver. It recomputes the order list, the reserved
   * table and the automatic opening of the details screen.
   */
  private Runnable refreshRunnable;
  private Handler refreshHandler;
  /**
   * Key of the order named by the last refresh broadcast ("key" extra). A timeout sets it to "",
   * which turns off automatic opening in refreshRunnable.
   */
  private String refreshOrderKey;

  /**
   * Application object, assigned in onResume and lazily in updateState. Methods that run before
   * onResume (logout, openPendingOrder) depend on it having been set.
   */
  private MyApplication app;
  /**
   * Progress dialog shown by logoutFromServer and dismissed in onPause.
   */
  private Dialog progressDialog;
  /**
   * Runs on the main thread after the logout post completes, and opens the login screen.
   */
  private Handler reloginHandler;
  /**
   * Both receivers are built anew in every onResume and unregistered in every onPause.
   */
  private BroadcastReceiver orderReceiver;
  private BroadcastReceiver forbiddenReceiver;
  /**
   * Receives the server result of toggleAvailability in msg.arg1, where 0 means success.
   */
  protected Handler statusHandler;

  /**
   * Rebuilt in each onResume over orderById; refreshRunnable calls notifyDataSetChanged on it.
   */
  protected OrderListAdapter orderAdapter;

  /**
   * At most one sound player at a time. showMessage creates it only when the field is null, and
   * confirm, onPause and onDestroy release it.
   */
  private MediaPlayer notificationPlayer;

  /**
   * The message overlay views. Every message method null-checks all of them and, when any is null,
   * only queues the message instead of showing it.
   */
  protected RelativeLayout messageLayout;
  protected ScrollView messageScroll;
  protected TextView messageTitle;
  protected TextView messageBody;
  protected TextView messageFooter;

  /**
   * Lowest raw contact _ID deleted by contactsHandler. At 0 the condition "_ID >= 0" covers every
   * raw contact ID.
   */
  private long contactsSyncMinId = 0;
  /**
   * Local (in-process) logout trigger. It marks PREFS_SHOULD_RELOGIN before logging out, and it is
   * only registered between onResume and onPause.
   */
  private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent i) {
      if (i != null && i.getAction() != null) {
        switch (i.getAction()) {
          case "ACTION_LOGOUT":
            if (Flags.DEBUG) {
              Log.e("MainActivity", "onReceive() ACTION_LOGOUT");
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("PREFS_SHOULD_RELOGIN", true).apply();
            logout();
            break;
        }
      }
    }
  };

  /**
   * State of the message overlay's checkbox. It is persisted as "adCheckbox" on confirm and
   * carried across recreation under "viewMessageAdCheckBox".
   */
  protected boolean adCheckboxChecked = false;
  /**
   * Keyed by string, and backs orderAdapter.
   */
  protected final ObservableLinkedHashMap<String, OrderHolder> orderById = new ObservableLinkedHashMap<>();
  /**
   * Order key from an intent started from a system alert. openPendingOrder consumes it and sets it
   * back to null at the end of onResume.
   */
  private String newOrderKey;

  /**
   * Adds FLAG_NEEDS_MENU_KEY to the window by reflection. The flag is looked up by name at run
   * time, so when the field is absent or not accessible the caught exception leaves the window
   * unchanged. Without a decor view it returns at once.
   */
  public static void addNeedsMenuKeyFlag(Window window) {
    if (window.peekDecorView() == null) {
      return;
    }
    try {
      Field menuKey = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
      window.addFlags(menuKey.getInt(null));
    } catch (NoSuchFieldException e) {
    } catch (IllegalAccessException e) {
    }
  }

  /**
   * Shows only the head of the application's pending queue. The head stays queued until
   * onClickViewMessageConfirm removes index 0, so calling this again while the overlay is visible
   * changes nothing, because showMessage shows only when the layout is GONE.
   */
  public void checkAppMessages() {
    if (Flags.DEBUG) {
      Log.e("MainActivity", "checkAppMessages()");
    }

    if (MyApplication.getInstance().getPendingItems().size() > 0) {
      Notification2 appMsg = null;
      try {
        // A head item that is not a Notification2 makes the cast throw; appMsg then stays null and
        // nothing is shown.
        appMsg = (Notification2) MyApplication.getInstance().getPendingItems().get(0);
      } catch (Exception e) {
      }

      if (appMsg != null) {
        showAppMessage(appMsg);
      }
    } else if (Flags.DEBUG)
      Log.e("MainActivity", "checkAppMessages() no app messages");
  }

  /**
   * Handles a one-shot flag set elsewhere. The flag is cleared and PREFS_SHOULD_RELOGIN set in the
   * same apply, so the next resume does not repeat this. It then stops the messaging service,
   * posts unavailability, resets the application's order state, cancels the update notification,
   * stops the refresh timer, opens login and finishes.
   */
  private void checkReLoginFromBackground() {
    boolean reLoginNeeded = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("PREFS_SHOULD_RELOGIN_FROM_BACKGROUND", false);

    if (Flags.DEBUG) {
      Log.e("MainActivity", "checkReLoginFromBackground() needed=" + reLoginNeeded);
    }

    if (reLoginNeeded) {
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("PREFS_SHOULD_RELOGIN_FROM_BACKGROUND", false).putBoolean("PREFS_SHOULD_RELOGIN", true).apply();

      Intent rabbitIntent = new Intent(this, RabbitServiceNew.class);
      RabbitServiceNew.stopRabbitService();
      stopService(rabbitIntent);
      logoutFromServer();

      MyApplication.getInstance().setCurrentOrderStatus(TripStatus.Empty);

      MyApplication.getInstance().clearActiveOrders();
      MyApplication.getInstance().cancelPendingOrders();
      MyApplication.getInstance().clearOrderLists();

      UpdateNotifier.cancelUpdateNotification(this);
      MyApplication.getInstance().stopRefreshTimer();

      // CLEAR_TOP removes the screens above an existing LoginActivity, and finish() removes this
      // one, so back does not return here.
      final Intent intent = new Intent(this, LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Treats a missing or too-short basic-auth value as a lost session: null, blank, or a trimmed
   * length of 6 or less. For example "abc123" (6 characters) triggers the reset and a 7-character
   * value does not. It logs the caller to analytics, resets the service and order state like a
   * logout without the server post, records "crashed" and opens login.
   */
  public void handleCrash(String from) {
    if (Flags.DEBUG) {
      Log.e("MainActivity", "checkIfStateOK() driverKey=" + (MyApplication.getInstance().getBasicAuth() != null ? "<hidden>" : "null"));
    }

    if (MyApplication.getInstance().getBasicAuth() == null || MyApplication.getInstance().getBasicAuth().trim().length() == 0 || MyApplication.getInstance().getBasicAuth().trim().length() <= 6) {
      if (Flags.TRUE) {
        try {
          FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Flags.TRUE);
        } catch (Exception ignore) {
        }
      }

      Bundle params = new Bundle();
      params.putString("from", from);
      FirebaseAnalytics.getInstance(this).logEvent("Crashed", params);

      if (Flags.TRUE) {
        FirebaseCrashlytics.getInstance().log("Crashed from " + from);
      }

      Intent rabbitIntent = new Intent(this, RabbitServiceNew.class);
      RabbitServiceNew.stopRabbitService();
      stopService(rabbitIntent);

      MyApplication.getInstance().setCurrentOrderStatus(TripStatus.Empty);

      MyApplication.getInstance().clearActiveOrders();
      MyApplication.getInstance().cancelPendingOrders();
      MyApplication.getInstance().clearOrderLists();

      UpdateNotifier.cancelUpdateNotification(this);
      MyApplication.getInstance().stopRefreshTimer();

      // commit() writes synchronously, so the "crashed" flag is on disk before LoginActivity
      // starts.
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("crashed", true).commit();
      final Intent intent = new Intent(this, LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Called by the order receiver when a refresh or connection broadcast arrives while
   * currentActivity is an AdActivity.
   */
  protected void logWrongState() {
    if (Flags.DEBUG) {
      Log.e("Wrong", "Wrong one");
    }
  }

  private void logDebug(String msg) {
    if (Flags.DEBUG && msg != null) {
      Log.e("MainActivity", msg);
    }
  }

  public MyApplication getApp() {
    return (MyApplication) getApplication();
  }

  /**
   * Stops the messaging service, starts the unavailability post and clears the application's order
   * state. It does not open login itself: reloginHandler does that once the server post returns.
   * Uses app and currentActivity, so both must already be set.
   */
  private void logout() {
    final Intent rabbitIntent = new Intent(this.currentActivity, RabbitServiceNew.class);
    RabbitServiceNew.stopRabbitService();
    stopService(rabbitIntent);
    logoutFromServer();

    app.setCurrentOrderStatus(TripStatus.Empty);
    app.clearActiveOrders();
    app.cancelPendingOrders();
    app.clearOrderLists();

    UpdateNotifier.cancelUpdateNotification(this.currentActivity);
  }

  /**
   * Closes the visible message. It saves the checkbox, stops the sound, hides and clears the
   * overlay, runs the head message's command, removes the head from the queue and shows the next
   * one. When the overlay views are missing, nothing is removed, and the final checkAppMessages
   * cannot show it either because showMessage then only queues when asked to.
   */
  public void onClickViewMessageConfirm() {
    if (Flags.DEBUG) {
      Log.e("MainActivity", "onClickViewMessageConfirm()");
    }

    if (preferences == null) {
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    // commit() rather than apply(), so the saved checkbox is on disk before the next message reads
    // "adCheckbox" back.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("adCheckbox", adCheckboxChecked);
    editor.commit();

    try {
      if (this.notificationPlayer != null) {
        this.notificationPlayer.release();
        this.notificationPlayer = null;
      }
    } catch (Exception ex) {
      if (Flags.DEBUG) {
        ex.printStackTrace();
      }
    }

    if (messageLayout != null && messageTitle != null && messageBody != null && messageFooter != null) {
      messageLayout.setVisibility(View.GONE);
      messageTitle.setText("");
      messageBody.setText("");

      Notification2 appMsg = null;
      try {
        appMsg = (Notification2) MyApplication.getInstance().getPendingItems().get(0);
      } catch (Exception e) {
      }
      if (appMsg != null && appMsg.getNote() != null && appMsg.getNote().length() > 0) {
        String cmd = appMsg.getNote();
        // "logout" is the only command acted on; any other non-empty note is only logged.
        if (cmd.equals("logout")) //NON-NLS
        {
          if (Flags.DEBUG) {
            Log.e("MainActivity", "onClickViewMessageConfirm() executing CMD=" + appMsg.getNote());
          }
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("PREFS_SHOULD_RELOGIN", true).apply();
          logout();
        } else if (Flags.DEBUG) {
          Log.e("MainActivity", "onClickViewMessageConfirm() unknown CMD=" + appMsg.getNote());
        }
      }

      // The head is removed whether or not it carried a command, so the next checkAppMessages
      // moves on to the following message.
      MyApplication.getInstance().removePendingItem(0);
    } else {
      if (Flags.DEBUG) {
        Log.e("MainActivity", "onClickViewMessageConfirm() unable to remove message, views not initialized");
      }
    }

    checkAppMessages();
  }

  private void finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  /**
   * Only clears a message that is visible. The message stays in the queue.
   */
  private void hideMessageLayout() {
    if (messageLayout != null && messageTitle != null && messageBody != null && messageFooter != null) {
      if (messageLayout.getVisibility() == View.VISIBLE) {
        messageLayout.setVisibility(View.GONE);
        messageTitle.setText("");
        messageBody.setText("");
      }
    }
  }

  /**
   * Can be called from any thread: the check runs on the UI thread. It does nothing while the
   * activity is paused or finishing, and exceptions from the check are dropped.
   */
  public void refreshAppMessages() {
    if (resumed && !isFinishing()) {
      runOnUiThread(new Runnable() {
        public void run() {
          try {
            checkAppMessages();
          } catch (Exception ex) {
          }
        }
      });
    }
  }

  /**
   * Releases without setting the field to null, so callers that need a new player later set the
   * field themselves, as onPause and the confirm handler do.
   */
  private void releaseNotificationPlayer() {
    if (this.notificationPlayer != null) {
      try {
        this.notificationPlayer.release();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Reads back the key written by onSaveInstanceState. Without the key, the field keeps its
   * default false.
   */
  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null && savedInstanceState.containsKey("viewMessageAdCheckBox")) { //NON-NLS
      adCheckboxChecked = savedInstanceState.getBoolean("viewMessageAdCheckBox", false); //NON-NLS
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("viewMessageAdCheckBox", adCheckboxChecked); //NON-NLS

    super.onSaveInstanceState(outState);
  }

  // Swallows the HOME key press
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only the ACTION_DOWN of HOME is consumed here; every other event, including the HOME key-up,
    // goes to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Synchronized so broadcast and UI callers do not interleave on the overlay and the player. When
   * shown, it reloads the checkbox from "adCheckbox", sets NoAdsDate to now plus 15000 ms (15
   * seconds ahead), resets "adCheckbox" to false, sets the text with clickable web links and plays
   * the sound. A null caption or message shows nothing but can still be queued.
   */
  private synchronized void showMessage(String caption, String message, boolean emergency, String cmd, boolean addToPending, Boolean ring) {
    if (Flags.DEBUG) {
      Log.e("MainActivity", "showAppMessageInternal() title=" + caption + "; message=" + message + "; isEmergency=" + emergency + "; isWithSound=" + ring);
    }

    if (Flags.DEBUG) {
      Log.e("MainActivity", "showAppMessageInternal() appMessages size=" + ((MyApplication) getApplication()).getPendingItems().size());
    }

    if (messageLayout != null && messageScroll != null && messageTitle != null && messageBody != null && messageFooter != null) {
      // A message is displayed only while the layout is hidden; if another message is already on
      // screen, the new one is only queued and shows later through checkAppMessages.
      if (!this.isFinishing() && messageLayout.getVisibility() == View.GONE) {
        adCheckboxChecked = preferences.getBoolean("adCheckbox", false);
        if (caption != null && message != null) {
            SharedPreferences.Editor editor = preferences.edit();

            // Example: at current time T milliseconds, NoAdsDate is stored as T + 15000.
            editor.putLong("NoAdsDate", System.currentTimeMillis() + 15000L);

            editor.putBoolean("adCheckbox", false);
            editor.commit();

            messageTitle.setText(caption);

            SpannableString s = new SpannableString(message);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            messageBody.setText(s);
            // Scrolls back to the top, so a long earlier message does not leave the new one
            // scrolled partway down.
            messageScroll.scrollTo(0, 0);
            messageLayout.setVisibility(View.VISIBLE);

            // A null ring counts as true, so sound plays unless the flag is explicitly false.
            if (ring == null || ring) {
              try {
                if (this.notificationPlayer == null) {
                  this.notificationPlayer = MediaPlayer.create(getApplicationContext(), R.raw.notif);
                  this.notificationPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                      if (mp != null) {
                        try {
                          if (mp.isPlaying()) {
                            mp.stop();
                          }
                          mp.reset();
                          mp.release();
                        } catch (Exception ignore) {
                        }
                      }

                      releaseNotificationPlayer();
                    }
                  });

                  this.notificationPlayer.start();
                  // Looping is set after start; a looping player never reaches completion, so an
                  // emergency sound plays until confirm, onPause or onDestroy releases it.
                  if (emergency) {
                    this.notificationPlayer.setLooping(true);
                  }
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          }
      }

      // Queued whether or not it was displayed, so the confirm handler can later remove it as
      // index 0.
      if (addToPending) {
        ((MyApplication) getApplication()).addPendingItem(new Notification2(caption, message, emergency, cmd));

        if (Flags.DEBUG) {
          Log.e("MainActivity", "showAppMessageInternal() added new app message. AppMessages size=" + ((MyApplication) getApplication()).getPendingItems().size());
        }
      }
    } else {
      if (addToPending) {
        ((MyApplication) getApplication()).addPendingItem(new Notification2(caption, message, emergency, cmd));
      }

      if (Flags.DEBUG) {
        Log.e("MainActivity", "showAppMessageInternal() unable to show message, views not initialized");
      }
    }
  }

  /**
   * Shows a non-cancelable dialog naming the dropped order and its reason, but only when
   * notifyUser is exactly 1. The timeout path defaults that extra to -1 and the cancel path
   * defaults it to 1. OK dismisses and, when the current screen is a details, reserved or
   * taken-order screen, finishes this activity.
   */
  private void showOrderDroppedDialog(String msg, String reason, int notifyUser, boolean deactivate) {
    if (notifyUser == 1) {
      final AlertDialog alert = new AlertDialog.Builder(this).create();
      alert.setTitle(msg);
      alert.setCancelable(false);
      alert.setMessage(getResources().getString(R.string.order_dropped) + "\n" + getResources().getString(R.string.reason_caption) + (reason != null ? " " + reason : ""));
      alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_caption), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          try {
            if (dialog != null) {
              if (((AlertDialog) dialog).isShowing()) {
                dialog.dismiss();
              }
            }
          } catch (Exception ex) {
            if (Flags.DEBUG) {
              ex.printStackTrace();
            }

            if (Flags.TRUE) {
              FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 21");
              FirebaseCrashlytics.getInstance().recordException(ex);
            }
          }

          if (currentActivity.getClass() == DetailsActivity.class || currentActivity.getClass() == ReservedOrderActivity.class || currentActivity.getClass() == TakenOrderInfoActivity.class) {
            finish();
          }
        }
      });
      if (Flags.DEBUG) {
        Log.e("Pre Show", "show");
      }
      try {
        // The buttons exist only once the dialog is shown, so enlarging them to 26sp with the
        // minimum sizes happens in the show listener.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
          public void onShow(DialogInterface alert2) {
            int minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
            int minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
            Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            positive.setMinHeight(minHeight);
            positive.setMinWidth(minWidth);
          }
        });
        alert.show();
      } catch (Exception ex) {
        if (Flags.DEBUG) {
          ex.printStackTrace();
        }
      }
    }
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);

    // Only intents marked as started from a system alert change newOrderKey; an empty or absent
    // key clears it. The key is read in openPendingOrder at the end of the onResume that follows.
    if (newIntent != null && newIntent.getBooleanExtra("EXTRA_STARTED_FROM_SYSTEM_ALERT", false)) {
      String newOrderKey = newIntent.getStringExtra("EXTRA_NEW_ORDER_KEY");
      if (newOrderKey != null && !newOrderKey.isEmpty()) {
        this.newOrderKey = newOrderKey;
      } else {
        this.newOrderKey = null;
      }
    }
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);
    actionMode = mode;
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    super.onActionModeFinished(mode);
    actionMode = null;
  }

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs before anything reads adCheckboxChecked, so a recreated activity keeps the checkbox
    // state.
    restoreState(savedInstanceState);

    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    // Hardware volume keys control the music stream, which is the stream MediaPlayer.create uses
    // for the notification sound.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    this.orderReceiver = null;

    if (currentActivity != null) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("current class", currentActivity.getClass().toString()); //NON-NLS
      editor.commit();
    }

    final Context self = this;
    // Final step of a logout. It closes any showing dialog, stops the refresh timer and opens
    // login with CLEAR_TOP; unlike checkReLoginFromBackground, it does not finish this activity.
    this.reloginHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (dialog != null) {
          try {
            if (dialog.isShowing()) {
              dialog.dismiss();
              dialog = null;
            }
          } catch (Exception ex) {
            if (Flags.DEBUG) {
              ex.printStackTrace();
            }

            if (Flags.TRUE) {
              FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 17");
              FirebaseCrashlytics.getInstance().recordException(ex);
            }
          }
        }

        getApp().stopRefreshTimer();
        final Intent intent = new Intent(self, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    };

    this.statusHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // The stored flag is flipped only when the request succeeded, so after a failure
        // "isAvailable" keeps its old value.
        if (msg.arg1 == 0) //request status OK
        {
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);
          SharedPreferences.Editor editor = preferences.edit();
          boolean isAvailable = preferences.getBoolean("isAvailable", true); //NON-NLS - tags
          ImageView img = (ImageView) findViewById(R.id.browseBackground);
          final Drawable mDrawable = (img == null) ? null : ((ImageView) findViewById(R.id.browseBackground)).getDrawable();

          try {
            // Based on the stored value before the flip. Stored true gives a yellow tint at alpha
            // 94 and status 2; stored false gives a black tint at alpha 96 and status 1. The flag
            // is then saved as the opposite value.
            int color = isAvailable ? Color.argb(94, 255, 210, 0) : Color.argb(96, 0, 0, 0);

            if (!isAvailable) {
              ConnectionStatusNotifier.setStatus(1, MainActivity.this.getApplicationContext());
              if (mDrawable != null) {
                mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
              }
            } else {
              ConnectionStatusNotifier.setStatus(2, MainActivity.this.getApplicationContext());
              if (mDrawable != null) {
                mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
              }
            }
          } catch (Exception ex) {
          }

          isAvailable = !isAvailable;

          if (Flags.DEBUG) {
            Log.e("Status commit", "" + isAvailable);
          }

          editor.putBoolean("isAvailable", isAvailable);
          editor.commit();
        } else //error
        {
          try {
            Utils.showToast(MainActivity.this, getResources().getString(R.string.status_change_failed));
          } catch (Exception ex) {
          }
        }

        // The status controls are enabled again after both success and failure; toggleAvailability
        // disabled them before sending.
        View statusButton = findViewById(R.id.statusButton);
        if (statusButton != null) {
          statusButton.setEnabled(true);
        }

        View rlStatus = findViewById(R.id.rl_nd_status);
        if (rlStatus != null) {
          rlStatus.setEnabled(true);
        }
      }
    };

    // Deletes synced raw contacts from contactsSyncMinId on; this handler is never used
    Handler contactsHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {

        // CALLER_IS_SYNCADAPTER=true makes the provider remove the raw contacts outright instead
        // of only marking them deleted.
        Uri.Builder uriBuilder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
        Uri uri = uriBuilder.build();

        uriBuilder = ContactsContract.RawContacts.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
        uri = uriBuilder.build();
        ContentResolver cr = getContentResolver();

        String condition = ContactsContract.RawContacts._ID + " >= ?";
        String[] conditionArgs = new String[1];
        conditionArgs[0] = Long.toString(contactsSyncMinId);
        cr.delete(uri, condition, conditionArgs);
      }
    };
  }

  /**
   * Releases the notification sound before the activity goes away so the player does not keep
   * playing.
   */
  @Override
  protected void onDestroy() {
    releaseNotificationPlayer();
    super.onDestroy();
  }

  /**
   * Sets the screen used for class comparisons and context calls. It also records its class name,
   * in the form "class <package>.<Name>", as the last activity in crash logs and analytics.
   */
  public void setCurrentActivity(Context currentActivity) {
    this.currentActivity = currentActivity;
    if (Flags.TRUE) {
      String activityName = currentActivity.getClass().toString();
      FirebaseCrashlytics.getInstance().log("LastActivity=" + activityName);
      FirebaseCrashlytics.getInstance().setCustomKey("LastActivity", activityName);
      FirebaseAnalytics.getInstance(this).setUserProperty("LastActivity", activityName);

      Bundle params = new Bundle();
      params.putString("LastActivity", activityName);
      FirebaseAnalytics.getInstance(this).logEvent("LastActivity", params);
    }
  }

  /**
   * Shows an already-queued message. addToPending is false because the message is already in the
   * queue, and its own ring flag decides the sound.
   */
  public synchronized void showAppMessage(Notification2 appMsg) {
    if (Flags.DEBUG) {
      Log.e("MainActivity", "showAppMessage()");
    }

    if (appMsg != null) {
      showMessage(appMsg.getCode(), appMsg.getLabel(), appMsg.isActive(), appMsg.getNote(), false, appMsg.getFlagged());
    }
  }

  /**
   * Undoes what onResume set up. It clears resumed so refreshAppMessages stops posting, pairs
   * resumeTimer with pauseTimer from onResume, dismisses the dialogs, unregisters all three
   * receivers, releases the sound and ends any action mode.
   */
  @Override
  public void onPause() {
    super.onPause();
    resumed = false;
    MyApplication.resumeTimer();

    if (progressDialog != null) {
      try {
        if (progressDialog.isShowing()) {
          progressDialog.dismiss();
          progressDialog = null;
        }
      } catch (Exception ex) {
        if (Flags.DEBUG) {
          ex.printStackTrace();
        }

        if (Flags.TRUE) {
          FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 19");
          FirebaseCrashlytics.getInstance().recordException(ex);
        }
      }
    }

    // Unregistering a receiver that is not registered throws, so each removal is caught on its own
    // and the others still run.
    if (this.forbiddenReceiver != null) {
      try {
        unregisterReceiver(this.forbiddenReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    if (this.orderReceiver != null) {
      try {
        unregisterReceiver(this.orderReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    } catch (Exception ignore) {
    }

    if (dialog != null) {
      try {
        if (dialog.isShowing()) {
          dialog.dismiss();
          dialog = null;
        }
      } catch (Exception ex) {
        if (Flags.DEBUG) {
          ex.printStackTrace();
        }

        if (Flags.TRUE) {
          FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 20");
          FirebaseCrashlytics.getInstance().recordException(ex);
        }
      }
    }

    // The field is set to null so the next showMessage creates a new player.
    if (this.notificationPlayer != null) {
      this.notificationPlayer.release();
      this.notificationPlayer = null;
    }

    // The message is only hidden here, not removed from the queue, so it appears again through
    // checkAppMessages on the next onResume.
    hideMessageLayout();
    finishActionMode();
  }

  /**
   * Order matters. app must be assigned before the adapter and receivers use it. Receivers are
   * registered before the pending-message check, the background re-login check (which may finish
   * the activity) and openPendingOrder, which consumes the key from onNewIntent.
   */
  @Override
  public void onResume() {
    super.onResume();

    resumed = true;
    this.app = (MyApplication) this.getApplication();
    MyApplication.pauseTimer();
    MyApplication.getInstance().stopSystemAlertService();

    orderAdapter = new OrderListAdapter(this, orderById, app);

    // A selectedOrder left on the application is reported once as dropped. Its status text serves
    // as the reason and its vehicle type as the notify flag, so the dialog appears only when that
    // value is 1. It is then cleared.
    if (app.selectedOrder != null) {
      showOrderDroppedDialog(app.selectedOrder.getAddressLabel(), app.selectedOrder.getStatusText(), app.selectedOrder.getVehicleType(), true);
      app.selectedOrder = null;
    }

    refreshHandler = new Handler();
    // Runs on the main thread through refreshHandler. It shows the order list or the waiting text
    // depending on whether any orders are shown, and hides the reserved table when pendingOrders
    // is empty.
    refreshRunnable = new Runnable() {

      @Override
      public void run() {
        MainActivity.this.orderAdapter.notifyDataSetChanged();
        final TextView emptyOrders = (TextView) findViewById(R.id.waitingForOrderTxt);
        final ListView ordersList = (ListView) findViewById(R.id.orderList);
        if (emptyOrders != null && ordersList != null) {
          if (app.getOrdersToShowCount() != 0) {
            emptyOrders.setVisibility(View.GONE);
            ordersList.setVisibility(View.VISIBLE);
          } else {
            ordersList.setVisibility(View.GONE);
            emptyOrders.setVisibility(View.VISIBLE);
          }
        }

        final TableLayout tableLayout = (TableLayout) findViewById(R.id.reservedTable);
        if (tableLayout != null) {
          if (app.pendingOrders.size() == 0) {
            tableLayout.setVisibility(View.GONE);
          } else {
            tableLayout.setVisibility(View.VISIBLE);
          }
        }

        // Automatically opens details only when the option is on (missing preferences count as
        // on), no trip is active, exactly one order is shown, that order's key is the refreshed
        // key, and the details screen is not already current. Example: one shown order matching
        // the key opens it; two shown orders open nothing.
        if (!MainActivity.this.refreshOrderKey.equals("")) {
          SharedPreferences p = MainActivity.this.preferences;
          if (p == null || p.getBoolean("OpenNewOrderAutomatically", true)) { //NON-NLS
            if (app.getCurrentOrderState() == TripStatus.Empty && app.getOrdersToShowCount() == 1 && app.getOrdersToShowMap().containsKey(MainActivity.this.refreshOrderKey) && MainActivity.this.currentActivity.getClass() != DetailsActivity.class) {
              final Intent detailsActivity = new Intent(getBaseContext(), DetailsActivity.class);
              detailsActivity.putExtra("ORDER_KEY", MainActivity.this.refreshOrderKey); //NON-NLS
              startActivity(detailsActivity);
            }
          }
        }
      }
    };

    // One filter covers all six actions; orderReceiver tells them apart by testing the action
    // string.
    IntentFilter iF = new IntentFilter("ACTION_REFRESH_CONTENT");
    iF.addAction("ACTION_ORDER_TIMEOUT");
    iF.addAction("ACTION_ORDER_CANCEL");
    iF.addAction("Rezervation");
    iF.addAction("Connection_status");
    iF.addAction("Show_emergency_message_intent");
    // Any broadcast matching ForbiddenAppService.broadcastAction opens ForbiddenAppActivity with
    // OldVersion set to false, whatever the broadcast carries.
    this.forbiddenReceiver = new BroadcastReceiver() { //NON-NLS
      @Override
      public void onReceive(Context context, Intent intent) {
        final Intent forbiddenApp = new Intent(getApplicationContext(), ForbiddenAppActivity.class);
        forbiddenApp.putExtra("OldVersion", false);
        MainActivity.this.startActivity(forbiddenApp);
      }
    };
    // Called on the main thread because it is registered without a handler. Each action has its
    // own if, and an intent carries one action, so one branch runs per broadcast.
    this.orderReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, Intent intent) {
        if (Flags.DEBUG) {
          Log.e("BR:", "Recevived");
        }

        if (intent.getAction().equals("ACTION_REFRESH_CONTENT")) {
          app.saveLastAction(context, "new order: refresh data intent"); //NON-NLS
          MainActivity.this.refreshOrderKey = intent.getStringExtra("key"); //NON-NLS
          // Posting instead of calling directly runs the refresh after onReceive returns.
          MainActivity.this.refreshHandler.post(MainActivity.this.refreshRunnable);
          if (MainActivity.this.currentActivity.getClass() == AdActivity.class)
            logWrongState();
        }

        if (intent.getAction().equals("Connection_status")) {
          if (MainActivity.this.currentActivity.getClass() == AdActivity.class)
            logWrongState();
        }

        // A timeout sets refreshOrderKey to "", so the refresh never opens details automatically,
        // and then refreshes the lists. With an address it shows the dropped dialog and, while
        // orders are active, sets the next-info caption to the active count, for example
        // "<caption> 3".
        if (intent.getAction().equals("ACTION_ORDER_TIMEOUT")) { //NON-NLS
          if (Flags.DEBUG) {
            Log.e("BR:", "Timeout");
          }

          MainActivity.this.refreshOrderKey = "";
          app.saveLastAction(context, "order timeout: MainActivity"); //NON-NLS
          MainActivity.this.refreshHandler.post(MainActivity.this.refreshRunnable);

          String reason = intent.getStringExtra("reason");
          String orderAddress = intent.getStringExtra("address"); //NON-NLS
          if (orderAddress != null && orderAddress.length() != 0) {
            try {
              if (app.activeOrders.size() > 0) {
                Button nextButton;

                if (app.getCurrentOrderState() == TripStatus.Waiting) {
                  // context is this activity, since the receiver is registered on it, so the cast
                  // and findViewById look up this screen's buttons.
                  nextButton = (Button) ((Activity) context).findViewById(R.id.infoButton_waiting);
                } else {
                  nextButton = (Button) ((Activity) context).findViewById(R.id.infoButton);
                }

                String nextCaption = ((Activity) context).getResources().getString(R.string.next_info_caption).toString();
                if (nextButton != null) {
                  nextButton.setText(nextCaption + " " + app.activeOrders.size());
                }
              }
            } catch (Exception ex) {
            }

            showOrderDroppedDialog(orderAddress, reason, intent.getIntExtra("notification", -1), intent.getBooleanExtra("notification_toast", false));
          }

          // With ChangeDriverStatus set and the driver currently stored as available, NoAdsDate is
          // reset to 0 and availability is toggled. toggleAvailability itself does nothing while a
          // trip is active.
          if (intent.getBooleanExtra("ChangeDriverStatus", false)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean isAvailable = preferences.getBoolean("isAvailable", true); //NON-NLS

            if (isAvailable) {
              SharedPreferences.Editor editor = preferences.edit();

              editor.putLong("NoAdsDate", 0); //NON-NLS
              editor.commit();

              toggleAvailability();
            }
          }
        }

        if (intent.getAction().equals("Show_emergency_message_intent")) {
          if (Flags.DEBUG) {
            Log.e("BR:", "ACTION_SHOW_EMERGENCY_MESSAGE");
          }
          app.saveLastAction(context, "ACTION_SHOW_EMERGENCY_MESSAGE: MainActivity"); //NON-NLS

          String caption = intent.getStringExtra("sender");
          String text = intent.getStringExtra("message");
          boolean isEmergency = intent.getBooleanExtra("isEmergency", false);
          String cmd = intent.getStringExtra("cmd");

          // Emergency messages are always queued and always ring; isEmergency makes the sound
          // loop.
          MainActivity.this.showMessage(caption, text, isEmergency, cmd, true, true);
        }

        // The reason extra decides whether a dialog appears, and the notify flag defaults to 1
        // here. The static state cancels the current order and updateState rebuilds it from the
        // new trip status. A Connection_status broadcast, which this receiver's filter includes,
        // follows.
        if (intent.getAction().equals("ACTION_ORDER_CANCEL")) {
          if (Flags.DEBUG) {
            Log.e("Cancel active", "Received");
          }

          String msg = intent.getStringExtra("reason");

          if (msg != null && msg.length() != 0) {
            showOrderDroppedDialog(intent.getStringExtra("address"), msg, intent.getIntExtra("notification", 1), intent.getBooleanExtra("notification_toast", false));
          }

          MainActivity.currentState.cancelCurrent(0);
          updateState();

          context.sendBroadcast(new Intent("Connection_status"));
        }

        // Asks whether to open the reservations screen, but only while pendingOrders is non-empty.
        // When "last" is false the dialog has yes and no; when true it has only yes. Yes starts
        // ReservedOrderActivity from currentActivity with NEW_TASK. The dialog cannot be cancelled
        // with back.
        if (intent.getAction().equals("Rezervation")) {
          if (app.pendingOrders.size() != 0) {
            AlertDialog alertDialog;
            boolean last = intent.getBooleanExtra("last", false);
            if (!last) {
              AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
              builder.setMessage(context.getResources().getString(R.string.delayed_dialog)).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  final Intent reservationsActivity = new Intent(currentActivity, ReservedOrderActivity.class);
                  reservationsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  currentActivity.startActivity(reservationsActivity);
                }
              }).setNegativeButton(context.getResources().getString(R.string.no_caption), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  try {
                    if (((AlertDialog) dialog).isShowing()) {
                      dialog.dismiss();
                    }
                  } catch (Exception ex) {
                    if (Flags.DEBUG) {
                      ex.printStackTrace();
                    }

                    if (Flags.TRUE) {
                      FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 48");
                      FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                  }
                }
              });

              try {
                alertDialog = builder.create();
                final AlertDialog alert = alertDialog;

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                  public void onShow(DialogInterface alert2) {
                    int minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
                    int minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
                    Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    positive.setMinHeight(minHeight);
                    positive.setMinWidth(minWidth);
                    Button negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    negative.setMinHeight(minHeight);
                    negative.setMinWidth(minWidth);
                  }
                });
              } catch (Exception ex) {
                // A failure while building the dialog returns before show(), so nothing is
                // displayed for this broadcast.
                return;
              }
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
              builder.setMessage(context.getResources().getString(R.string.delayed_dialog)).setCancelable(false).setPositiveButton(context.getResources().getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                  final Intent reservationsActivity = new Intent(currentActivity, ReservedOrderActivity.class);
                  reservationsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  currentActivity.startActivity(reservationsActivity);
                }
              });

              try {
                alertDialog = builder.create();
                final AlertDialog alert = alertDialog;
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                  public void onShow(DialogInterface alert2) {
                    int minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
                    int minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
                    Button positive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    positive.setMinHeight(minHeight);
                    positive.setMinWidth(minWidth);
                  }
                });
              } catch (Exception ex) {
                return;
              }
            }

            try {
              alertDialog.show();
            } catch (Exception ex) {
            }
          }
        }
      }
    };
    // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions; logout uses the
    // in-process LocalBroadcastManager instead.
    ContextCompat.registerReceiver(this, this.orderReceiver, iF, ContextCompat.RECEIVER_NOT_EXPORTED);
    ContextCompat.registerReceiver(this, this.forbiddenReceiver, new IntentFilter(ForbiddenAppService.broadcastAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter("ACTION_LOGOUT"));

    checkAppMessages();
    checkReLoginFromBackground();
    openPendingOrder();
  }

  @Override
  public void onUserInteraction() {
    super.onUserInteraction();

    // The uptime restarts only once getUptime exceeds 100, not on every touch.
    if (MyApplication.getUptime() > 100) {
      getApp().restartUptime();
    }
    if (Flags.DEBUG) {
      Log.d("User interaction", "User interaction to " + this.toString());
    }
  }

  /**
   * Yes runs logout, whose server post then triggers reloginHandler to open login; no just closes.
   * Any failure while building or showing the dialog is dropped and nothing appears.
   */
  public void showQuitDialog() {
    try {
      final AlertDialog alert = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.quit).setMessage(R.string.really_quit).setPositiveButton(R.string.yes_caption, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          logout();
        }
      }).setNegativeButton(R.string.no_caption, null).create();
      alert.setOnShowListener(new DialogInterface.OnShowListener() {
        public void onShow(DialogInterface alert) {
          int minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
          int minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
          Button positive = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE);
          positive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
          positive.setMinHeight(minHeight);
          positive.setMinWidth(minWidth);
          Button negative = ((AlertDialog) alert).getButton(AlertDialog.BUTTON_NEGATIVE);
          negative.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
          negative.setMinHeight(minHeight);
          negative.setMinWidth(minWidth);
        }
      });
      alert.show();
    } catch (Exception ex) {
    }
  }

  /**
   * Each open method compares the class of currentActivity with the target so the same screen is
   * not stacked twice.
   */
  public void openMessageActivity() {
    if (currentActivity.getClass() != MessageActivity.class) {
      final Intent open = new Intent(getBaseContext(), MessageActivity.class);
      startActivity(open);
    }
  }

  public void openMessagesActivity() {
    if (currentActivity.getClass() != MessagesActivity.class) {
      final Intent open = new Intent(getBaseContext(), MessagesActivity.class);
      startActivity(open);
    }
  }

  public void openInformationActivity() {
    if (currentActivity.getClass() != InformationActivity.class) {
      final Intent open = new Intent(getBaseContext(), InformationActivity.class);
      startActivity(open);
    }
  }

  public void openSettingsActivity() {
    if (currentActivity.getClass() != SettingsActivity.class) {
      final Intent open = new Intent(getBaseContext(), SettingsActivity.class);
      startActivity(open);
    }
  }

  /**
   * Opens the drivers' map every time; unlike the other open methods it does not check the current
   * screen first.
   */
  public void openDriversMap() {
    if (Flags.TRUE) {
      FirebaseCrashlytics.getInstance().log("Opened drivers map");
    }
    FirebaseAnalytics.getInstance(this).logEvent("Opened_drivers_map", null);

    final Intent open = new Intent(getBaseContext(), MapViewActivity.class);
    startActivity(open);
  }

  /**
   * Opens navigation for an order. The target is the destination when this is the current order
   * and the trip is neither Empty nor Pickup, and the pickup address otherwise. A point is built
   * only when both stored values are non-zero, with getPrice as latitude and getDistance as
   * longitude; otherwise only the URI-encoded address label is used.
   */
  public void startMapActivity(OrderHolder order) {
    logDebug("startMapActivity()");
    if (order == null) {
      return;
    }

    GeoPoint point;
    int navigationApp;
    String label;
    try {
      if (Flags.TRUE) {
        FirebaseCrashlytics.getInstance().log("Map launched");
      }
      FirebaseAnalytics.getInstance(this).logEvent("Map_launched", null);

      String currentOrderKey = getApp().getCurrentOrderKey();
      String orderKey = order.getOrderId();
      // Navigate to the destination only for the active order once the passenger is picked up
      if (orderKey != null && orderKey.equals(currentOrderKey) && getApp().getCurrentOrderState() != TripStatus.Empty && getApp().getCurrentOrderState() != TripStatus.Pickup) {
        point = order.getDestinationAddress().getDistance() != 0.0 && order.getDestinationAddress().getPrice() != 0.0 ? new GeoPoint(order.getDestinationAddress().getPrice(), order.getDestinationAddress().getDistance()) : null;
        label = Uri.encode(order.getDestinationAddress().getAddress());
        logDebug("startMapActivity() its destination");
      } else {
        point = order.getFromAddress().getDistance() != 0.0 && order.getFromAddress().getPrice() != 0.0 ? new GeoPoint(order.getFromAddress().getPrice(), order.getFromAddress().getDistance()) : null;
        label = Uri.encode(order.getFromAddress().getAddress());
        logDebug("startMapActivity() its pickup");
      }
      // Index into navigationAppsPackages, defaulting to 0. A package that is not installed, or an
      // index past the array (caught as an exception), falls back to 0.
      navigationApp = PreferenceManager.getDefaultSharedPreferences(this).getInt("selected_navigation_app_tag", 0);
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }

    // Fall back to the default navigation app when the selected one is not installed
    boolean installed;
    try {
      installed = Utils.isPackageInstalled(this, Arrays.asList(getResources().getStringArray(R.array.navigationAppsPackages)).get(navigationApp));
    } catch (Exception ex) {
      installed = false;
    }
    if (!installed) {
      navigationApp = 0;
    }

    try {
      String uri;
      String logMsg;
      if (point != null) {
        // The separator is forced to '.' so locales that use a comma cannot break the URI.
        // Example: latitude 41.0082 formats as "41.0082000" with the seven fixed decimals.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat("0.0000000", symbols);
        if (navigationApp == 1) {
          uri = String.format(Locale.ENGLISH, "waze://?ll=%s,%s&navigate=yes", format.format(point.getLatitude()), format.format(point.getLongitude()));
        } else if (navigationApp == 2) {
          uri = String.format(Locale.ENGLISH, "geo://?ll=%s,%s(%s)", format.format(point.getLatitude()), format.format(point.getLongitude()), label);
        } else {
          uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s,%s (%s)", format.format(point.getLatitude()), format.format(point.getLongitude()), label);
        }
        logMsg = "startMapActivity() for maps 1 lat=" + format.format(point.getLatitude()) + "; long=" + format.format(point.getLongitude()) + "; text=" + label;
      } else {
        // Without a point, index 1 builds a search query and appends the stored district name when
        // the label does not already contain it. Every other index builds a maps address query
        // from the label alone.
        if (navigationApp != 1) {
          uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%s", label);
        } else {
          String districtName = PreferenceManager.getDefaultSharedPreferences(this).getString("district_name", null);
          if (label != null && districtName != null && districtName.length() > 0 && !label.contains(districtName)) {
            label = label + ", " + districtName;
          }
          uri = String.format(Locale.ENGLISH, "waze://?q=%s&navigate=yes", label);
        }
        logMsg = "startMapActivity() for maps 1 text=" + label;
      }
      logDebug(logMsg);
      logDebug("startMapActivity() uri=" + (uri != null ? uri : "null"));

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      // Pins the intent to a component: index 2 with a point goes to a fixed package, and any
      // index other than 1 goes to the maps package. Index 1 stays implicit so the system resolves
      // its scheme.
      if (point != null && navigationApp == 2) {
        intent.setClassName("com.mapswithme.maps.pro", "com.mapswithme.maps.DownloadResourcesActivity");
      } else if (navigationApp != 1) {
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
      }

      try {
        startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        if (Flags.DEBUG) {
          ex.printStackTrace();
        }
        try {
          String fallbackUri;
          String fallbackLogMsg;
          if (point != null) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            DecimalFormat format = new DecimalFormat("0.0000000", symbols);
            fallbackUri = String.format(Locale.ENGLISH, "geo:0,0?q=%s,%s(%s)", format.format(point.getLatitude()), format.format(point.getLongitude()), label);
            fallbackLogMsg = "startMapActivity() for maps 2 lat=" + format.format(point.getLatitude()) + "; long=" + format.format(point.getLongitude()) + "; text=" + label;
          } else {
            fallbackUri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", label);
            fallbackLogMsg = "startMapActivity() for maps 2 text=" + label;
          }
          logDebug(fallbackLogMsg);
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
        } catch (ActivityNotFoundException ex2) {
          Utils.showToast(this, "Please install a maps application");
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Picks the controller for the current trip status: Empty, Pickup, Waiting or Destination, for
   * example Waiting gives WaitingOrderState. Any other status returns early and leaves
   * currentState as it was.
   */
  public void updateState() {
    if (app == null) {
      app = (MyApplication) getApplication();
    }

    StateController state;
    switch (app.getCurrentOrderState()) {
      case Empty:
        state = new RideTablesView(this, app);
        break;
      case Pickup:
        state = new PickupState(this, app);
        break;
      case Waiting:
        state = new WaitingOrderState(this, app);
        break;
      case Destination:
        state = new CompletedState(this, app);
        break;
      default:
        return;
    }
    currentState = state;
  }

  /**
   * Opens details for the key from onNewIntent under the same rules as refreshRunnable. When
   * preferences is null, the OR skips all conditions and opens regardless. The key is cleared at
   * the end whether or not anything opened, so it acts once.
   */
  private void openPendingOrder() {
    if (this.newOrderKey != null && !this.newOrderKey.isEmpty()) {
      boolean openDetails = false;

      if (this.preferences == null || (this.preferences.getBoolean("OpenNewOrderAutomatically", true) //NON-NLS
          && app.getCurrentOrderState() == TripStatus.Empty && app.getOrdersToShowCount() == 1 && app.getOrdersToShowMap().containsKey(this.newOrderKey))) {
        openDetails = true;
      }

      if (openDetails && this.currentActivity.getClass() != DetailsActivity.class) {
        final Intent detailsActivity = new Intent(getBaseContext(), DetailsActivity.class);
        detailsActivity.putExtra("ORDER_KEY", this.newOrderKey); //NON-NLS
        startActivity(detailsActivity);
      }
    }
    this.newOrderKey = null;
  }

  /**
   * Asks the server to flip availability, and only with no active trip. Example: stored true sends
   * isAvailable false. The status controls are disabled until statusHandler re-enables them, so a
   * second tap cannot send a second request meanwhile.
   */
  protected void toggleAvailability() {
    if (app.getCurrentOrderState() != TripStatus.Empty) {
      return;
    }

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.currentActivity);
    boolean isAvailable = preferences.getBoolean("isAvailable", true); //NON-NLS

    if (Flags.TRUE) {
      FirebaseCrashlytics.getInstance().log("Changed status isAvailable=" + isAvailable);
      FirebaseCrashlytics.getInstance().setCustomKey("Changed status", "isAvailable=" + isAvailable); //NON-NLS
    }
    FirebaseAnalytics.getInstance(this).setUserProperty("isAvailable", String.valueOf(isAvailable)); //NON-NLS

    Bundle params = new Bundle();
    params.putString("isAvailable", String.valueOf(isAvailable)); //NON-NLS
    FirebaseAnalytics.getInstance(this).logEvent("Changed_status", params);

    final UpdateDriverTask task = new UpdateDriverTask();
    task.setIsAvailable(!isAvailable);
    final String json = task.getJson();
    View statusButton = findViewById(R.id.statusButton);
    if (statusButton != null) {
      statusButton.setEnabled(false);
    }
    View rlStatus = findViewById(R.id.rl_nd_status);

    if (rlStatus != null) {
      rlStatus.setEnabled(false);
    }
    // The network call runs off the main thread; its result code goes back to the main thread in
    // arg1 through statusHandler.
    new Thread() {
      public void run() {
        ApiClient2 client = new ApiClient2(MainActivity.this.app);
        Message message = new Message();
        message.arg1 = client.postDriverUpdate(json);

        MainActivity.this.statusHandler.sendMessage(message);
      }
    }.start();
  }

  /**
   * Shows a progress dialog unless the activity is finishing, posts isAvailable false on a
   * background thread, and then signals reloginHandler. The post's return value is ignored, so
   * login opens after both success and failure.
   */
  private void logoutFromServer() {
    try {
      if (!this.isFinishing()) {
        this.progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.progress_message), true);
      }
    } catch (Exception ex) {
    }

    UpdateDriverTask updateDriverTask = new UpdateDriverTask();
    updateDriverTask.setIsAvailable(Boolean.FALSE);
    final String json = updateDriverTask.getJson();

    new Thread() {
      public void run() {
        ApiClient2 client = new ApiClient2(MainActivity.this.app);
        client.postDriverUpdate(json);

        MainActivity.this.reloginHandler.sendEmptyMessage(0);
      }
    }.start();
  }

  /**
   * Set in onResume and cleared in onPause; refreshAppMessages reads it to skip posting while the
   * activity is not in the foreground.
   */
  private boolean resumed = false;
}
