/*
 * Runs the driver's compose-message screen, with the side navigation drawer used by the other
 * driver screens. sendMessage reads the text field: certain exact texts act as service commands
 * that clear or export stored logs or switch logging modes and end in a toast; any other text is
 * sent either as an Intent broadcast carrying an emergency flag or, when the dispatch type is
 * checked, by a background thread posting to the server, whose response code comes back through
 * the Handler built in onCreate. progressDialog5 is shared by the send path, the export task, that
 * Handler and onPause, and each dismisses it and nulls it. onCreate must run initAlertViews and
 * setupMenuClicks before onClick or onKeyDown use the drawer and message views.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.records.database.LogStore;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class MessageActivity extends MainActivity implements View.OnClickListener {
    private HackyDrawerLayout drawerLayout;
    private View drawerContentView;
    private Context context;
    /**
     * The one spinner dialog on screen at a time; it is set by sendMessage and
     * ExportLogsTask.onPreExecute and set back to null only after a dismiss that succeeds.
     */
    private Dialog progressDialog5;

    /**
     * Built in onCreate with the no-argument constructor, so it is bound to the main thread's
     * looper and the send thread can hand its result back to the UI through it.
     */
    private Handler handler;

    /**
     * Shows the app-wide unread count on the drawer's messages item, capped as text: 3 shows "3",
     * 12 shows "9+", and 0 hides the badge. Nothing happens when the layout lacks either view.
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
     * Returns true only when it actually closed the drawer, which lets the back key consume that
     * press instead of leaving the screen.
     */
    private boolean closeDrawerIfOpen() {
        if (this.drawerLayout.isDrawerOpen(this.drawerContentView)) {
            this.drawerLayout.closeDrawer(this.drawerContentView);
            return true;
        }

        return false;
    }

    /**
     * Caches the drawer and its content view for closeDrawerIfOpen and onKeyDown, and routes every
     * drawer item to onClick. It must run after setContentView, and each id must exist in the
     * layout, since setOnClickListener on a null view throws.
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
     * Makes the drawer panel 30% of the screen width but no narrower than 240 dp. Example: on a
     * 1280 px screen 30% is 384 px; if 240 dp converts to 480 px, the panel gets 480 px. Any
     * failure leaves the layout width as it was.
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

            // The cast requires ll_nd to sit inside a FrameLayout; a ClassCastException lands in
            // the empty catch below.
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams)findViewById(R.id.ll_nd).getLayoutParams();

            frameParams.width = panelWidth <= minWidth ? minWidth : panelWidth;

            findViewById(R.id.ll_nd).setLayoutParams(frameParams);
        }
        catch (Exception e) { }
    }

    /**
     * Binds the message overlay views held in fields of MainActivity, which
     * onClickViewMessageConfirm and the back key check in onKeyDown rely on. Tapping the footer
     * reaches onClick's tv_v_m_confirm case.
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

    /**
     * Returns false for a null file or list and on any write error. FileOutputStream without
     * append truncates an existing file, and each line is written in the platform default charset
     * followed by "\n". An empty list leaves an empty file and returns true. The stream is closed
     * in finally, so it is closed on failure as well.
     */
    private boolean writeLinesToFile(File dstFile, ArrayList<String> lines) {
        boolean success = (dstFile != null && lines != null);

        if (success) {
            FileOutputStream output = null;

            try {
                output = new FileOutputStream(dstFile);

                for (String line : lines) {
                    output.write((line + "\n").getBytes());
                }
            }
            catch (Exception e) {
                success = false;
            }
            finally {
                if (output != null) {
                    try {
                        output.close();
                    }
                    catch (Exception e) { }
                }
            }
        }

        return success;
    }

    /**
     * Exports each stored order log to its own text file off the main thread, then clears the
     * store only if every step succeeded. As an inner class it shows and dismisses the outer
     * progressDialog5.
     */
    private class ExportLogsTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        /**
         * Starts true; the first failure turns it false, which stops the remaining exports, keeps
         * the logs and picks the failure toast.
         */
        private boolean succeeded = true;

        public ExportLogsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            LogStore logStore = new LogStore(this.context);

            ArrayList<String> logSignatures = logStore.getOrderIds(this.context);

            // With no signatures the loop is skipped, succeeded stays true and the logs are
            // cleared.
            if (logSignatures.size() > 0) {
                File dstDir = null;

                try {
                    // From KitKat on, the app-specific Documents directory is used; older versions
                    // use the root of external storage. If getExternalFilesDir returns null,
                    // getAbsolutePath throws and the catch marks the export as failed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dstDir = this.context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    }
                    else {
                        dstDir = Environment.getExternalStorageDirectory();
                    }

                    dstDir = new File(dstDir.getAbsolutePath() + "/Cabora export");

                    // The result of mkdirs is ignored; a directory that could not be created shows
                    // up as a failed write.
                    dstDir.mkdirs();
                }
                catch (Exception e) {
                    this.succeeded = false;
                }

                for (final String signature : logSignatures) {
                    // Skips null signatures and the literal text "null".
                    if (signature == null || signature.equals("null")) {
                        continue;
                    }

                    try {
                        // Once one file has failed, the next pass breaks out, so no further files
                        // are written.
                        if (this.succeeded) {
                            ArrayList<String> lines = logStore.getLogLines(this.context, signature);

                            if (lines.size() > 0) {
                                // Example: signature 57 gives log_57_<current millis>.txt, so
                                // repeated exports never overwrite each other.
                                File dstFile = new File(dstDir, "log_" + signature + "_" + System.currentTimeMillis() + ".txt");

                                this.succeeded = writeLinesToFile(dstFile, lines);
                            }
                        }
                        else {
                            break;
                        }
                    }
                    catch (Exception e) {
                        this.succeeded = false;
                    }
                }
            }

            // A failed export keeps the data, so it can be exported again.
            if (this.succeeded) {
                logStore.clearLogs(this.context);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                if (!MessageActivity.this.isFinishing()) {
                    MessageActivity.this.progressDialog5 = ProgressDialog.show(
                            MessageActivity.this.context,
                            "",
                            MessageActivity.this.getResources().getString(R.string.progress_message),
                            true
                    );
                }
            }
            catch (Exception e) { }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                if (!MessageActivity.this.isFinishing()) {
                    Utils.showToast(this.context, this.succeeded ? "Išrašai eksportuoti" : "Nepavyko išeksportuoti išrašų");

                    if (progressDialog5 != null) {
                        try {
                            if (progressDialog5.isShowing()) {
                                progressDialog5.dismiss();

                                progressDialog5 = null;
                            }
                        }
                        catch (Exception e) {
                            if (Flags.DEBUG) {
                                e.printStackTrace();
                            }

                            if (Flags.TRUE) {
                                // The number in each breadcrumb tells which of the three dismiss
                                // sites failed.
                                FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 24");
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }
            catch (Exception e) { }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale before any resources are loaded, so strings
        // come out in the chosen language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));

    }

    /**
     * Closes the screen without sending anything.
     */
    public void cancelClick(View v) {
        this.finish();
    }

    /**
     * Each drawer item closes the drawer first and then opens its target through an inherited
     * method; the overlay footer hands off to the inherited confirm handler.
     */
    @Override
    public void onClick(View view) {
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
                onClickViewMessageConfirm();
                break;
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);

        // Locks the screen to landscape, following the sensor between the two landscape sides.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The context field is read by the Handler and by both dialog-showing paths.
        this.context = this;

        setContentView(R.layout.message_layout);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        sharedPreferences.getString("locale", "lt");

        RadioButton emergencyType = (RadioButton)this.findViewById(R.id.messageTypeEmergency);
        // The emergency choice is hidden, yet sendMessage still sends IsEmergency true whenever
        // the simple type is not checked.
        emergencyType.setVisibility(View.GONE);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismisses the spinner shown before the send thread started; if onPause already
                // cleared it, this step is skipped.
                if (progressDialog5 != null) {
                    try {
                        if (progressDialog5.isShowing()) {
                            progressDialog5.dismiss();

                            progressDialog5 = null;
                        }
                    }
                    catch (Exception e) {
                        if (Flags.DEBUG) {
                            e.printStackTrace();
                        }

                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 22");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }

                try {
                    // Response code 0 counts as sent: a success toast is shown and the screen
                    // closes. Any other code shows a failure toast and keeps the text so the user
                    // can retry.
                    if (msg.arg1 == 0){
                        Utils.showToast(context, getResources().getString(R.string.message_sent_caption));

                        finish();
                    }
                    else {
                        Utils.showToast(context, getResources().getString(R.string.message_failed_caption));
                    }
                } catch (Exception e) {

                }

                super.handleMessage(msg);
            }
        };

        // Overlay views first, then drawer wiring, then sizing, all after setContentView so that
        // findViewById can find the views.
        this.initAlertViews();

        this.setupMenuClicks();

        this.sizeDrawerPanel();
    }

    /**
     * The menu key toggles the drawer. Back closes an open drawer first, then an open message
     * overlay; otherwise the default handling applies and leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

        // Clears the app's record of the foreground screen while paused; onResume sets it again.
        getApp().mainActivityClass = null;

        // The dialog is dismissed so it does not outlive the visible screen. A send result
        // arriving later finds null and only shows its toast.
        if (this.progressDialog5 != null) {
            try {
                if (this.progressDialog5.isShowing()) {
                    this.progressDialog5.dismiss();

                    this.progressDialog5 = null;
                }
            }
            catch (Exception e) {
                if (Flags.DEBUG) {
                    e.printStackTrace();
                }

                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 23");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.getApp().mainActivityClass = this.getClass();

        this.updateUnreadBadge();
        
        handleCrash("MessageActivity");
    }

    /**
     * Service commands are matched on trimmed text, exactly and case-sensitively; for example "
     * exportLogs " starts an export rather than sending a message.
     */
    public void sendMessage(View v)
    {
        EditText messageText = (EditText)this.findViewById(R.id.messageText);
        RadioButton simpleType = (RadioButton)this.findViewById(R.id.messageTypeSimple);
        RadioButton dispatchType = (RadioButton)this.findViewById(R.id.messageTypeEtaksi);
        String toastText = "";

        final String cmd = messageText.getText().toString().trim();

        // service commands typed into the message field
        if (cmd.equals("clearLogs")) {
            LogStore store = new LogStore(this);

            store.clearLogs(this);

            toastText = "Išrašai ištrinti";
        }
        else if (cmd.equals("exportLogs")) {
            LogStore store = new LogStore(this);

            // The export runs only when there are order logs. It returns early because the task
            // shows its own result toast.
            if (store.getOrderLogsCount(this) > 0) {
                new ExportLogsTask(this).execute();
            }
            else {
                Utils.showToast(this, "Nėra jokių išrašų");
            }

            return;
        }
        else if (cmd.equals("isGPok")) {
            // Reports the app's own Play Services availability check as true or false.
            toastText = "GP ok = " + MyApplication.getInstance().isPlayServicesAvailable();
        }
        else if (cmd.equals("enableDebugGP")) {
            toastText = "Įjungtas debug GP režimas";

            MyApplication.setVerboseLogging(true);
        }
        else if (cmd.equals("disableDebugGP")) {
            toastText = "Išjungtas debug GP režimas";

            MyApplication.setVerboseLogging(false);
        }
        else if (cmd.equals("enableDebugNoGP")) {
            toastText = "Įjungtas debug NoGP režimas";

            MyApplication.setTraceLogging(true);
        }
        else if (cmd.equals("disableDebugNoGP")) {
            toastText = "Išjungtas debug NoGP režimas";

            MyApplication.setTraceLogging(false);
        }
        else {
            // Without the dispatch type, the raw untrimmed text is checked for emptiness and
            // broadcast.
            if (!dispatchType.isChecked()) {
                Intent intent = new Intent("ACTION_SEND_MESSAGE");

                if (!messageText.getText().toString().equals("")) {
                    intent.putExtra("Message", messageText.getText().toString());

                    // IsEmergency is false only when the simple type is checked.
                    if (simpleType.isChecked()) {
                        intent.putExtra("IsEmergency", false);
                    } else {
                        intent.putExtra("IsEmergency", true);
                    }

                    this.sendBroadcast(intent);

                    // The screen closes right after the broadcast, without waiting for any
                    // delivery result.
                    this.finish();

                    return;
                } else {
                    try {
                        Utils.showToast(this, this.getResources().getString(R.string.empty_message_error));
                    }
                    catch (Exception e) { }

                    return;
                }
            } else {
                if (!messageText.getText().toString().equals("")) {
                    try {
                        if (!isFinishing()) {
                            // The spinner is shown before the thread starts, so the Handler has
                            // something to dismiss.
                            progressDialog5 = ProgressDialog.show(context, "", getResources().getString(R.string.progress_message), true);
                        }
                    } catch (Exception e) {

                    }

                    // The post runs on a worker thread, and its response code reaches the Handler
                    // in arg1.
                    new Thread() {
                        public void run() {
                            ApiClient2 client = new ApiClient2(getApp());

                            int responseCode = client.postMessageToEtaksi(messageText.getText().toString(), getBaseContext());

                            Message msg = new Message();

                            msg.arg1 = responseCode;

                            handler.sendMessage(msg);
                        }
                    }.start();

                    return;
                } else {
                    try {
                        Utils.showToast(this, this.getResources().getString(R.string.empty_message_error));
                    }
                    catch (Exception e) { }

                    return;
                }
            }
        }

        // Shared toast for the command branches that do not return early.
        Utils.showToast(this, toastText);
    }
}
