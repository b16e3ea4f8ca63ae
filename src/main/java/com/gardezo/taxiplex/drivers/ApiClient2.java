/*
 * Client for the driver backend's HTTP API. Every request goes through one Apache HTTP client with
 * 21-second timeouts and through executeRequest, which adds JSON accept headers and, when an
 * application object was given, the authorization header. Public network methods build GET, POST
 * or PUT requests against getBaseUrl and parse JSON replies with org.json or Gson. They catch
 * their own exceptions and report failure through return codes or through empty or null results.
 * Order methods build OrderHolder objects from response fields plus per-order values cached in
 * OrderInfoPrefs and RateStore, then file them in the application's order maps. Status changes go
 * through postOrderStatusUpdate, which reads the reply in processStatusUpdate and, after a network
 * failure, polls checkActiveOrders until the server confirms or rejects the change.
 */
package com.gardezo.taxiplex.drivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.gardezo.taxiplex.drivers.containers.AddressFormatter;
import com.gardezo.taxiplex.drivers.containers.Coordinates;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.containers.RegistrationForm;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.objects.Notification2;
import com.gardezo.taxiplex.drivers.objects.ObjectPeakData;
import com.gardezo.taxiplex.drivers.objects.ResponsePeakData;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;
import com.gardezo.taxiplex.drivers.tasks.OrderSelectionListener;
import com.gardezo.taxiplex.drivers.util.OrderInfoPrefs;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient2 {
    /**
     * Created once per instance and shared by every request. Methods that only need the status
     * call EntityUtils.consume, which releases the connection so the client can reuse it.
     */
    private CloseableHttpClient httpClient;
    /**
     * Overwritten by getActiveOrders, getOpenOrders, postMessageToEtaksi and checkActiveOrders.
     * The open-orders post-execute step and the polling loop in postOrderStatusUpdate read
     * whatever value was stored last, not necessarily the one their own call supplied.
     */
    private Context context;
    /**
     * Null when the no-argument constructor is used. No authorization header is then sent, and
     * methods that dereference it, such as order handling, rate parsing and status updates, need
     * the one-argument constructor.
     */
    private MyApplication application;
    public ApiClient2() {
        // The same 21 000 ms applies to connecting and to waiting for data on the socket, so a
        // stalled server can hold the calling thread for about 21 seconds in each phase.
        int timeout = 21000;
        RequestConfig config = RequestConfig.custom().
                setSocketTimeout(timeout)
                .setConnectTimeout(timeout)
                .build();
        httpClient = HttpClientBuilder.create().
                setDefaultRequestConfig(config).
                build();
    }
    public ApiClient2(MyApplication application) {
        // Runs the timeout setup of the no-argument constructor first, then stores the
        // application, whose presence switches on the authorization header in executeRequest.
        this();
        this.application = application;
    }
    /**
     * Single exit point for all requests, so header rules live in one place. The call blocks the
     * current thread until the response headers arrive or a timeout fires. Callers must read or
     * consume the entity themselves.
     */
    private HttpResponse executeRequest(HttpRequestBase request) throws ClientProtocolException, IOException {
        logDebug("requestCore()");
        if(application != null) {
            logDebug("requestCore() request URL=" + request.getURI().toString());
            logDebug("requestCore() Using header: authorization=***");
            // The credential is fetched from the application on every call, so a changed login
            // applies from the next request on.
            request.setHeader("authorization", application.getBasicAuth());
        }
        logDebug("requestCore() Using header: accept=" + "application/json");
        logDebug("requestCore() Using header: accept-encoding=" + "deflate");
        request.setHeader("accept", "application/json");
        // Only deflate is offered as a content encoding, and every reply is asked for as JSON.
        request.setHeader("accept-encoding", "deflate");

        return httpClient.execute(request);
    }
    /**
     * Expects a JSON array of objects with Url and Duration. Each Url is appended to the list in
     * array order, and each Duration is stored under "ads" plus its index, e.g. the second entry's
     * duration under ads1. A missing Duration stores 0 through optInt, while a missing Url throws
     * JSONException. Any status other than 200 returns an empty list and leaves the preferences
     * untouched.
     */
    private LinkedList<String> parseAdLinks(HttpResponse response, SharedPreferences.Editor edit) throws JSONException, IOException, Exception {
        logDebug("processAdLinksRequest()");
        LinkedList<String> addressList = new LinkedList<String>();

        int status = response.getStatusLine().getStatusCode();
        logDebug("processAdLinksRequest() response status=" + status);
        if(status == 200) {
            String body = readBody(response);
            logDebug("processAdLinksRequest() response=" + body);
            JSONArray jsonArray = new JSONArray(body);
            for(int j = 0; j != jsonArray.length(); j++) {
                JSONObject obj =  jsonArray.getJSONObject(j);
                addressList.add(obj.getString("Url"));
                edit.putInt("ads" + j, obj.optInt("Duration"));
            }
            // commit writes synchronously, so the durations are persisted before the list is
            // returned. Keys from an earlier, longer list are not removed.
            edit.commit();
        }
        return addressList;
    }
    /**
     * Reads a JSON array of driver positions for a 200 reply and returns an empty list for any
     * other status.
     */
    private LinkedList<Coordinates> parseDrivers(HttpResponse response) throws JSONException, IOException, Exception {
        logDebug("processDriversRequest()");
        LinkedList<Coordinates> coordinatesList = new LinkedList<Coordinates>();

        int status = response.getStatusLine().getStatusCode();
        logDebug("processDriversRequest() response status=" + status);
        if(status == 200) {
            String body = readBody(response);
            logDebug("processDriversRequest() response=" + body);
            JSONArray jsonArray = new JSONArray(body);
            for(int j = 0; j != jsonArray.length(); j++) {
                JSONObject obj =  jsonArray.getJSONObject(j);
                // Latitude and Longitude are passed on as strings; optString turns missing keys
                // into empty strings.
                Coordinates coordinates = new Coordinates(obj.optString("Latitude"), obj.optString("Longitude"));
                // Entries rejected by Coordinates.isValid are dropped, so the list can be shorter
                // than the array.
                if(coordinates.isValid()) {
                    coordinatesList.add(coordinates);
                }
            }
        }
        return coordinatesList;
    }
    /**
     * Returns null for any status other than 200. Otherwise it returns a form in which every text
     * field defaults to an empty string when its key is absent and CC defaults to false. A body
     * that is not a JSON object throws to the caller's catch.
     */
    private RegistrationForm parseRegistration(HttpResponse response) throws JSONException, IOException, Exception {
        RegistrationForm registrationForm = null;

        int status = response.getStatusLine().getStatusCode();
        if(status == 200) {
            registrationForm = new RegistrationForm();
            String body = readBody(response);
            Log.e("Registration response", body);
            JSONObject obj =  new JSONObject(body);

            registrationForm.setRegistrationId(obj.optString("RegistrationID",""));
            registrationForm.setName(obj.optString("Name",""));
            registrationForm.setSurname(obj.optString("Surname",""));
            registrationForm.setPersonalId(obj.optString("PersonalID",""));
            registrationForm.setHomeAddress(obj.optString("HomeAddress",""));
            registrationForm.setPhone(obj.optString("Phone",""));
            registrationForm.setEmail(obj.optString("Email",""));
            registrationForm.setDocumentNo(obj.optString("DocumentNo",""));
            registrationForm.setDocument1No(obj.optString("Document1No",""));
            registrationForm.setCarRegId(obj.optString("CarRegID",""));
            registrationForm.setCarDate(obj.optString("CarDate",""));
            registrationForm.setCarMark(obj.optString("CarMark",""));
            registrationForm.setCarModel(obj.optString("CarModel",""));
            registrationForm.setCarColorId(obj.optString("CarColorID",""));
            registrationForm.setPassengers(obj.optString("Passengers",""));
            registrationForm.setCompanyId(obj.optString("CompanyID",""));
            registrationForm.setCc(obj.optBoolean("CC"));
            registrationForm.setDistrictName(obj.optString("DistrictName",""));
            registrationForm.setReferal(obj.optString("Referral",""));
            registrationForm.setNotes(obj.optString("Notes",""));
        }
        return registrationForm;
    }
    /**
     * Returns null when the response carries no entity, otherwise the body decoded as UTF-8.
     * Callers that call length, replace or a JSON constructor on the result throw
     * NullPointerException for a missing entity, and their catch blocks turn this into their usual
     * failure value.
     */
    private String readBody(HttpResponse response) throws IOException {
        ResponseHandler<String> handler = new ResponseHandler<String>() {

            public String handleResponse(final HttpResponse response) throws java.io.IOException {
                HttpEntity entity = response.getEntity();
                return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            }
        };
        String body = handler.handleResponse(response);
        return body;
    }
    /**
     * Flags.LEVEL 0 and 1 pick other hosts. Any other value uses the default endpoint, or the
     * address in the system property "drivers.api.url" when it is set.
     */
    public static String getBaseUrl() {
        switch(Flags.LEVEL) {
            case 0:
                return "http://192.168.2.111/eTAKSI-Drivers-API/";
            case 1:
                return "http://192.168.2.253/Drivers-API/";
            default:
                return System.getProperty("drivers.api.url", "https://api.driver-service.example/Drivers/");
        }
    }
    /**
     * Always returns a list. It is empty when the request fails, the status is not 200 or parsing
     * throws, because the initial empty list is only replaced after parseAdLinks completes.
     */
    public LinkedList<String> getAdLinks(SharedPreferences.Editor edit) {
        logDebug("getAdLinks()");
        LinkedList<String> addressList = new LinkedList<String>();

        // CREATE REQUEST TO SEND TO AD LINKS SERVLET
        HttpGet request = new HttpGet(getBaseUrl() + "Advertisements/");
        try {
            HttpResponse response = executeRequest(request);
            logDebug("getAdLinks() response status=" + response.getStatusLine().getStatusCode());
            addressList = parseAdLinks(response, edit);
            logDebug("getAdLinks() addressList=" + (addressList != null ? addressList.toString() : "null"));
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("getAdLinks() ClientProtocolException");
        }
        catch (IOException e) {
            logException(e);
            logDebug("getAdLinks() IOException");
        }
        catch (Exception e) {
            logException(e);
            logDebug("getAdLinks() Exception");
        }
        return addressList;
    }
    /**
     * Returns the valid driver coordinates, or an empty list on any failure or non-200 status.
     */
    public LinkedList<Coordinates> getDrivers() {
        logDebug("getDrivers()");
        HttpGet request = new HttpGet(getBaseUrl() + "GetDrivers/");
        LinkedList<Coordinates> coordinatesList = new LinkedList<Coordinates>();
        try {
            HttpResponse response = executeRequest(request);
            coordinatesList = parseDrivers(response);
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("getBalance() ClientProtocolException");
        }
        catch (IOException e) {
            logException(e);
            logDebug("getBalance() IOException");
        }
        catch (Exception e) {
            logException(e);
            logDebug("getBalance() Exception");
        }
        return coordinatesList;
    }
    /**
     * The body is a whole number, possibly wrapped in double quotes, e.g. "125" becomes 125 and is
     * returned as 125.0. Integer.parseInt rejects decimals, so a body like 12.5 ends in the
     * general catch. The status code is not checked, so an error body is treated as a parse
     * failure. Failures return negative sentinels naming the cause: -0.1 for a protocol error,
     * -0.2 for other I/O errors, -0.3 for anything else, including a missing or non-numeric body.
     */
    public double getBalance() {
        logDebug("getBalance()");
        HttpGet request = new HttpGet(getBaseUrl() + "GetBalance/");
        try {
            HttpResponse response = executeRequest(request);
            logDebug("getBalance() response status=" + response.getStatusLine().getStatusCode());
            String body = readBody(response);
            logDebug("getBalance() response=" + body);
            body = body.replace("\"", "");
            return Integer.parseInt(body);
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("getBalance() ClientProtocolException");
            return -0.1;
        }
        catch (IOException e) {
            logException(e);
            logDebug("getBalance() IOException");
            return -0.2;
        }
        catch (Exception e) {
            logException(e);
            logDebug("getBalance() Exception");
            return -0.3;
        }
    }
    public RegistrationForm getRegistration(String registrationId) {
        // The id is appended to the query without URL encoding. Null is returned for a network
        // failure, a parse failure and a non-200 status alike.
        HttpGet request = new HttpGet(getBaseUrl() + "GetRegistration/?RegistrationID=" + registrationId);
        try {
            HttpResponse response = executeRequest(request);
            return parseRegistration(response);
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /** @noinspection Duplicates*/
    public int register(String parameters) {
        // The parameters travel in the query string of an empty POST, so the caller must pass them
        // already encoded as key=value pairs joined by &. Text that is not a valid URI makes the
        // HttpPost constructor throw IllegalArgumentException before the try block, out to the
        // caller. The result is 0 for status 200. Any other status reaches throwForStatus, which
        // always throws, so it lands in a catch block and returns 1.
        HttpPost request = new HttpPost(getBaseUrl() + "Register?" + parameters);
        if(Flags.DEBUG) Log.e("Regsitration", parameters);

        try {
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();
            // The entity is consumed before the status is examined, so the connection is released
            // on every path.
            EntityUtils.consume(response.getEntity());
            if(status == 200) {
              Log.e("Reg Response", status + " " + response);
                return 0;
            } else {
                throwForStatus(status);
            }
            return status;
        }
        catch(ClientProtocolException e) {
            e.printStackTrace();
            return 1;
        }
        catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
    /** @noinspection Duplicates*/
    public int uploadFile(String registrationId, String docType, ByteArrayEntity baos) {
        // Sends the bytes as the body of a PUT whose query names the registration and document
        // type. The content-type is fixed to image/jpeg whatever the bytes are. Like register, it
        // returns 0 for status 200 and 1 for every other status or failure.
        HttpPut request = new HttpPut(getBaseUrl() + "UploadFile?RegistrationID=" + registrationId + "&DocType=" + docType);
        Log.e("Upload", getBaseUrl() + "UploadFile?RegistrationID=" + registrationId + "&DocType=" + docType);
        request.setEntity(baos);
        request.setHeader("content-type", "image/jpeg");

        try {
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
            if(status == 200) {
                Log.e("Upload Response", status + " " + response);
                return 0;
            } else {
                throwForStatus(status);
            }
            return status;
        }
        catch(ClientProtocolException e) {
            e.printStackTrace();
            return 1;
        }
        catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
    /**
     * Fetches the orders already assigned to this driver and rebuilds an OrderHolder for each,
     * merging response fields with cached per-order values. Entries whose status is Waiting are
     * built but neither reported nor stored. Arriving and DelayedArriving call the listener with
     * the time left until pickup. Statuses other than Delayed go into activeOrders, while Delayed
     * ones go into pendingOrders and the reserved-order database. Any exception ends the whole
     * loop, so later entries in the array are skipped.
     */
    public void getActiveOrders(Context context, OrderSelectionListener listener) {
        logDebug("getActiveOrders()");
        this.context = context;
        HttpGet request = new HttpGet(getBaseUrl() + "GetActiveOrders/");
        try {
            HttpResponse response = executeRequest(request);
            logDebug("getActiveOrders() response status=" + response.getStatusLine().getStatusCode());
            // The status is logged but not checked. An error body that is not a JSON array makes
            // the JSONArray constructor throw into the general catch.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            logDebug("getActiveOrders() response=" + body);
            JSONArray jsonArray = new JSONArray(body);
            for(int j = 0; j != jsonArray.length(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                OrderHolder order = new OrderHolder(context, application);
                    order.setOrderId(obj.optString("OrderIDString"));
                    // getString and getLong are called only after has, so absent keys leave the
                    // zone and status time unchanged. A present but non-numeric StatusLogID still
                    // throws and stops the loop.
                    if(obj.has("PushTag")) {
                        order.setZone(obj.getString("PushTag"));
                    }
                    if(obj.has("StatusLogID")) {
                        order.setStatusTime(obj.getLong("StatusLogID"));
                    }
                    // Rate parsing runs before the cached values are applied. It can also make
                    // this order's rate the selected one.
                    parseOrderRates(obj, order.getOrderId(), order);
                    order.setVoiceUrl(obj.optString("VoiceURL"));
                    // Cached notes and tariff name are applied only when non-empty; otherwise the
                    // order keeps what it already holds.
                    String notes = OrderInfoPrefs.getInstance().getOrderViewMsg(order.getOrderId());
                    String tariffName = OrderInfoPrefs.getInstance().getOrderListMsg(order.getOrderId());
                    if(notes != null && notes.length() > 0) {
                        order.setNotes(notes);
                    }
                    if(tariffName != null && tariffName.length() > 0) {
                        order.setTariffName(tariffName);
                    }
                    Double price =  OrderInfoPrefs.getInstance().getOrderFare(order.getOrderId());
                    Integer rating = OrderInfoPrefs.getInstance().getOrderEstimatedTravelTimeSec(order.getOrderId());
                    Double distanceHint = OrderInfoPrefs.getInstance().getOrderEstimatedKm(order.getOrderId());
                    Double priceHint = OrderInfoPrefs.getInstance().getOrderDistanceByServer(order.getOrderId());
                    Integer estimate = OrderInfoPrefs.getInstance().getOrderDurationByServer(order.getOrderId());
                    Integer accepted = OrderInfoPrefs.getInstance().getOrderHideData(order.getOrderId());
                    // Cached price, rating and distance hint are applied only when present and not
                    // negative. Price hint, estimate and the hide-data value are passed on even
                    // when null.
                    if(price != null && price > -1) {
                        order.setPrice(price);
                    }
                    if(rating != null && rating > -1) {
                        order.setRating(rating);
                    }
                    if(distanceHint != null && distanceHint > -1) {
                        order.setDistanceHint(distanceHint);
                    }
                    order.setPriceHint(priceHint);
                    order.updateEstimate(estimate);
                    order.setAutoAccepted(accepted);
                // parseAddress throws NullPointerException when FromAddress or ToAddress is
                // missing, which ends the loop in the outer catch.
                order.setFromAddress(parseAddress(obj.optJSONObject("FromAddress")));
                order.setDestinationAddress(parseAddress(obj.optJSONObject("ToAddress")));
                    order.setPassengers(obj.optInt("Passengers"));
                    order.setPhone(obj.optString("Phone"));
                    order.setComment(obj.optString("Comment"));
                    order.setContext(context);

                    // Waiting entries skip everything below, so they are never added to any map.
                    if(!obj.optString("Status").equalsIgnoreCase("Waiting")){
                        String orderStatus = obj.optString("Status");
                        // An empty status marks the order Empty. It still reaches the activeOrders
                        // branch below, because an empty string is not Delayed.
                        if(orderStatus.equalsIgnoreCase(""))           order.setSessionRef(TripStatus.Empty);
                        if(orderStatus.equalsIgnoreCase("Arriving") || orderStatus.equalsIgnoreCase("DelayedArriving")) {
                            order.setSessionRef(TripStatus.Pickup);
                            long currentTime = System.currentTimeMillis();
                            long orderTime = parseServerDate(obj.getString("StatusTimeStamp"));
                            Long elapsed = currentTime - orderTime;
                            // MinutesToArrive is read as text and parsed. A missing key or a
                            // non-integer value throws and stops processing of the remaining
                            // entries.
                            long etaMins = Long.parseLong(obj.getString("MinutesToArrive"));
                            Long arrivingTime = (60l * etaMins * 1000l) - elapsed;
                            // Example: MinutesToArrive 5 and a status stamp 90 000 ms old give 300
                            // 000 - 90 000 = 210 000 ms. A stamp 290 000 ms old gives 10 000,
                            // which is raised to the 60 000 ms floor. If parseServerDate falls
                            // back to two minutes ahead, elapsed turns negative and the time grows
                            // by that amount.
                            if(arrivingTime< 60000) {
                                arrivingTime = 60000l;
                            }

                            // The listener is notified before the order is placed in activeOrders
                            // below.
                            listener.onOrderSelected(order, arrivingTime);
                        }

                        // Carrying maps to the Destination stage and Arrived to the Waiting stage.
                        // Other texts keep whatever stage the order already had.
                        if(orderStatus.equalsIgnoreCase("Carrying"))
                            order.setSessionRef(TripStatus.Destination);
                        if(orderStatus.equalsIgnoreCase("Arrived"))
                            order.setSessionRef(TripStatus.Waiting);

                        if(!orderStatus.equalsIgnoreCase("Delayed")) {
                            // A new entry is stored only while the map does not hold exactly two
                            // orders. If the map holds one order after the put, the id becomes the
                            // current order; otherwise it becomes the next order. Re-adding an id
                            // already in a one-entry map replaces it without growing the size, so
                            // it is set as current again.
                            if(application.activeOrders.size() != 2) {
                                application.activeOrders.put(order.getOrderId(), order);
                                if(application.activeOrders.size() == 1) {
                                    application.setCurrentOrderKey(order.getOrderId());
                                } else {
                                    application.setNextOrderKey(order.getOrderId());
                                }
                            }
                        } else {
                            // RezervationTimeString is tried against three patterns in turn:
                            // dotted year-first, dashed year-first, then slashed day-first. If
                            // none fits, parsedDate stays null and the reservation fields are left
                            // as they were.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                            Date parsedDate = null;
                            try {
                                parsedDate = formatter.parse(obj.optString("RezervationTimeString"));
                            } catch (ParseException e) {
                                try {
                                    parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.optString("RezervationTimeString"));
                                } catch (ParseException e1) {
                                    try {
                                        parsedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(obj.optString("RezervationTimeString"));
                                    }catch (ParseException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }

                            if(parsedDate != null) {
                                order.setReservationTimeText(obj.getString("RezervationTimeString"));
                                // The lead is the time until the reservation minus ten minutes. A
                                // reservation 30 minutes away gives 1 800 000 - 600 000 = 1 200
                                // 000 ms. One less than ten minutes away gives a negative lead.
                                order.setReservationLeadMillis((parsedDate.getTime() - System.currentTimeMillis()) - 10*60*1000);
                            }

                            // Called even when no date parsed, with whatever lead the order
                            // already held.
                            listener.onOrderDeselected(order, order.getReservationLeadMillis());
                            application.pendingOrders.put(order.getOrderId(), order);

                            // only delayed orders are stored as reserved
                            try {
                                // The order is stored with the callID preference as its call sign.
                                // Database errors are swallowed, so the order remains in
                                // pendingOrders either way.
                                ReservedOrderDatabase db = new ReservedOrderDatabase(application.getApplicationContext());
                                String callSign = PreferenceManager.getDefaultSharedPreferences(application.getAppContext()).getString("callID", "");
                                db.createReservedOrder(application.getApplicationContext(), order, callSign, null);
                            } catch (Exception e) {
                                if(Flags.DEBUG) e.printStackTrace();
                            }
                        }
                    }
            }
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("checkActiveOrders() ClientProtocolException");
        }
        catch (IOException e) {
            logException(e);
            logDebug("checkActiveOrders() IOException");
        }
        catch (Exception e) {
            logException(e);
            logDebug("checkActiveOrders() Exception");
        }
    }
    /**
     * Loads orders offered to the driver but not yet accepted. The request runs in an AsyncTask's
     * background method, while parsing, map updates and broadcasts run in onPostExecute on the
     * main thread. The method returns at once. A failed request yields a null array, and
     * onPostExecute then does nothing.
     */
    public void getOpenOrders(Context context) {
        logDebug("getOpenOrders()");
        this.context = context;
        new AsyncTask<Context, Void, JSONArray>() {
            Context appContext;
            @Override
             protected JSONArray doInBackground(Context... params) {
                JSONArray jsonArray = null;
                HttpGet request = new HttpGet(getBaseUrl() + "GetOpenOrders?filter=2");
                // The context passed to execute is used for setContext on each order. The
                // OrderHolder constructor, preferences and broadcasts use the context field, which
                // a later call may have replaced before onPostExecute runs.
                appContext = params[0];
                try {
                    HttpResponse response = executeRequest(request);
                    int status = response.getStatusLine().getStatusCode();
                    logDebug("getOpenOrders() response status=" + status);
                    String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                    logDebug("getOpenOrders() response=" + body);
                    // The status is not checked. A body that is not a JSON array throws here and
                    // leaves jsonArray null.
                    jsonArray = new JSONArray(body);
                }
                catch (ClientProtocolException e) {
                    logException(e);
                    logDebug("getOpenOrders() ClientProtocolException");
                }
                catch (IOException e) {
                    logException(e);
                    logDebug("getOpenOrders() IOException");
                }
                catch (Exception e) {
                    logException(e);
                    logDebug("getOpenOrders() Exception");
                }
                return jsonArray;
            }
            protected void onPostExecute(JSONArray jsonArray) {
                if(jsonArray == null) return;
                try {
                    for(int j = 0; j != jsonArray.length(); j++) {
                        JSONObject obj =  jsonArray.getJSONObject(j);
                        OrderHolder order = new OrderHolder(ApiClient2.this.context, application);
                        order.setFromAddress(parseAddress(obj.optJSONObject("FromAddress")));
                        order.setDestinationAddress(parseAddress(obj.optJSONObject("ToAddress")));
                        order.setPassengers(obj.optInt("Passengers"));
                        order.setOrderId(obj.optString("OrderIDString"));
                        order.setPhone(obj.optString("Phone"));
                        order.setComment(obj.optString("Comment"));
                        order.setContext(appContext);
                        order.setEnabled(false);
                        order.setVoiceUrl(obj.optString("VoiceURL"));
                        parseOrderRates(obj, order.getOrderId(), order);
                        String notes = OrderInfoPrefs.getInstance().getOrderViewMsg(order.getOrderId());
                        String tariffName = OrderInfoPrefs.getInstance().getOrderListMsg(order.getOrderId());
                        if(notes != null && notes.length() > 0) {
                            order.setNotes(notes);
                        }

                        if(tariffName != null && tariffName.length() > 0) {
                            order.setTariffName(tariffName);
                        }
                        Double price =  OrderInfoPrefs.getInstance().getOrderFare(order.getOrderId());
                        Integer rating = OrderInfoPrefs.getInstance().getOrderEstimatedTravelTimeSec(order.getOrderId());
                        Double distanceHint = OrderInfoPrefs.getInstance().getOrderEstimatedKm(order.getOrderId());
                        Double priceHint = OrderInfoPrefs.getInstance().getOrderDistanceByServer(order.getOrderId());
                        Integer estimate = OrderInfoPrefs.getInstance().getOrderDurationByServer(order.getOrderId());
                        Integer accepted = OrderInfoPrefs.getInstance().getOrderHideData(order.getOrderId());
                        if(price != null && price > -1) {
                            order.setPrice(price);
                        }
                        if(rating != null && rating > -1) {
                            order.setRating(rating);
                        }
                        if(distanceHint != null && distanceHint > -1) {
                            order.setDistanceHint(distanceHint);
                        }
                        order.setPriceHint(priceHint);
                        order.updateEstimate(estimate);
                        order.setAutoAccepted(accepted);

                        // The server deadline is compared with local time corrected by the stored
                        // timeOffset, 0 when unset. With deadline T, offset 2 000 and local time
                        // L, the timer gets T - (L - 2 000) ms, so a positive offset lengthens it
                        // by that much. An unreadable DateToAccept falls back to now plus two
                        // minutes, giving about 120 000 ms plus the offset. A missing key throws
                        // and ends the loop.
                        Long currentTime = new Date().getTime();
                        Long offset = PreferenceManager.getDefaultSharedPreferences(ApiClient2.this.context).getLong("timeOffset",0);
                        Date openUntilTimeDate = new Date(parseServerDate(obj.getString("DateToAccept")));
                        order.startAcceptTimer(openUntilTimeDate.getTime() - (currentTime - offset));

                        Date parsedDate = null;
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                        try {
                            parsedDate = formatter.parse(obj.optString("RezervationTimeString"));
                        } catch (ParseException e) {
                            try {
                                parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.optString("RezervationTimeString"));
                            } catch (ParseException e1) {
                                try {
                                    parsedDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(obj.optString("RezervationTimeString"));
                                } catch (ParseException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }

                        if(parsedDate != null) {
                            order.setReservationTimeText(obj.optString("RezervationTimeString"));
                            // Same ten-minute lead as in getActiveOrders. The parsed reservation
                            // date is also kept on the order.
                            order.setReservationLeadMillis((parsedDate.getTime() - System.currentTimeMillis()) - 10*60*1000);
                            order.setReservationDate(parsedDate);
                        }

                        // The creation time is the uncorrected local time taken before the accept
                        // timer started.
                        order.setCreatedAt(currentTime);
                        // Recorded for every entry, including ones skipped below as already known.
                        application.saveLastAction(ApiClient2.this.context,"new order");
                        // An id already present in all orders, active orders or pending orders is
                        // not added or announced again, so repeated polls do not duplicate it. The
                        // freshly built holder is then discarded, together with its started accept
                        // timer.
                        if(application.getOrderFromAll(order.getOrderId()) != null ||
                                application.activeOrders.get(order.getOrderId()) != null ||
                                order.toString() == "" ||
                                application.pendingOrders.get(order.getOrderId()) != null) {
                            //already known, skip
                        } else {
                            // A new order goes into both the all-orders map and the to-show map.
                            // Its id is announced under the extra key through
                            // Context.sendBroadcast, unlike the list refresh below, which uses
                            // LocalBroadcastManager, so receivers must register in the matching
                            // way.
                            application.getAllOrdersMap().put(order.getOrderId(),order);
                            application.getOrdersToShowMap().put(order.getOrderId(), order);

                            final Intent endIntent = new Intent("ACTION_REFRESH_CONTENT");
                            endIntent.putExtra("key", order.getOrderId());
                            ApiClient2.this.context.sendBroadcast(endIntent);
                        }
                    }

                    // The list refresh and findTopOrders run once per non-empty response, even if
                    // every entry was already known.
                    if(jsonArray.length() > 0) {
                        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));
                        MyApplication.getInstance().findTopOrders(false);
                    }

                }
                catch (Exception e) {
                    logException(e);
                    logDebug("getOpenOrders() onPostExecute() Exception");
                }
            }
        }.execute(context);

    }
    /**
     * Reads the four rate fields and accepts a comma as decimal separator, e.g. "1,25" becomes
     * 1.25. A field that is missing or unparsable stays null without any error. If at least one
     * field parsed, the missing ones are filled from the selected rate and then from the
     * application's fares. The combined rate is stored for the order only when the km, start and
     * idle prices are all present and not negative.
     */
    private void parseOrderRates(JSONObject obj, String orderId, OrderHolder order) {
        logDebug("parseOrderRates() jObj=" + obj + "; orderId=" + orderId);
        Double priceKm= null;
        Double priceStart= null;
        Double priceIdle= null;
        Double priceMin= null;
        boolean suc = false;

        try {
            if(obj.has("PriceKM")) {
                String priceStr = obj.getString("PriceKM");
                priceStr = priceStr.replace(",", ".");
                priceKm = Double.parseDouble(priceStr);
                if(AppFlags.enabled || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) Log.e("MyHttpClient", "From response: priceKM=" + priceKm);
                suc = true;
            }
        }
        catch (Exception e) {}
        try {
            if(obj.has("PriceStart")) {
                String priceStr = obj.getString("PriceStart");
                priceStr = priceStr.replace(",",".");
                priceStart = Double.parseDouble(priceStr);
                if(AppFlags.enabled || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) Log.e("MyHttpClient", "From response: priceStart=" + priceStart);
                suc = true;
            }
        }
        catch (Exception e) {}
        try {
            if(obj.has("PriceIdle")) {
                String priceStr = obj.getString("PriceIdle");
                priceStr = priceStr.replace(",", ".");
                priceIdle = Double.parseDouble(priceStr);
                if(AppFlags.enabled || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) Log.e("MyHttpClient", "From response: priceIdle=" + priceIdle);
                suc = true;
            }
        }
        catch (Exception e) {}
        try {
            if(obj.has("PriceMin")) {
                String priceStr = obj.getString("PriceMin");
                priceStr = priceStr.replace(",", ".");
                priceMin = Double.parseDouble(priceStr);
                if(AppFlags.enabled || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) Log.e("MyHttpClient", "From response: priceMin=" + priceMin);
                suc = true;
            }
        }
        catch (Exception e) {}
        
        // Nothing is saved, and the selected rate is left alone, when order is null or no field
        // parsed.
        if(order != null && suc) {
            Rate myRate = application.getSelectedRate();
            priceKm = priceKm == null ? (myRate != null && myRate.getPrice() != null ? myRate.getPrice() : application.getEffectiveBaseFare()) : priceKm;
            priceStart = priceStart == null ? (myRate != null && myRate.getStartPrice() != null ? myRate.getStartPrice() : application.getBaseFare()) : priceStart;
            // The idle fallback divides the application's per-unit rate by 5 and then by 60, e.g.
            // 30 gives 0.1.
            priceIdle = priceIdle == null ? (myRate != null && myRate.getIdlePrice() != null ? myRate.getIdlePrice() : ((application.getPerUnitRate() / 5.0) / 60.0)) : priceIdle;
            // PriceMin has no application-level fallback and may stay null; the check below does
            // not look at it.
            priceMin = priceMin != null ? priceMin : (myRate != null && myRate.getPriceMin() != null ? myRate.getPriceMin() : null);
            Rate rate = new Rate("***", priceKm, priceStart, priceIdle, priceMin, false, false, false);

            if(rate.getPrice()!= null && rate.getPrice() >=0 && rate.getStartPrice() != null && rate.getStartPrice() >= 0 && rate.getIdlePrice() != null && rate.getIdlePrice() >= 0) {
                RateStore.getInstance().saveRate(rate, orderId);
                // The new rate becomes the selected one only when this order is the current order
                // or no current order key is set, so rates for other orders leave the active
                // tariff in place.
                if(orderId.equals(application.getCurrentOrderKey()) || application.getCurrentOrderKey() == null || application.getCurrentOrderKey().length() == 0) application.setSelectedRate(rate);
                order.validateDistance(rate.getPrice());
            }
        }
    }
    /**
     * Maps the server's address object field by field. Missing text fields become empty strings,
     * and missing coordinates become NaN through optDouble. A null object throws
     * NullPointerException at the first optString.
     */
    private AddressFormatter parseAddress(JSONObject addressJSON) {
        AddressFormatter address = new AddressFormatter(
                addressJSON.optString("LocalityName"),
                addressJSON.optString("StreetName"),
                addressJSON.optString("HouseNumber"),
                addressJSON.optString("FlatNumber"),
                addressJSON.optString("AddressText"),
                addressJSON.optDouble("Longitude"),
                0,
                addressJSON.optDouble("Latitude"),
                0
        );
        logDebug("parseAddress() address=" + address);
        return address;
    }
    /**
     * Posts a JSON document the caller has already serialized. A null body sends an empty POST,
     * and if the entity cannot be created the request is still sent without a body. The result is
     * 0 for status 200 and 1 for everything else, because other statuses throw from throwForStatus
     * into the catch blocks.
     */
    public int postDriverUpdate(String jsonBody) {
        logDebug("postDriverUpdate() url=UpdateDriver");
        HttpPost request = new HttpPost(getBaseUrl() + "UpdateDriver");
        if(jsonBody != null) {
            try {
                request.setEntity(new StringEntity(jsonBody));
                request.setHeader("content-type", "application/json");
                logDebug("postDriverUpdate() json body=" + jsonBody);
            }
            catch (Exception e) {
                logDebug("postDriverUpdate() failed to set json body=" + jsonBody);
                if(Flags.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        try {
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
            logDebug("postDriverUpdate() response status=" + status);
            if(status == 200) {
                return 0;
            } else {

                throwForStatus(status);
            }
            return status;
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("postDriverUpdate() ClientProtocolException");
            return 1;
        }
        catch (IOException e) {
            logException(e);
            logDebug("postDriverUpdate() IOException");
            return 1;
        }
        catch (Exception e) {
            logException(e);
            logDebug("postDriverUpdate() Exception");
            return 1;
        }
    }
    /**
     * Throws for every status passed in; the message only tells 400, 401, 403, 500 and 304 apart
     * from other codes. Callers rely on this to route any non-success status into their catch
     * blocks and so to their failure value.
     */
    private void throwForStatus(int status) throws Exception {
        if(status == HttpStatus.SC_BAD_REQUEST) {                 //400
            throw new Exception("Error: HTTP 400 error");
        } else if(status == HttpStatus.SC_UNAUTHORIZED) {         //401
            throw new Exception("Error: HTTP 401 error: Incorrect Server Name");
        } else if(status == HttpStatus.SC_FORBIDDEN) {            //403
            //error, incorrect username/pass
            throw new Exception("Error: HTTP 403 error: Check UserName and password");
        } else if(status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {//500
            throw new Exception("Error: HTTP 500 error");
        } else if(status == HttpStatus.SC_NOT_MODIFIED) {         //304
            throw new Exception("Error: HTTP 304 error");
        } else {
            //error, unknown
            throw new Exception("Error Unknown: Status is " + status);
        }
    }
    /**
     * Writes at error level under one tag, and only when the debug flag or verbose or trace
     * logging is on; null messages are ignored.
     */
    private void logDebug(String logMessage) {
        if(Flags.DEBUG || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) {
            if(logMessage != null)	Log.e("MyHttpClient", logMessage);
        }
    }
    /**
     * Prints the stack trace under the same switches as logDebug, so failures leave no trace when
     * all of them are off.
     */
    private void logException(Exception e) {
        if(Flags.DEBUG || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) {
            if(e != null) e.printStackTrace();
        }
    }
    /**
     * Turns a non-empty text under the given key into a pending Notification2. It then refreshes
     * the view behind the weak reference if that view has not been collected. A missing key, empty
     * text or any exception does nothing beyond an optional stack trace.
     */
    private void showMessage(JSONObject jObj, String tag, WeakReference weakReference) {
        try{
            if(jObj != null && tag != null && jObj.has(tag)) {
                String msg = jObj.getString(tag);
                if(msg.length() > 0) {
                  Refreshable view = null;
                  Notification2 notification = new Notification2("", msg, false, null, false);
                  MyApplication.getInstance().addPendingItem(notification);
                  if(weakReference != null) {
                    view = (Refreshable) weakReference.get();
                  }

                  if(view != null) {
                    view.refresh();
                  }
                }
            }
        } catch (Exception e) {
            if(Flags.DEBUG) e.printStackTrace();
        }
    }
    /**
     * Interprets a ChangeOrderStatus reply: 0 for 200, 1 for 304, 2 for 403 and 3 for 410. For any
     * other status it stores the server message and throws through throwForStatus. On 200 it also
     * updates the local order from data in the body. Except on 200, a Message field in a JSON body
     * is stored as the application status message.
     */
    private int processStatusUpdate(HttpResponse response, String orderId, String orderStatus, WeakReference refreshView) throws JSONException, IOException, Exception {
        logDebug("processStatusUpdateRequest() orderId=" + orderId + "; orderStatus=" + orderStatus);
        JSONObject jObj = null;

        int status = response.getStatusLine().getStatusCode();
        logDebug("processStatusUpdateRequest() response status=" + status);
        String body = readBody(response);
        logDebug("processStatusUpdateRequest() response=" + body);

        // An empty body leaves jObj null, which skips all body-driven updates but not the status
        // mapping. A missing entity throws NullPointerException here, and a body that is not a
        // JSON object throws before the status is examined.
        if(body.length() != 0) {
            jObj = new JSONObject(body);
        }
        if(status == HttpStatus.SC_OK) { //200
            // A finished order has its stored rate and its cached view text, list text, fare,
            // travel time, km, server distance and server duration removed before the body is
            // applied.
            if(orderStatus != null && (orderStatus.equals("Canceled") || orderStatus.equals("Completed"))) {
                RateStore.getInstance().removeRate(orderId);
                OrderInfoPrefs.getInstance().removeOrderViewMsg(orderId);
                OrderInfoPrefs.getInstance().removeOrderListMsg(orderId);
                OrderInfoPrefs.getInstance().removeOrderFare(orderId);
                OrderInfoPrefs.getInstance().removeOrderEstimatedTravelTimeSec(orderId);
                OrderInfoPrefs.getInstance().removeOrderEstimatedKm(orderId);
                OrderInfoPrefs.getInstance().removeOrderDistanceByServer(orderId);
                OrderInfoPrefs.getInstance().removeOrderDurationByServer(orderId);
            }
            if(jObj != null) {
                String phone = jObj.optString("Phone");
                // Uri.decode undoes percent-encoding in the phone, destination and comment texts.
                phone = Uri.decode(phone);
                String toAddress = jObj.optString("ToAddress");
                toAddress = Uri.decode(toAddress);
                Double toLat = null;
                Double toLon = null;

                if(jObj.has("ToLatitude") && jObj.has("ToLongitude")) {
                    String tLat = jObj.getString("ToLatitude");
                    String tLon = jObj.getString("ToLongitude");

                    // Coordinates are parsed as given, then again with commas replaced by dots,
                    // e.g. 12,5 becomes 12.5. If both attempts fail, both values stay null.
                    try {
                        toLat = Double.parseDouble(tLat);
                        toLon = Double.parseDouble(tLon);
                    }catch (Exception e) {
                        if(tLat != null && tLon != null) {
                            tLat = tLat.replaceAll(",",".");
                            tLon = tLon.replaceAll(",",".");
                            try {
                                toLat = Double.parseDouble(tLat);
                                toLon = Double.parseDouble(tLon);
                            }catch (Exception ex) {
                                toLat = null;
                                toLon = null;
                            }
                        } else {
                            toLat = null;
                            toLon = null;
                        }
                    }
                }

                String comment = jObj.optString("Comment");
                comment = Uri.decode(comment);

                // The order is looked up in all orders, then active, then pending. Rates are
                // parsed even when no map holds it; with a null order parseOrderRates saves
                // nothing.
                OrderHolder current = application.getOrderFromAll(orderId);
                if(current == null) {
                    current = application.activeOrders.get(orderId);
                }
                if(current == null) {
                    current = application.pendingOrders.get(orderId);
                }
                parseOrderRates(jObj, orderId, current);

                if(current != null) {
                    try {
                        if(jObj.has("PushTag")) {
                            current.setZone(jObj.getString("PushTag"));
                        }
                        if(jObj.has("StatusLogID")) {
                            current.setStatusTime(jObj.getLong("StatusLogID"));
                        }
                    } catch (Exception e) {}
                }

                logDebug("processStatusUpdateRequest() To address=" + toAddress);
                logDebug("processStatusUpdateRequest() To address latitude=" + (toLat != null ? toLat : "null"));
                logDebug("processStatusUpdateRequest() To address longitude=" + (toLon != null ? toLon : "null"));

                if(current != null) {
                    // Empty strings and the literal text null are both rejected, so the order
                    // keeps its existing phone, destination and comment in those cases.
                    if(phone != null && !phone.equals("null") && phone.length() > 0) {	current.setPhone(phone);	}
                    if(toAddress != null && !toAddress.equals("null") && toAddress.length() > 0) {
                        // A coordinate of exactly 0.0 counts as missing, and the destination is
                        // then stored as text only.
                        if( toLat == null || toLat == 0.0 || toLon == null || toLon == 0.0) {
                            current.setDestinationAddress(new AddressFormatter(toAddress));
                        } else {
                            current.setDestinationAddress(new AddressFormatter(toAddress, toLat, toLon));
                        }
                    }
                    if(comment != null && !comment.equals("null") && comment.length() > 0) {		current.setComment(comment);	}
                    Double distance = null;
                    try {
                        // PriceTotal is stored through setDistance. A missing, unparsable or
                        // negative value clears it to null.
                        distance = Double.parseDouble(jObj.getString("PriceTotal").replace(",","."));
                    }catch (Exception e) {}
                    if(distance != null && distance >= 0) {
                        current.setDistance(distance);
                    } else {
                        current.setDistance(null);
                    }
                }

                // Both keys are checked on each reply, so one response can queue two
                // notifications, the dialog message first.
                showMessage(jObj,"MessageToDriverDialog", refreshView);
                showMessage(jObj,"MessageToDriver", refreshView);
            }

            return 0;
        } else if(status == HttpStatus.SC_NOT_MODIFIED) { //304
            if(Flags.DEBUG || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) {
                Log.e("Server error", "Not modified");
            }
            if(jObj != null) {
                application.setStatusMessage(jObj.optString("Message", null));
            }
            return 1;
        } else if(status == HttpStatus.SC_GONE) { //410
            if(jObj != null) {
                application.setStatusMessage(jObj.optString("Message", null));
            }
            return 3;
        } else if(status == HttpStatus.SC_FORBIDDEN) { //403
            if(jObj != null) {
                application.setStatusMessage(jObj.optString("Message", null));
            }
            return 2;
        } else {
            if(jObj != null) {
                application.setStatusMessage(jObj.optString("Message", null));
            }
            // throwForStatus always throws, so the caller receives an exception for any status not
            // handled above.
            throwForStatus(status);

            return 1;
        }
    }
    /**
     * Reports a status change for an order. It returns 0 on success, 1 on failure, 2 for a 403
     * reply, 3 for a 410 reply, or the poll result after a network failure. Reserve and UnReserve
     * are recorded in crash and analytics metadata but return 0 without a request. status must be
     * non-null, since equals is called on it unguarded, and application must be set, because its
     * lastLocation is read outside any try block.
     */
    public int postOrderStatusUpdate(String id, String status, int minutesToArrive, String comment, HashMap<String, String> taxometerCalculationData, Long lastCall, Refreshable refreshView) {
        logDebug("postOrderStatusUpdate() id=" + id + "; status=" + status + "; minutes=" + minutesToArrive + "; reason=" + comment
        + "; " + "taxometerData=" + taxometerCalculationData + "; lastCall=" + lastCall);
        Date date = new Date();
        if(Flags.TRUE) {
            // These keys and user properties are set before the request, so they are present even
            // if the request later fails or hangs.
            FirebaseCrashlytics.getInstance().setCustomKey("CurrentOrder", id);
            FirebaseCrashlytics.getInstance().setCustomKey("LastStatus", status);
            Timestamp timestamp = new Timestamp(date.getTime());
            FirebaseCrashlytics.getInstance().setCustomKey("StatusTimestamp","" + timestamp);
        }

        FirebaseAnalytics.getInstance(MyApplication.getInstance()).setUserProperty("CurrentOrder", id);
        FirebaseAnalytics.getInstance(MyApplication.getInstance()).setUserProperty("LastStatus", status);
        Timestamp ts = new Timestamp(date.getTime());
        FirebaseAnalytics.getInstance(MyApplication.getInstance()).setUserProperty("StatusTimestamp", "" + ts);

        if (status.equals("Reserve"))
            return 0;
        if (status.equals("UnReserve"))
            return 0;
        String requestUrl = getBaseUrl() + "ChangeOrderStatus";

        logDebug("postOrderStatusUpdate() requestUrl=" + requestUrl);
        HttpPost httppost = new HttpPost(requestUrl);

        JsonObject jObj = new JsonObject();
        if(id != null) {											jObj.addProperty("OrderID",id);	}
        if(status != null) {										jObj.addProperty("Status",status);	}
        // -1 means leave MinutesToArrive out; zero and positive values are sent.
        if(minutesToArrive != -1) {					jObj.addProperty("MinutesToArrive", minutesToArrive);	}
        if(comment != null && comment.length() != 0) {				jObj.addProperty("Comment", comment);	}
        if(lastCall != null) {                                      jObj.addProperty("CallLength", lastCall);   }
        Location lastLocation = application.lastLocation;
        if(lastLocation != null) {
            // Coordinates are sent as strings, while speed, accuracy and bearing are truncated to
            // whole numbers, e.g. a speed of 8.9 is sent as 8.
            jObj.addProperty("Latitude", String.valueOf(lastLocation.getLatitude()));
            jObj.addProperty("Longitude", String.valueOf(lastLocation.getLongitude()));
            jObj.addProperty("speed", (int)lastLocation.getSpeed());
            jObj.addProperty("accuracy", (int) lastLocation.getAccuracy());
            jObj.addProperty("direction", (int) lastLocation.getBearing());
        }

        // Taximeter entries are added last as string properties, so a key equal to one set above
        // replaces it. Entries with a null key or value are skipped.
        if(taxometerCalculationData != null) {
            Iterator<String> keys = taxometerCalculationData.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = taxometerCalculationData.get(key);

                if (key != null && value != null) {
                    jObj.addProperty(key, value);
                }
            }
        }

        // The body is null only when no property was added, and the POST is then sent without an
        // entity.
        String jsonBody = jObj.keySet().isEmpty() ? null : jObj.toString();
        if(jsonBody != null) {
            try {
                httppost.setEntity(new StringEntity(jsonBody));
                httppost.setHeader("content-type", "application/json");
                logDebug("postOrderStatusUpdate() json body=" + jsonBody);
            }
            catch(Exception e) {
                logDebug("postOrderStatusUpdate() failed to set json body=" + jsonBody);
                if(Flags.DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        // ClientProtocolException and SocketTimeoutException are caught before IOException, their
        // superclass, and all three fall through to the polling loop below. Other exceptions,
        // including those from throwForStatus and from JSON parsing, return 1 immediately.
        try {
            HttpResponse response = executeRequest(httppost);
            // The view is wrapped in a weak reference, so processStatusUpdate refreshes it only
            // while it still exists.
            int res = processStatusUpdate(response, id, status,refreshView != null ? new WeakReference(refreshView) : null);
            if(Flags.TRUE) {
                FirebaseCrashlytics.getInstance().setCustomKey("LastOrderStatus", res);
            }
            FirebaseAnalytics.getInstance(MyApplication.getInstance()).setUserProperty("LastOrderStatus", String.valueOf(res));

            if(Flags.DEBUG || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) {
                Log.e("Result of change", res + " ");
            }
            return res;
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("postOrderStatusUpdate() ClientProtocolException");
        }
        catch (SocketTimeoutException ste) {
            logException(ste);
            logDebug("postOrderStatusUpdate() SocketTimeoutException");
        }
        catch (IOException e) {
            logException(e);
            logDebug("postOrderStatusUpdate() IOException");
        }
        catch (Exception e) {
            logException(e);
            logDebug("postOrderStatusUpdate() Exception");
            return 1;
        }

        // request failed on the network level: poll active orders until the status is confirmed or rejected
        long startTime = System.currentTimeMillis();
        // Polls the active-order list every 3 seconds with no retry limit. A result of 4 (network
        // failure) means try again. A result of 1 (order missing for a status other than Completed
        // or Canceled, status differs, or bad data) stops the loop and returns 1. A result of 0
        // (server shows the requested status, or the completed or cancelled order is gone) is
        // returned only after one more 3-second sleep, because the sleep comes before the check.
        while(true) {
            // checkActiveOrders is given the context field, which holds the value from whichever
            // call set it last.
            int res = checkActiveOrders(context, id, status);
            if(res == 1) {
                logDebug("postOrderStatusUpdate() SocketTimeoutException activeOrdersStatus RESPONSE_FAILED");
                break;
            }

            try{
                Thread.sleep(3000L);
            }
            catch (InterruptedException e) {}

            if(res != 4) {
                logDebug("postOrderStatusUpdate() SocketTimeoutException activeOrdersStatus response status=" + res);
                return res;
            }
        }
        return 1;
    }
    /**
     * Parses server dates in the /Date(milliseconds)/ form, optionally with a signed offset part.
     * Without an offset the milliseconds are returned as they are. With one, the offset digits
     * times 36 000 are added, so +0100 adds 3 600 000 ms, then the device's raw time-zone offset.
     * The DST saving is also added when daylight saving is in effect at the current moment, not at
     * the parsed one. Text that does not match, or an empty number, yields the current time plus
     * two minutes.
     */
    private long parseServerDate(String serverDate) {
        logDebug("fixDateFormat() datetime=" + serverDate);
        try {
            long timeAndDay = 0;
            long timeZone = 0;
            String regex = "\\/Date\\((\\-?\\d*?)([\\+\\-]\\d*)?\\)\\/";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(serverDate);
            // The boolean result of matches is not used. On a mismatch, group throws
            // IllegalStateException and the catch returns the fallback.
            matcher.matches();
            timeAndDay = Long.valueOf(matcher.group(1));
            if(matcher.groupCount() >= 2 && matcher.group(2) != null) {
                if (TimeZone.getDefault().inDaylightTime(new Date())) {
                    timeZone = TimeZone.getDefault().getDSTSavings();
                }
                if(matcher.group(2).contains("+") || matcher.group(2).contains("-")) {
                    return new Date(timeAndDay + (Long.valueOf(matcher.group(2)) * 60 * 60 * 10)).getTime() + TimeZone.getDefault().getRawOffset() + timeZone;
                }
            } else {
                return new Date(timeAndDay).getTime();
            }
        } catch (Exception e) {
            logException(e);
            logDebug("fixDateFormat() Exception");
        }
        return (System.currentTimeMillis() + (2*60*1000));
    }
    /**
     * Sends a driver message URL-encoded in the query of an empty POST. If the request cannot be
     * built, a toast reports a bad symbol and 1 is returned. Otherwise 0 means status 200, and 1
     * means any other status or failure.
     */
    public int postMessageToEtaksi(String message, Context context) {
        logDebug("postMessageToEtaksi() message=" + message);
        this.context = context;
        HttpPost request;

        try {
            logDebug("postMessageToEtaksi() URL=" + getBaseUrl() + "SendMsg?msg=" + Uri.encode(message));
            request = new HttpPost(getBaseUrl() + "SendMsg?msg=" + Uri.encode(message));
        } catch (Exception e) {
            logException(e);
            logDebug("postMessageToEtaksi() Exception");
            try {
                // Toast errors are swallowed, so the method still returns 1 even when no message
                // can be shown.
                Utils.showToast(context, context.getResources().getString(R.string.bad_symbol));
            } catch (Exception ex) {
            }

            return 1;
        }

        try {
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
            if(status == HttpStatus.SC_OK) {
                return 0;
            } else {
                throwForStatus(status);
            }
            return 1;
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("postMessageToEtaksi() ClientProtocolException");
        }
        catch (IOException e) {
            logException(e);
            logDebug("postMessageToEtaksi() IOException");
        }
        catch (Exception e) {
            logException(e);
            logDebug("postMessageToEtaksi() Exception");
        }
        return 1;
    }
    /**
     * Returns null on any failure, including a body that Gson cannot read as a list of
     * ObjectPeakData. The status code is not examined.
     */
    public ResponsePeakData getPeakData(){
        HttpGet httpGet = new HttpGet(getBaseUrl() + "GetOrdersStatistic");
        ResponsePeakData responsePeakData = new ResponsePeakData();
        try{
            HttpResponse response = executeRequest(httpGet);
            String body = readBody(response);
            Type peakObjectType = new TypeToken<ArrayList<ObjectPeakData>>() {}.getType();
            Gson gson = new GsonBuilder().create();
            ArrayList<ObjectPeakData> peakData = gson.fromJson(body, peakObjectType);
            responsePeakData.setPeakData(peakData);
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
            responsePeakData = null;
        }

        return responsePeakData;
    }
    /**
     * Returns 0 whenever a response arrives, whatever its status, and 1 only when sending the
     * request or reading the body throws. Reading the body also frees the connection for reuse.
     */
    public int markMessageAsRead(long id) {
        HttpPost request = new HttpPost(getBaseUrl() + "Messages/" + id);
        boolean logTag = AppFlags.enabled;
        if(logTag || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging())  Log.e("MyHttpClient", "markMessageAsRead() url=" + request.getURI().toString());
        try {
            HttpResponse response = executeRequest(request);
            int status = response.getStatusLine().getStatusCode();
            String body = readBody(response);
            if(logTag || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) {
                Log.e("MyHttpClient", "markMessageAsRead() status=" + status + "; response body=" + body);
            }

            return 0;
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            return 1;
        }
        catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
    /**
     * Checks whether the server's active-order list confirms a status. It returns 0 when the order
     * is listed with exactly that status, compared case-sensitively, or when a Completed or
     * Canceled order is absent. It returns 1 when the status differs, the order is missing in any
     * other case, or the body cannot be parsed. It returns 4 for any I/O failure, since the I/O
     * catch blocks only log and fall through to the final return. A null orderId or orderStatus
     * throws into the general catch and gives 1.
     */
    public int checkActiveOrders(Context context, String orderId, String orderStatus) {
        logDebug("checkActiveOrders()");
        this.context = context;
        HttpGet request = new HttpGet(getBaseUrl() + "GetActiveOrders/");
        try {
            HttpResponse response = executeRequest(request);
            logDebug("checkActiveOrders() response status=" + response.getStatusLine().getStatusCode());
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            logDebug("checkActiveOrders() response=" + body);
            JSONArray jsonArray = new JSONArray(body);
            for(int j = 0; j < jsonArray.length(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                if(orderId.equals(obj.optString("OrderIDString"))) {
                    // Only the first entry carrying the id is examined; the loop returns at once
                    // either way.
                    if(orderStatus.equals(obj.optString("Status"))) {
                        return 0;
                    }
                    return 1;
                }
            }
            // A completed or cancelled order leaves the active list, so its absence means the
            // status was applied.
            return "Completed".equals(orderStatus) || "Canceled".equals(orderStatus) ? 0 : 1;
        }
        catch (ClientProtocolException e) {
            logException(e);
            logDebug("checkActiveOrders() ClientProtocolException");
        }
        catch (SocketTimeoutException e) {
            logException(e);
            logDebug("checkActiveOrders() SocketTimeoutException");
        }
        catch (UnknownHostException e) {
            logException(e);
            logDebug("checkActiveOrders() UnknownHostException");
        }
        catch (ConnectTimeoutException e) {
            logException(e);
            logDebug("checkActiveOrders() ConnectTimeoutException");
        }
        catch (IOException e) {
            logException(e);
            logDebug("checkActiveOrders() IOException");
        }
        catch (Exception e) {
            logException(e);
            logDebug("checkActiveOrders() Exception");
            return 1;
        }
        return 4;
    }

}
