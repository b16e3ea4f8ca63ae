/*
 * Sends a partial driver-profile update to the server in the background. Callers set only the
 * fields to change through the chained setters and then execute the task. getJson writes each
 * non-null field as a JSON property and leaves the rest out. onPostExecute treats a result of 0 as
 * success, and then, if an FCM token was set, records fcm_token_sent in the default preferences.
 * Whatever the outcome, an attached TickListener gets onTick afterwards.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.gardezo.taxiplex.drivers.ApiClient2;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;

import java.lang.ref.WeakReference;

public class UpdateDriverTask extends AsyncTask <Void, Void, Integer> {

    /**
     * Stays null with the no-argument constructor, which is why onPostExecute checks it before
     * calling get().
     */
    private WeakReference<TickListener> listenerRef;

    /**
     * Each field starts null, meaning "leave out of the JSON". The Boolean fields are boxed, so
     * null (not sent) is kept apart from false (sent as false).
     */
    private String fcmToken = null;
    private String callId = null;
    private String carColor = null;
    private String carDate = null;
    private String carMark = null;
    private String carModel = null;
    private String carRegId = null;
    private String passengers = null;
    private Boolean isAvailable = null;
    private String driverName = null;
    private String driverSurname = null;
    private String phoneNumber = null;
    private String phoneNumberPrivate = null;
    private Boolean cc = null;
    private Boolean receivePeakPush = null;
    private Boolean receivePeakSms = null;


    /**
     * No listener, so no onTick is fired when the task finishes.
     */
    public UpdateDriverTask() {
        super();
        logDebug("UpdateDriverTask()");
        listenerRef = null;
    }

    /**
     * The listener is held weakly, so it gets onTick only if it is still reachable after the
     * request.
     */
    public UpdateDriverTask(TickListener listener) {
        super();
        logDebug("UpdateDriverTask()");
        listenerRef = new WeakReference<>(listener);
    }

    private void logDebug(String s) {
        if (Flags.DEBUG) {
            if (s != null) {
                Log.e("UpdateDriverTask", s);
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        logDebug("UpdateDriverTask() doInBackground()");

        // Returns 1 without a request when basic auth is null or empty, or when anything throws.
        // Otherwise it returns the result of postDriverUpdate.
        try {
            if (MyApplication.getInstance().getBasicAuth() != null &&
                    MyApplication.getInstance().getBasicAuth().length() > 0) {
                logDebug("UpdateDriverTask() doInBackground() driverKey OK");
                // getJson returns null when no field is set, and postDriverUpdate then receives
                // that null.
                return new ApiClient2(MyApplication.getInstance()).postDriverUpdate(getJson());
            } else {
                logDebug("UpdateDriverTask() doInBackground() driverKey not ok");
            }
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }

        // Failed to get update driver
        return 1;
    }


    /**
     * Gson's addProperty writes the Strings as JSON strings and the Booleans as JSON booleans, so
     * Passengers goes out quoted, for example "4". Only setting isAvailable to true gives
     * {"IsAvailable":true}.
     */
    public String getJson() {
        String json = null;

        JsonObject jsonObject = new JsonObject();

        if (fcmToken != null) {
            jsonObject.addProperty("fcmToken", fcmToken);
        }

        if (callId != null) {
            jsonObject.addProperty("CallID", callId);
        }

        if (carColor != null) {
            jsonObject.addProperty("CarColor", carColor);
        }

        if (carDate != null) {
            jsonObject.addProperty("CarDate", carDate);
        }

        if (carMark != null) {
            jsonObject.addProperty("CarMark", carMark);
        }

        if (carModel != null) {
            jsonObject.addProperty("CarModel", carModel);
        }

        if (carRegId != null) {
            jsonObject.addProperty("CarRegId", carRegId);
        }

        if (passengers != null) {
            jsonObject.addProperty("Passengers", passengers);
        }

        if (isAvailable != null) {
            jsonObject.addProperty("IsAvailable", isAvailable);
        }

        if (driverName != null) {
            jsonObject.addProperty("Name", driverName);
        }

        if (driverSurname != null) {
            jsonObject.addProperty("Surname", driverSurname);
        }

        if (phoneNumber != null) {
            jsonObject.addProperty("PhoneNumber", phoneNumber);
        }

        if (phoneNumberPrivate != null) {
            jsonObject.addProperty("PhoneNumberPrivate", phoneNumberPrivate);
        }

        if (cc != null) {
            jsonObject.addProperty("CC", cc);
        }

        if (receivePeakPush != null) {
            jsonObject.addProperty("ReceivePeakPush", receivePeakPush);
        }

        if (receivePeakSms != null) {
            jsonObject.addProperty("ReceivePeakSms", receivePeakSms);
        }

        // With no field set this yields null rather than "{}".
        if (!jsonObject.keySet().isEmpty()) {
            json = jsonObject.toString();
        }

        logDebug("getJson() json=" + json);

        return json;
    }

    @Override
    protected void onPostExecute(Integer result) {
        logDebug("UpdateDriverTask() onPostExecute() result=" + result);

        // Only a result of exactly 0 counts as success. The background step's fallback of 1 and
        // any other code go to the else branch.
        if (result != null && result == 0) {
            logDebug("UpdateDriverTask() onPostExecute() response ok");

            if (fcmToken != null) {
                logDebug("UpdateDriverTask() onPostExecute() storing fcm token sent");
                // commit() writes the preference synchronously on the UI thread, and its boolean
                // result is not checked.
                PreferenceManager
                        .getDefaultSharedPreferences(MyApplication.getInstance())
                        .edit()
                        .putBoolean("fcm_token_sent", true)
                        .commit();
            }
        } else {
            logDebug("UpdateDriverTask() onPostExecute() response not ok");
        }

        // Reached on success and failure alike, so the listener is ticked even when the update
        // failed.
        if (listenerRef != null) {
            TickListener listener = listenerRef.get();
            if (listener != null) {
                listener.onTick();
            }
        }
    }


    /**
     * Each setter logs the value and returns this so calls can chain. The fields are read by
     * getJson during doInBackground, so setters must run before execute. Passing null removes the
     * key from the JSON.
     */
    public UpdateDriverTask setCC(Boolean cc) {
        logDebug("setCC() cc=" + cc);
        this.cc = cc;
        return this;
    }

    public UpdateDriverTask setCallId(String callId) {
        logDebug("setCallId() callId=" + callId);
        this.callId = callId;
        return this;
    }

    public UpdateDriverTask setCarColor(String carColor) {
        logDebug("setCarColor() carColor=" + carColor);
        this.carColor = carColor;
        return this;
    }

    public UpdateDriverTask setCarDate(String carDate) {
        logDebug("setCarDate() carDate=" + carDate);
        this.carDate = carDate;
        return this;
    }

    public UpdateDriverTask setCarMark(String carMark) {
        logDebug("setCarMark() carMark=" + carMark);
        this.carMark = carMark;
        return this;
    }

    public UpdateDriverTask setCarModel(String carModel) {
        logDebug("setCarModel() carModel=" + carModel);
        this.carModel = carModel;
        return this;
    }

    public UpdateDriverTask setCarRegId(String carRegId) {
        logDebug("setCarRegId() carRegId=" + carRegId);
        this.carRegId = carRegId;
        return this;
    }

    public UpdateDriverTask setDriverName(String driverName) {
        logDebug("setDriverName() driverName=" + driverName);
        this.driverName = driverName;
        return this;
    }

    public UpdateDriverTask setDriverSurname(String driverSurname) {
        logDebug("setDriverSurname() driverSurname=" + driverSurname);
        this.driverSurname = driverSurname;
        return this;
    }

    /**
     * false is sent as an explicit "IsAvailable": false, while null leaves the key out so the
     * server receives no value for it.
     */
    public UpdateDriverTask setIsAvailable(Boolean isAvailable) {
        logDebug("setIsAvailable() isAvailable=" + isAvailable);
        this.isAvailable = isAvailable;
        return this;
    }

    /**
     * Stored and sent as a string, not a number.
     */
    public UpdateDriverTask setPassengers(String passengers) {
        logDebug("setPassengers() passengers=" + passengers);
        this.passengers = passengers;
        return this;
    }

    public UpdateDriverTask setPhoneNumber(String phoneNumber) {
        logDebug("setPhoneNumber() phoneNumber=" + phoneNumber);
        this.phoneNumber = phoneNumber;
        return this;
    }

    /**
     * Sent under its own key, PhoneNumberPrivate, separate from PhoneNumber, and either can be set
     * without the other.
     */
    public UpdateDriverTask setPhoneNumberPrivate(String phoneNumberPrivate) {
        logDebug("setPhoneNumberPrivate() phoneNumberPrivate=" + phoneNumberPrivate);
        this.phoneNumberPrivate = phoneNumberPrivate;
        return this;
    }

}
