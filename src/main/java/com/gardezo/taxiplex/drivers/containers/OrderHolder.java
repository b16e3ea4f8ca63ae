/*
 * Holds one incoming taxi order for the driver screen and runs its timed lifecycle. The protobuf
 * constructor copies the pickup and destination addresses and measures the straight-line distance
 * from the app's last location. It also works out the milliseconds left to accept from the server
 * deadline and a stored clock offset, parses an optional reservation time, starts the accept
 * countdown and requests the order's voice file. Ticks of that countdown set arrivalWarning, and
 * its finish calls handleTimeout, which removes the order from MyApplication's lists and
 * broadcasts ACTION_ORDER_TIMEOUT. Other timers drive reservation holds and reminder broadcasts,
 * and updateEstimate stores a server ETA with a location snapshot that isNearPickup compares
 * later.
 */
package com.gardezo.taxiplex.drivers.containers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.AdActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.OrderTimer;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.protobuf.OrderModel;
import com.gardezo.taxiplex.drivers.systemalert.SystemAlertService;
import com.gardezo.taxiplex.drivers.util.PermissionUtils;
import com.gardezo.taxiplex.drivers.util.ServerTime;
import com.gardezo.taxiplex.drivers.voice.VoiceDownloadState;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderHolder {
    private String orderId = "";
    private String comment = "";
    private String phone = "";
    private int passengers = 0;
    private String notes;
    private String extraNote = "";
    private double price;
    private Integer passengerLimit;
    private Double distance;
    private int rating;
    private String zone;
    private int priority;
    private String tariffName;
    private long timeToAccept; // time left to accept the order, in milliseconds
    /**
     * Wall-clock milliseconds at which the current accept countdown ends; set together with
     * timeToAccept by startAcceptTimer.
     */
    private long acceptDeadline;
    private AddressFormatter pickupAddress; //from address
    private AddressFormatter destinationAddress; //to address
    private Long acceptedAt;
    private TripStatus sessionRef;
    CountDownTimer acceptTimer = null;
    private boolean enabled = true;
    private boolean confirmed;
    private int vehicleType;
    private OrderTimer profile;
    private String voiceUrl;
    private Boolean autoAccepted;
    private Long statusTime;
    private long createdAt;
    MediaPlayer alertPlayer;
    private Context context;
    private MyApplication app;
    private boolean reminderStarted = false;
    private String reservationTimeText;
    /**
     * Milliseconds from parsing until 10 minutes before the reservation time; 0 when the order has
     * no parsable reservation, and the accept timer treats any nonzero value as a reservation.
     */
    private long reservationLeadMillis;
    private Date reservationDate;
    private CountDownTimer reminderTimer;
    private boolean reservationActive;
    private String distanceLabel = "";
    private String distanceText = null;
    /**
     * Kilometres from the driver's last fix to the pickup; stays 0 when that distance could not be
     * computed, which keeps the accept timer's 0–2 km check from matching.
     */
    private Float distanceKm = 0f;
    private int estimatedTime;
    private String statusText;
    private Date reservationEnd;
    private int waitSeconds;
    private int etaMinutes;
    /**
     * Set by the accept timer. When true, a timeout of a displayed order adds
     * ChangeDriverStatus=true to its broadcast, which turns the available driver offline.
     */
    private boolean arrivalWarning = false;
    private float distanceHint = -1;

    // 1 once MyApplication's timer-stopped state has been seen by the accept timer
    int guardState = -1;

    /**
     * Leaves orderId empty and voiceUrl null, so the saveVoiceFile call at the end requests no
     * download; -1 and null mark values the server has not sent yet.
     */
    public OrderHolder(Context context, MyApplication app) {
        this.context = context;
        this.app = app;
        this.estimatedTime = -1;
        this.waitSeconds = -1;
        this.etaMinutes = -1;

        this.price = -1;
        this.rating = -1;
        this.passengerLimit = null;

        this.distance = null;
        this.acceptedAt = null;
        this.voiceUrl = null;
        this.autoAccepted = false;

        saveVoiceFile();
    }

    /**
     * Reads one order message. The distance and accept deadline are computed before the timer
     * starts, and the estimate and price fields are reset to their unknown markers afterwards.
     */
    public OrderHolder(OrderModel.OrderDetails orderDetails, Context context, MyApplication app) {
        this.context = context;
        this.app = app;
        this.orderId = orderDetails.getOrderIDString();
        this.distanceLabel = "";
        this.distanceText = null;
        if (AppFlags.enabled) {
            Log.e("Model", orderDetails.getFromAddress().getStreetName() + " " + orderDetails.getFromAddress().getHouseNumber() + " " +
                    orderDetails.getFromAddress().getLocalityName());
        }
        this.pickupAddress = new AddressFormatter(
                orderDetails.getFromAddress().getLocalityName(),
                orderDetails.getFromAddress().getStreetName(),
                orderDetails.getFromAddress().getHouseNumber(),
                orderDetails.getFromAddress().getFlatNumber(),
                orderDetails.getFromAddress().getAddressText(),
                orderDetails.getFromAddress().getLongitude().getLo(),
                orderDetails.getFromAddress().getLongitude().getSignScale(),
                orderDetails.getFromAddress().getLatitude().getLo(),
                orderDetails.getFromAddress().getLatitude().getSignScale());

        this.destinationAddress = new AddressFormatter(
                orderDetails.getToAddress().getLocalityName(),
                orderDetails.getToAddress().getStreetName(),
                orderDetails.getToAddress().getHouseNumber(),
                orderDetails.getToAddress().getFlatNumber(),
                orderDetails.getToAddress().getAddressText(),
                orderDetails.getToAddress().getLongitude().getLo(),
                orderDetails.getToAddress().getLongitude().getSignScale(),
                orderDetails.getToAddress().getLatitude().getLo(),
                orderDetails.getToAddress().getLatitude().getSignScale());
        // The product is nonzero only when both pickup values are nonzero, so a missing coordinate
        // (0) skips the distance and leaves distanceKm at 0 and both distance strings at their
        // defaults.
        if (app.lastLocation != null && pickupAddress.getPrice() * pickupAddress.getDistance() != 0) {

            if (AppFlags.enabled) {
                Log.e("Prefix", app.lastLocation.getLatitude() + " | " + pickupAddress.getPrice());
            }
            Location targetLocation = new Location("manual");
            // The pickup's getDistance() value is used as longitude and its getPrice() value as
            // latitude.
            targetLocation.setLongitude(pickupAddress.getDistance());
            targetLocation.setLatitude(pickupAddress.getPrice());
            // distanceTo returns metres, so 1534 m becomes 1.534 km and the text "1.5"; %.1f
            // follows the default locale, so some locales print "1,5".
            this.distanceKm = app.lastLocation.distanceTo(targetLocation) / 1000.0f;
            this.distanceText = String.format("%.1f", this.distanceKm);
            this.distanceLabel = "[r=" + this.distanceText + " KM]";
        } else {
            if (AppFlags.enabled) {
                Log.e("Prefix", "ELSE clause");
            }
        }

        passengers = orderDetails.getPassengers();
        comment = orderDetails.getComment();
        phone = orderDetails.getPhone();

        long currentTime = new Date().getTime();
        setCreatedAt(currentTime);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 0 when no offset has been stored, so the device clock is used unadjusted.
        Long curTimeOffset = preferences.getLong("timeOffset", 0);

        // The server value is divided by 10000 and read as epoch milliseconds, then local now
        // minus the offset is subtracted: 1,000,060,000 − (1,000,000,000 − 0) gives 60,000 ms to
        // accept.
        Long timeToAccept = new Date((long) (orderDetails.getDateToAccept().getValue() / 10000)).getTime() - (currentTime - curTimeOffset);
        // Three date layouts are tried in turn, each only if the previous one throws
        // ParseException; all read the text in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        String reservationTimeString = orderDetails.getRezervationTimeString();
        Date reservationTime = null;
        if (reservationTimeString != null && reservationTimeString.length() != 0) {
            try {
                reservationTime = simpleDateFormat.parse(reservationTimeString);
            } catch (ParseException e) {
                try {
                    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    reservationTime = simpleDateFormat.parse(reservationTimeString);
                } catch (ParseException e2) {
                    try {
                        simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        reservationTime = simpleDateFormat.parse(reservationTimeString);
                    } catch (ParseException e3) {
                        // When all three layouts fail, reservationTime stays null and the
                        // reservation fields below keep their defaults.
                        e3.printStackTrace();
                    }
                }
            }
        }

        if (reservationTime != null) {
            this.reservationTimeText = reservationTimeString;
            // Subtracts 600,000 ms (10 minutes): a reservation 30 minutes ahead gives 1,800,000 −
            // 600,000 = 1,200,000 ms. A reservation less than 10 minutes ahead gives a negative
            // value, which is still nonzero.
            this.reservationLeadMillis = reservationTime.getTime() - System.currentTimeMillis() - 60 * 10 * 1000;
            this.reservationDate = reservationTime;
        }

        // A deadline already past gives zero or negative time, so no countdown starts and
        // handleTimeout is never reached from here.
        startAcceptTimer(timeToAccept);
        this.estimatedTime = -1;
        this.waitSeconds = -1;
        this.etaMinutes = -1;

        this.price = -1;
        this.rating = -1;
        this.passengerLimit = null;

        this.distance = null;
        this.acceptedAt = null;

        String receivedVoiceUrl = orderDetails.getVoiceURL();
        if (isHttpsUrl(receivedVoiceUrl)) {
            this.voiceUrl = receivedVoiceUrl;
        } else {
            this.voiceUrl = null;
        }

        this.autoAccepted = false;

        saveVoiceFile();
    }

    /**
     * Exceptions from release() are swallowed so that the field is always cleared, which lets
     * playNewOrderSound and handleTimeout create a new player later.
     */
    private void releasePlayer() {
        if (alertPlayer != null) {
            try {
                alertPlayer.release();
            } catch (Exception ignored) {
            }
            alertPlayer = null;
        }
    }

    @Override
    public String toString() {
        return "Order ID: " + orderId + "\nFrom: " + pickupAddress.getAddress() + "\nTo: " + destinationAddress.getAddress()
                + "\nTime to accept: " + timeToAccept + "\nVoice url: " + voiceUrl + "\nVoice file status: " + VoiceFilesManager.Companion.getInstance().getStatus(orderId);
    }

    public AddressFormatter getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(AddressFormatter destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public AddressFormatter getFromAddress() {
        return pickupAddress;
    }

    public void setFromAddress(AddressFormatter fromAddress) {
        this.pickupAddress = fromAddress;
    }

    /**
     * Adds a leading "+" when none is present, e.g. "3712345" becomes "+3712345". An empty string
     * returns early and keeps the previous phone, and null throws at contains().
     */
    public void setPhone(String phone) {
        String normalizedPhone = phone;
        if (!normalizedPhone.contains("+")) {
            if (normalizedPhone.length() == 0) {
                return;
            }
            normalizedPhone = "+" + phone;
        }
        this.phone = normalizedPhone;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZone() {
        return this.zone;
    }

    public void setStatusTime(Long statusTime) {
        this.statusTime = statusTime;
    }

    public Long getStatusTime() {
        return this.statusTime;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getExtraNote() {
        return this.extraNote;
    }

    public void setTariffName(String tariffName) {
        this.tariffName = tariffName;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPrice() {
        return this.price;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDistance() {
        return this.distance;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getRating() {
        return this.rating;
    }

    public void setPassengerLimit(Integer passengerLimit) {
        this.passengerLimit = passengerLimit;
    }

    public Integer getPassengerLimit() {
        return this.passengerLimit;
    }

    public void setAutoAccepted(Integer autoAccepted) {
        // 1 maps to true, any other number to false, and null stays null; isAutoAccepted reads
        // null as false.
        this.autoAccepted = autoAccepted != null ? autoAccepted == 1 : null;
    }

    public boolean isAutoAccepted() {
        return this.autoAccepted != null && this.autoAccepted;
    }

    /**
     * Runs a one-second countdown whose ticks maintain arrivalWarning and whose finish calls
     * handleTimeout. A non-positive value changes nothing, including any timer already running.
     */
    public void startAcceptTimer(long millis) {
        if (millis > 0) {
            this.timeToAccept = millis;
            this.acceptDeadline = System.currentTimeMillis() + this.timeToAccept;
            // Cancelling the previous countdown means a restart leaves only one timer able to call
            // handleTimeout.
            if (acceptTimer != null) {
                acceptTimer.cancel();
            }
            // Starts at 1 when MyApplication's timer is already stopped, else at 0 so that the
            // first tick after it stops can be detected.
            this.guardState = !MyApplication.isTimerStopped() ? 0 : 1;
            acceptTimer = new CountDownTimer(timeToAccept, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Raises the arrival warning for orders closer than 2 km once 20 s of the accept time have passed
                    if (guardState == 0 && MyApplication.isTimerStopped() && guardState == 0) {
                        // Seen once per timer: when the app's timer has just stopped, the guard
                        // moves to 1 and arrivalWarning ends false on this tick, whichever branch
                        // below it reaches.
                        guardState = 1;
                        if (!arrivalWarning) return;
                    } else {
                        if (arrivalWarning) return;
                        // No decision during the first 20 s: with 60,000 ms to accept and 39,000
                        // ms left, 21,000 ms have passed, so the check continues.
                        if ((timeToAccept - millisUntilFinished) <= 20000) return;
                        if (distanceKm != null && distanceKm < 2.0f && distanceKm > 0) {
                            // A reservation order (nonzero lead time) never raises the warning,
                            // even when it is close.
                            if (reservationLeadMillis != 0) {
                                arrivalWarning = false;
                                return;
                            } else {
                                // While the app's timer has not been seen stopped, a close order
                                // raises the warning at once.
                                if (guardState < 1) {
                                    arrivalWarning = true;
                                    return;
                                }
                                // After the guard reached 1, the warning is held back while both
                                // the app timer's elapsed time is at most 300,000 ms and uptime is
                                // at most 30,000 ms.
                                if (MyApplication.getTimerElapsed() <= 300000L && MyApplication.getUptime() <= 30000L) {
                                    return;
                                }
                                arrivalWarning = true;
                                return;
                            }
                        }
                    }
                    // Orders farther than 2 km, or with no computed distance, clear the warning
                    // here.
                    arrivalWarning = false;
                }

                @Override
                public void onFinish() {
                    // Fires when the countdown reaches zero; handleTimeout itself checks whether
                    // the order is still pending.
                    handleTimeout();
                }
            }.start();
        }
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setProfile(OrderTimer profile) {
        this.profile = profile;
    }

    public OrderTimer getProfile() {
        return this.profile;
    }

    public void setVoiceUrl(String voiceUrl) {
        // An invalid URL clears any previous one, and then saveVoiceFile requests nothing.
        this.voiceUrl = isHttpsUrl(voiceUrl) ? voiceUrl : null;
        saveVoiceFile();
    }

    public boolean hasVoiceUrl() {
        return isHttpsUrl(this.voiceUrl);
    }

    public VoiceDownloadState getVoiceStatus() {
        return VoiceFilesManager.Companion.getInstance().getStatus(orderId);
    }

    /**
     * Downloads are keyed by orderId, and getVoiceStatus and toString read the state back under
     * the same key.
     */
    public void saveVoiceFile() {
        if (hasVoiceUrl()) {
            VoiceFilesManager.Companion.getInstance().requestDownload(orderId, voiceUrl);
        }
    }

    private void deleteVoiceFile(String orderId) {
        VoiceFilesManager.Companion.getInstance().cancelDownload(orderId);
    }

    private boolean isHttpsUrl(String url) {
        return url != null && !url.isEmpty() && url.startsWith("https://");
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    public void setSessionRef(TripStatus sessionRef) {
        this.sessionRef = sessionRef;
    }

    public TripStatus getSessionRef() {
        return sessionRef;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getTariffName() {
        return this.tariffName;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public int getPassengers() {
        return this.passengers;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return this.comment;
    }

    public void setVehicleType(int vehicleType) {
        this.vehicleType = vehicleType;
    }

    public int getVehicleType() {
        return this.vehicleType;
    }

    /**
     * The server's estimated distance in km, kept in metres; -1 until one is set.
     */
    public void setDistanceHint(double distance) {
        this.distanceHint = (float) (distance * 1000);
    }

    public float getDistanceHint() {
        return this.distanceHint;
    }

    public void setPriceHint(Double price) {

    }

    public void validateDistance(Double distance) {
        distance.doubleValue();
    }

    /**
     * Builds a Location from the coordinates snapshotted by updateEstimate; null until an estimate
     * with a known fix has been stored.
     */
    private Location toLocation() {
        Double lat = getLatitude();
        Double lng = getLongitude();
        if (lat == null || lng == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    public long getTimeToAccept() {
        return timeToAccept;
    }

    public long getAcceptDeadline() {
        return acceptDeadline;
    }

    private void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    private void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setServerTime(long serverTime) {
    }

    public void setEtaMinutes(int etaMinutes) {
        this.etaMinutes = etaMinutes;
    }

    public int getEtaMinutes() {
        return this.etaMinutes;
    }

    public void setWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    public int getWaitSeconds() {
        return this.waitSeconds;
    }

    /**
     * True when updateEstimate stored the server's time to the pickup.
     */
    public boolean isPredictive() {
        return this.waitSeconds != -1;
    }

    public int getEstimatedTime() {
        return this.estimatedTime;
    }

    private Double latitude;

    private Double longitude;

    private void setAcceptedAt(Long acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    public Long getAcceptedAt() {
        return this.acceptedAt;
    }

    private Double getLatitude() {
        return this.latitude;
    }


    private Double getLongitude() {
        return this.longitude;
    }

    /**
     * Always stamps acceptedAt with the current time. A non-null value stores the ETA and
     * snapshots the last location, and null resets the ETA, the wait and the coordinates so that
     * isPredictive and isNearPickup turn false.
     */
    public void updateEstimate(Integer expectedSeconds) {
        setAcceptedAt(System.currentTimeMillis());
        if (expectedSeconds != null) {
            int seconds = expectedSeconds;
            // Rounds up to whole minutes: 61 s gives 2, 120 s gives 2 and 0 s gives 0.
            setEtaMinutes((int) Math.ceil(seconds / 60.0));
            setWaitSeconds(expectedSeconds);
            setServerTime(ServerTime.getInstance().getCurrentTime());
            Location loc = MyApplication.getInstance().lastLocation;
            if (loc != null) {
                // The snapshot is the driver's position when the estimate arrived; isNearPickup
                // later measures movement from it.
                setLatitude(loc.getLatitude());
                setLongitude(loc.getLongitude());
            } else {
                setLatitude(null);
                setLongitude(null);
            }
        } else {
            setEtaMinutes(-1);
            setWaitSeconds(-1);
            setLatitude(null);
            setLongitude(null);
        }
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getAddressLabel() {
        // When the destination is incomplete only the pickup is shown; otherwise the label reads
        // "pickup - destination".
        if (destinationAddress.isIncomplete()) {
            return pickupAddress.getAddress();
        }
        return pickupAddress.getAddress() + " - " + destinationAddress.getAddress();
    }


    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getReservationTimeText() {
        return reservationTimeText;
    }

    public void setReservationTimeText(String reservationTimeText) {
        this.reservationTimeText = reservationTimeText;
    }

    public long getReservationLeadMillis() {
        return reservationLeadMillis;
    }

    public void setReservationLeadMillis(long reservationLeadMillis) {
        this.reservationLeadMillis = reservationLeadMillis;
    }

    public Date getReservationDate() {
        return reservationDate;
    }

    public void setReservationDate(Date reservationDate) {
        this.reservationDate = reservationDate;
    }

    public CountDownTimer getReservationTimer() {
        return reservationTimer;
    }

    public void setReservationTimer(CountDownTimer reservationTimer) {
        this.reservationTimer = reservationTimer;
    }

    public CountDownTimer getReminderTimer() {
        return reminderTimer;
    }

    private CountDownTimer reservationTimer;

    public boolean isReservationActive() {
        return reservationActive;
    }

    public void setReservationActive(boolean reservationActive) {
        this.reservationActive = reservationActive;
    }

    public void startReservation(long millis, Date endDate) {
        // Non-positive durations do nothing. Otherwise the order is marked reserved, announced
        // with the same timeout action that handleTimeout uses, its voice download is cancelled
        // and a countdown is started.
        if (millis > 0) {
            boolean debug = AppFlags.enabled;
            if (debug) {
                Log.e("Reservation code", "init rezervation start");
            }
            reservationActive = true;
            reservationEnd = endDate;
            if (debug) {
                Log.e("Reservation code", "Reserve end date: " + reservationEnd);
            }
            Intent timeoutIntent = new Intent("ACTION_ORDER_TIMEOUT");
            timeoutIntent.putExtra("key", orderId);
            // Unlike handleTimeout, this broadcast also carries the address label so receivers can
            // name the held order.
            timeoutIntent.putExtra("address", getAddressLabel());
            context.sendBroadcast(timeoutIntent);
            deleteVoiceFile(orderId);
            setReservationTimer(new CountDownTimer(millis, 1000L) {
                @Override
                public void onTick(long ms) {
                }

                @Override
                public void onFinish() {
                    if (AppFlags.enabled) {
                        Log.e("Reservation code", "init rezervation end");
                    }
                    // When the hold ends the order is marked inactive and a refresh broadcast lets
                    // receivers redraw it.
                    reservationActive = false;
                    Intent refreshIntent = new Intent("ACTION_REFRESH_CONTENT");
                    refreshIntent.putExtra("key", orderId);
                    context.sendBroadcast(refreshIntent);
                }
            }.start());
        }
    }

    public boolean isReminderStarted() {
        return reminderStarted;
    }

    public void setReminderStarted(boolean reminderStarted) {
        this.reminderStarted = reminderStarted;
    }

    /**
     * Reports whether any mark lies in the interval between two consecutive tick values. For
     * example, previous 1,800,400 and current 1,799,900 cross 1,800,000, but a mark equal to
     * previous does not count because the test is strict.
     */
    private static boolean crossedAny(long previous, long current, long... marks) {
        for (long mark : marks) {
            if (previous > mark && current <= mark) {
                return true;
            }
        }
        return false;
    }

    public void startReminder(long millis) {
        setReminderStarted(true);
        // Starts a broadcast countdown and marks the reminder as started; a 1 ms interval keeps
        // ticks close together, and crossedAny catches each mark even when no tick lands exactly
        // on it.
        reminderTimer = new CountDownTimer(millis, 1L) {
            int tickCount = 0;
            // Starting one above millis lets a mark equal to the full duration fire on the first
            // tick.
            long previousMs = millis + 1;

            @Override
            public void onTick(long ms) {
                tickCount++;
                // reminders at fixed remaining times
                if (crossedAny(previousMs, ms, 1800000, 1500000,
                        1200000, 1080000, 960000, 840000, 780000, 720000, 660000)) {
                    Intent statusBarIntent = new Intent("Rezervation");
                    statusBarIntent.putExtra("orderID", orderId);
                    statusBarIntent.putExtra("last", false);
                    context.sendBroadcast(statusBarIntent);
                    tickCount = 0;
                }
                previousMs = ms;
            }

            @Override
            public void onFinish() {
                // The final reminder carries last=true so receivers can tell it apart from the
                // intermediate ones.
                Intent statusBarIntent = new Intent("Rezervation");
                statusBarIntent.putExtra("orderID", orderId);
                statusBarIntent.putExtra("last", true);
                context.sendBroadcast(statusBarIntent);
            }
        }.start();
    }

    public void playNewOrderSound() {
        // While a player exists, whether for a new-order sound or a timeout sound, no new sound is
        // started.
        if (alertPlayer == null) {
            try {
                // With an order already in progress and the app timer stopped, the sound plays
                // only when the main activity class is AdActivity.
                if (app.getCurrentOrder() != null && MyApplication.isTimerStopped()) {
                    if (app.mainActivityClass == null || app.mainActivityClass != AdActivity.class) {
                        return;
                    }
                }
                alertPlayer = MediaPlayer.create(context, R.raw.new_order);
                alertPlayer.start();
                // On completion the player is stopped, reset and released, then releasePlayer
                // clears the field so later sounds can play.
                alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mp != null) {
                            try {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                }
                                mp.reset();
                                mp.release();
                            } catch (Exception ignored) {
                            }
                        }
                        releasePlayer();
                    }
                });
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Pushes NoAdsDate to 15 s from now but never moves it earlier; a stored later
                // date is kept as it is.
                long date = prefs.getLong("NoAdsDate", 0L);
                long noAdsUntil = System.currentTimeMillis() + 15000;
                if (date < noAdsUntil) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("NoAdsDate", noAdsUntil);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when the accept countdown finishes. Nothing happens for a confirmed order or one
     * already gone from the app's full list, so a second call after removal has no effect.
     */
    public void handleTimeout() {
        try {
            // Checked before the removal below, because the broadcast and the sound depend on
            // whether the order was being shown.
            boolean displayed = app.getOrderToShow(orderId) != null;
            if (!isConfirmed() && app.getOrderFromAll(orderId) != null) {
                // The timeout sound plays only for a shown order while the driver has no current
                // order and no other sound is playing.
                if (displayed && app.getCurrentOrder() == null && alertPlayer == null) {
                    try {
                        alertPlayer = MediaPlayer.create(context, R.raw.timeout);
                        alertPlayer.start();
                        alertPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (mp != null) {
                                    try {
                                        if (mp.isPlaying()) {
                                            mp.stop();
                                        }
                                        mp.reset();
                                        mp.release();
                                    } catch (Exception ignored) {
                                    }
                                }
                                releasePlayer();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                app.saveLastAction(app.getApplicationContext(), "order timeout");
                // The removal is posted to the main looper, so the lists change on the main
                // thread, after this method has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {

                        app.removeOrderFromAll(orderId);
                        app.removeOrderToShow(orderId);
                    }
                });

                Intent statusBarIntent = new Intent("ACTION_ORDER_TIMEOUT");
                statusBarIntent.putExtra("key", orderId);
                // ChangeDriverStatus=true is added only for a displayed order whose arrival
                // warning was raised.
                if (displayed && arrivalWarning) {
                    statusBarIntent.putExtra("ChangeDriverStatus", true);
                }
                context.sendBroadcast(statusBarIntent);
                // Cancels any pending voice download for the order, the same step startReservation
                // takes.
                deleteVoiceFile(orderId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public String getDistanceLabel() {
        return distanceLabel;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public Float getDistanceKm() {
        return distanceKm;
    }

    public void startSystemAlert() {
        Context context = this.context;
        // The overlay service starts only while the app's timer is running, a context is set and
        // overlay permission is granted.
        if (!MyApplication.isTimerStopped() && context != null && PermissionUtils.canDrawOverlays(context)) {
            context.startService(SystemAlertService.createIntent(context, orderId));
        }
    }

    /**
     * True only when both the location snapshotted by updateEstimate and the current last fix
     * exist and lie within 500 m of each other.
     */
    public boolean isNearPickup() {
        Location pickupLocation = toLocation();
        Location currentLocation = MyApplication.getInstance().lastLocation;
        return pickupLocation != null && currentLocation != null &&
                pickupLocation.distanceTo(currentLocation) <= 500f;
    }

}
