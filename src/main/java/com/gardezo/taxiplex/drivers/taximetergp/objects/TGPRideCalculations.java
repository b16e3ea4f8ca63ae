/*
 * Keeps the running meter state of one ride, keyed by an order id, and turns it into a fare.
 * Callers feed it distances, speeds, accuracies, counters and changes in GPS, network and rabbit
 * connection state. Idle time and each kind of outage are kept as a start timestamp for the open
 * interval plus a total of closed intervals, and setPaidRideEnd closes them all at once.
 * calculatePrice adds the accumulated distance pay, whole idle seconds times the rate's idle
 * price, and the start price, picking the normal or the EIS inputs by eisEnabled and eisUsed, then
 * stores the results back into the object. Every instance field is volatile and every setter,
 * adder and incrementer is synchronized, and the whole state round-trips through a Parcel in one
 * fixed field order.
 */
package com.gardezo.taxiplex.drivers.taximetergp.objects;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.records.helpers.RemoteLogger;
import com.gardezo.taxiplex.drivers.util.ServerTime;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Instances come either from the public constructor for a new order or from CREATOR when Android
 * rebuilds one from a Parcel; these two constructors are the only ways to build one.
 */
public class TGPRideCalculations implements Parcelable {

    /**
     * Android uses CREATOR to rebuild saved instances. createFromParcel hands the Parcel to the
     * protected constructor, which only works if it reads fields in exactly the order
     * writeToParcel wrote them.
     */
    public static final Creator<TGPRideCalculations> CREATOR = new Creator<TGPRideCalculations>() {
        @Override
        public TGPRideCalculations createFromParcel(Parcel source) {
            return new TGPRideCalculations(source);
        }

        @Override
        public TGPRideCalculations[] newArray(int size) {
            return new TGPRideCalculations[size];
        }
    };
    /**
     * The tag is parcelled, so a restored instance keeps the tag it was saved with.
     */
    private volatile String logTag = TGPRideCalculations.class.getSimpleName();
    /**
     * Null turns off both logMessage and logDebug; 1 and 2 select the verbose and trace paths; any
     * other value logs nothing.
     */
    private volatile Integer logLevel = null;
    private volatile String orderId = null;
    /**
     * For idleStart and the three disabled or disconnected start fields, 0 means no interval is
     * open. A non-zero value is the time the interval began, and the matching total field holds
     * only intervals that have already closed.
     */
    private volatile long idleStart;
    private volatile long idleTime;
    private volatile double speedSum;
    private volatile double accuracySum;
    private volatile int speedCount;
    private volatile int accuracyCount;
    private volatile long lastFixTime;
    private volatile long lastEventTime;
    /**
     * In EIS mode getIdleTime returns the span between these two times instead of the idleTime
     * total; a paidRideEnd of 0 means no end has been set.
     */
    private volatile long paidRideStart;
    private volatile long paidRideEnd;
    private volatile TGPRideRate rate = null;
    private volatile Location startLocation = null;
    private volatile Location gpsLocation = null;
    private volatile Location networkLocation = null;
    private volatile Location lastLocation = null;
    private volatile Location endLocation = null;
    private volatile float gpsDistance;
    private volatile float paidDistance;
    private volatile float distanceTotal;
    /**
     * Used in place of paidDistance whenever eisEnabled or eisUsed is true, both in calculatePrice
     * and in getAveragePriceKm.
     */
    private volatile float paidDistanceEis;
    private volatile float extraValue;
    private volatile boolean gpsEnabled;
    private volatile long gpsDisabledStart;
    private volatile long gpsDisabledTotal;
    private volatile long gpsLossTime;
    private volatile boolean rideFlag;
    private volatile boolean networkEnabled;
    private volatile long networkDisabledStart;
    private volatile long networkDisabledTotal;
    /**
     * The public constructor sets this true while the GPS and network flags start false, so a
     * fresh ride counts no rabbit outage until setRabbitConnected(false) is called.
     */
    private volatile boolean rabbitConnected;
    private volatile long rabbitDisconnectedStart;
    private volatile long rabbitDisconnectedTotal;
    /**
     * If either of these two flags is true, pricing, idle time and average price per km switch to
     * the EIS inputs; only when both are false is the normal path used.
     */
    private volatile boolean eisEnabled;
    private volatile boolean eisUsed;
    /**
     * Grown only by addDistancePay at the price per km in force at each call; calculatePrice adds
     * it as it stands and never recomputes it from a distance.
     */
    private volatile double distancePay;
    private volatile int rideType;
    private volatile long stopCount;
    private volatile long turnCount;
    private volatile long waitCount;
    private volatile long jumpCount;
    private volatile long gapCount;
    private volatile long bounceCount;
    private volatile long restartCount;
    /**
     * Null means unset for these boxed fields; writeToParcel writes a presence byte before each
     * one so that null survives the round trip.
     */
    private volatile Float maxSpeed = null;
    private volatile Float minSpeed = null;
    private volatile Long extraTime = null;
    private volatile Double rateFactor = null;
    private volatile Double discount = null;
    private volatile float speedLimit;
    private volatile float averageSpeed;
    private volatile long priceTime;
    private volatile double priceTotal;
    private volatile boolean priceFinal;

    /**
     * Each read must match writeToParcel in position and type. If one field is added or moved on
     * only one side, every later field is read from the wrong bytes. For logLevel and the five
     * boxed fields at the end, a leading byte of 0 means null and no value follows.
     */
    protected TGPRideCalculations(Parcel in) {
        this.logTag = in.readString();
        if (in.readByte() == 0) {
            logLevel = null;
        } else {
            logLevel = in.readInt();
        }
        this.orderId = in.readString();
        this.idleStart = in.readLong();
        this.idleTime = in.readLong();
        this.speedSum = in.readDouble();
        this.accuracySum = in.readDouble();
        this.speedCount = in.readInt();
        this.accuracyCount = in.readInt();
        this.lastFixTime = in.readLong();
        this.lastEventTime = in.readLong();
        this.paidRideStart = in.readLong();
        this.paidRideEnd = in.readLong();
        // readValue restores the rate and each Location, including nulls, because writeValue
        // records a null marker for them.
        this.rate = (TGPRideRate) in.readValue(TGPRideRate.class.getClassLoader());
        this.startLocation = (Location) in.readValue(Location.class.getClassLoader());
        this.gpsLocation = (Location) in.readValue(Location.class.getClassLoader());
        this.networkLocation = (Location) in.readValue(Location.class.getClassLoader());
        this.lastLocation = (Location) in.readValue(Location.class.getClassLoader());
        this.endLocation = (Location) in.readValue(Location.class.getClassLoader());
        this.gpsDistance = in.readFloat();
        this.paidDistance = in.readFloat();
        this.distanceTotal = in.readFloat();
        this.paidDistanceEis = in.readFloat();
        this.extraValue = in.readFloat();
        this.gpsEnabled = in.readByte() != 0;
        this.gpsDisabledStart = in.readLong();
        this.gpsDisabledTotal = in.readLong();
        this.gpsLossTime = in.readLong();
        this.rideFlag = in.readByte() != 0;
        this.networkEnabled = in.readByte() != 0;
        this.networkDisabledStart = in.readLong();
        this.networkDisabledTotal = in.readLong();
        this.rabbitConnected = in.readByte() != 0;
        this.rabbitDisconnectedStart = in.readLong();
        this.rabbitDisconnectedTotal = in.readLong();
        this.eisEnabled = in.readByte() != 0;
        this.eisUsed = in.readByte() != 0;
        this.distancePay = in.readDouble();
        this.rideType = in.readInt();
        this.stopCount = in.readLong();
        this.turnCount = in.readLong();
        this.waitCount = in.readLong();
        this.jumpCount = in.readLong();
        this.gapCount = in.readLong();
        this.bounceCount = in.readLong();
        this.restartCount = in.readLong();
        this.maxSpeed = in.readByte() == 0 ? null : in.readFloat();
        this.minSpeed = in.readByte() == 0 ? null : in.readFloat();
        this.extraTime = in.readByte() == 0 ? null : in.readLong();
        this.rateFactor = in.readByte() == 0 ? null : in.readDouble();
        this.discount = in.readByte() == 0 ? null : in.readDouble();
        this.speedLimit = in.readFloat();
        this.averageSpeed = in.readFloat();
        this.priceTime = in.readLong();
        this.priceTotal = in.readDouble();
        this.priceFinal = in.readByte() != 0;
    }

    /**
     * Starts a ride with every counter, distance, total and interval timestamp at zero, no
     * locations, rideType -1 and priceFinal false. The rate may be null; in that case
     * calculatePrice returns 0 and stores nothing until setRate supplies one.
     */
    public TGPRideCalculations(Integer logLevel, String orderId, TGPRideRate rate) {
        this.logLevel = logLevel;
        this.orderId = orderId;
        this.rate = rate;

        this.idleStart = 0;
        this.idleTime = 0;
        this.rideFlag = false;
        this.speedSum = 0;
        this.speedCount = 0;
        this.accuracySum = 0;
        this.accuracyCount = 0;
        this.lastFixTime = 0;
        this.lastEventTime = 0;
        this.paidRideStart = 0;
        this.paidRideEnd = 0;

        this.startLocation = null;
        this.gpsLocation = null;
        this.networkLocation = null;
        this.lastLocation = null;
        this.endLocation = null;
        this.gpsDistance = 0;
        this.paidDistance = 0;
        this.distanceTotal = 0;
        this.paidDistanceEis = 0;
        this.extraValue = 0;

        this.gpsEnabled = false;
        this.gpsDisabledStart = 0;
        this.gpsDisabledTotal = 0;
        this.gpsLossTime = 0;

        this.networkEnabled = false;
        this.networkDisabledStart = 0;
        this.networkDisabledTotal = 0;

        this.rabbitConnected = true;
        this.rabbitDisconnectedStart = 0;
        this.rabbitDisconnectedTotal = 0;

        this.eisEnabled = false;
        this.eisUsed = false;
        this.distancePay = 0;

        this.rideType = -1;
        this.stopCount = 0;
        this.turnCount = 0;
        this.waitCount = 0;
        this.jumpCount = 0;
        this.gapCount = 0;
        this.bounceCount = 0;
        this.restartCount = 0;

        this.maxSpeed = null;
        this.minSpeed = null;
        this.extraTime = null;
        this.rateFactor = null;
        this.discount = null;

        this.speedLimit = 0;
        this.averageSpeed = 0;
        this.priceTime = 0;
        this.priceTotal = 0;
        this.priceFinal = false;
    }

    /**
     * Always stores the flag. With isCalc false it also tracks outage time: false opens an
     * interval at the current ServerTime unless one is already open, and true folds an open
     * interval into networkDisabledTotal. For example, a disable at 10000 and a re-enable at 25000
     * add 15000. Repeated false calls keep the earliest start, and true with nothing open changes
     * no total. Every caller in this class passes isCalc false.
     */
    private synchronized void updateNetworkEnabled(boolean isNetworkEnabled, boolean isCalc) {
        networkEnabled = isNetworkEnabled;

        if (!isCalc) {
            logMessage("setNetworkEnabled() isEnabled=" + isNetworkEnabled);
            if (networkEnabled) {
                if (networkDisabledStart != 0) {
                    // Network reenabled
                    networkDisabledTotal = networkDisabledTotal + (ServerTime.getInstance().getCurrentTime() - networkDisabledStart);
                    networkDisabledStart = 0;
                    logMessage("setNetworkEnabled() network reenabled, mNetworkDisabledTimeTotal=" + networkDisabledTotal);
                } else {
                    // Network wasnt disabled, all OK
                    logMessage("setNetworkEnabled() network wasnt disabled before");
                }
            } else {
                if (networkDisabledStart == 0) {
                    // Set disabled start time
                    networkDisabledStart = ServerTime.getInstance().getCurrentTime();
                    logMessage("setNetworkEnabled() set mNetworkDisabledTime to current time");
                } else {
                    // Network already disabled
                    logMessage("setNetworkEnabled() network already disabled");
                }
            }
        }
    }

    /**
     * Works like updateNetworkEnabled for rabbitDisconnectedTotal. A disconnect at 5000 and a
     * reconnect at 8000 add 3000, and a second disconnect while one is open keeps the first start
     * time.
     */
    private synchronized void updateRabbitConnected(boolean isRabbitConnected, boolean isCalc) {
        rabbitConnected = isRabbitConnected;

        if (!isCalc) {
            logMessage("setRabbitConnected() isConnected=" + isRabbitConnected);
            if (rabbitConnected) {
                if (rabbitDisconnectedStart != 0) {
                    // Rabbit reconnected
                    rabbitDisconnectedTotal = rabbitDisconnectedTotal + (ServerTime.getInstance().getCurrentTime() - rabbitDisconnectedStart);
                    rabbitDisconnectedStart = 0;
                    logMessage("setRabbitConnected() rabbit recoonected, mRabbitDisconnectedTime=" + rabbitDisconnectedTotal);
                } else {
                    // Rabbit wasnt disconnected, all OK
                    logMessage("setRabbitConnected() rabbit wasnt disconnected before");
                }
            } else {
                if (rabbitDisconnectedStart == 0) {
                    // Set disconnect start time
                    rabbitDisconnectedStart = ServerTime.getInstance().getCurrentTime();
                    logMessage("setRabbitConnected() set mRabbitDisconnectedTime to current time");
                } else {
                    // Rabbit already disconnected
                    logMessage("setRabbitConnected() rabbity already disconnected");
                }
            }
        }
    }

    /**
     * Closes every open interval (idle, GPS, network and rabbit) at endTime, so that getters
     * called later without an end time see complete totals. Each start is reset to 0, so a second
     * call with a later endTime adds nothing more. For example, idleStart 40000 and endTime 100000
     * add 60000 to idleTime. An endTime of 0 leaves all intervals open.
     */
    private synchronized void endTimeCalculations(long endTime) {
        logMessage("endTimeCalculations() endTime=" + endTime);
        if (idleStart != 0 && endTime != 0) {
            idleTime += endTime - idleStart;
            idleStart = 0;
        }
        if (gpsDisabledStart != 0 && endTime != 0) {
            gpsDisabledTotal += endTime - gpsDisabledStart;
            gpsDisabledStart = 0;
        }
        if (networkDisabledStart != 0 && endTime != 0) {
            networkDisabledTotal += endTime - networkDisabledStart;
            networkDisabledStart = 0;
        }
        if (rabbitDisconnectedStart != 0 && endTime != 0) {
            rabbitDisconnectedTotal += endTime - rabbitDisconnectedStart;
            rabbitDisconnectedStart = 0;
        }
    }

    /**
     * Differs from logMessage in that Flags.DEBUG also turns on Logcat output and nothing is sent
     * to RemoteLogger; both levels write through Log.e.
     */
    private void logDebug(String message) {
        if (message != null && logLevel != null) {
            switch (logLevel) {
                case 1:
                    if (Flags.DEBUG || MyApplication.isVerboseLogging()) {
                        Log.e(logTag, message);
                    }
                    break;

                case 2:
                    if (Flags.DEBUG || MyApplication.isTraceLogging()) {
                        Log.e(logTag, message);
                    }
                    break;

                default:
                    // Do nothing
                    break;
            }
        }
    }

    /**
     * Works like updateNetworkEnabled for gpsDisabledTotal. GPS loss time is kept apart from this
     * total and is grown only by addGpsLossTime.
     */
    private synchronized void updateGpsProviderEnabled(boolean isGpsProviderEnabled, boolean isCalc) {
        gpsEnabled = isGpsProviderEnabled;

        if (!isCalc) {
            logMessage("setGPSProviderEnabled() isEnabled=" + isGpsProviderEnabled);

            if (gpsEnabled) {
                if (gpsDisabledStart != 0) {
                    // GPS reenabled
                    gpsDisabledTotal = gpsDisabledTotal + (ServerTime.getInstance().getCurrentTime() - gpsDisabledStart);
                    gpsDisabledStart = 0;
                    logMessage("setGPSProviderEnabled() GPS provider reenabled, mGPSProviderDisabledTimeTotal=" +
                            gpsDisabledTotal);
                } else {
                    // GPS wasnt disabled, all OK
                    logMessage("setGPSProviderEnabled() GPS provider wasnt disabled before");
                }
            } else {
                if (gpsDisabledStart == 0) {
                    // Set disabled start time
                    gpsDisabledStart = ServerTime.getInstance().getCurrentTime();
                    logMessage("setGPSProviderEnabled() set mGPSProviderDisabledTime to current time");
                } else {
                    // GPS already disabled
                    logMessage("setGPSProviderEnabled() GPS provider already disabled");
                }
            }
        }
    }

    /**
     * Returns the closed total plus any open interval up to endTime, without closing it. For
     * example, a total of 5000 with an interval opened at 20000 and endTime 26000 gives 11000.
     * With endTime 0 or no open interval the result is just the closed total.
     */
    public long getNetworkDisabledTotal(long endTime) {
        long time = networkDisabledTotal;
        if (networkDisabledStart != 0 && endTime != 0) {
            time += endTime - networkDisabledStart;
        }
        return time;
    }

    public synchronized void setEndLocation(Location endLocation) {
        this.endLocation = endLocation;
    }

    public String getOrderId() {
        return orderId;
    }

    public synchronized void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public float getPaidDistance() {
        return paidDistance;
    }

    public synchronized void setNetworkLocation(Location networkLocation) {
        this.networkLocation = networkLocation;
    }

    public float getPaidDistanceEis() {
        return paidDistanceEis;
    }

    public synchronized void setNetworkEnabled(boolean isNetworkEnabled) {
        updateNetworkEnabled(isNetworkEnabled, false);
    }

    public float getDistanceTotal() {
        return distanceTotal;
    }

    public long getPaidRideEnd() {
        return paidRideEnd;
    }

    /**
     * With amend true the argument replaces the whole total, and with amend false it is added. The
     * other add methods follow the same rule.
     */
    public synchronized void addPaidDistance(float distance, boolean amend) {
        if (!amend) {
            paidDistance += distance;
        } else {
            paidDistance = distance;
        }
    }

    public long getPaidRideStart() {
        return paidRideStart;
    }

    public synchronized void addPaidDistanceEis(float distance, boolean amend) {
        if (!amend) {
            paidDistanceEis += distance;
        } else {
            paidDistanceEis = distance;
        }
    }

    /**
     * Runs calculatePrice with logging on. isUpdateVariables decides whether an open idle interval
     * counts up to the current time.
     */
    public double getPriceTotalLogged(boolean isUpdateVariables) {
        return calculatePrice(true, isUpdateVariables);
    }

    public synchronized void addDistanceTotal(float distance, boolean amend) {
        if (!amend) {
            distanceTotal += distance;
        } else {
            distanceTotal = distance;
        }
    }

    /**
     * Builds the fare as distance pay plus whole idle seconds times the idle price plus the start
     * price. Each part is skipped when its rate price is null or not positive, and the distance
     * part is also skipped when the active mode's distance is 0. The method takes no lock itself;
     * each stored result is written through its own synchronized setter, and with a null rate the
     * method returns 0 and stores nothing.
     */
    public double calculatePrice(boolean logResult, boolean isUpdateVariables) {
        // The current time is read once, so the idle part and the logged totals of one call all
        // use the same moment.
        long time = ServerTime.getInstance().getCurrentTime();
        double price = 0;
        long timeForPrice = 0;

        if (rate != null) {

            if (logResult) {
                logMessage("getPriceTotal() -------------------- ");
            }

            // Calculating cost of ride distance
            if (!eisEnabled && !eisUsed) {
                if (paidDistance > 0 && rate.getPriceKm() != null && rate.getPriceKm() > 0) {
                    price += distancePay;

                    if (logResult) {
                        logMessage("getPriceTotal() distancePay=" + distancePay + "; paidRideDistance (km)=" + paidDistance / 1000 + "; current priceKm=" + rate.getPriceKm());
                    }
                } else {
                    if (logResult) {
                        logMessage("getPriceTotal() distancePay=0");
                    }
                }
            } else {
                if (paidDistanceEis > 0 && rate.getPriceKm() != null && rate.getPriceKm() > 0) {
                    price += distancePay;

                    if (logResult) {
                        logMessage("getPriceTotal() distancePay=" + distancePay + "; paidRideDistanceEIS (km)=" + paidDistanceEis / 1000 + "; current priceKm=" + rate.getPriceKm());
                    }
                } else {
                    if (logResult) {
                        logMessage("getPriceTotal() distancePay=0");
                    }
                }
            }

            // Calculating cost of stopping time
            if (!eisEnabled && !eisUsed) {
                if (isUpdateVariables) {
                    timeForPrice = getIdleTime(time);
                    if (timeForPrice > 0 && rate.getPriceIdleSecond() != null && rate.getPriceIdleSecond() > 0) {
                        // Integer division drops any part of a second: 125400 ms gives 125 s,
                        // which at an idle price of 0.05 adds 6.25.
                        long s = timeForPrice / 1000;
                        price += s * rate.getPriceIdleSecond();

                        if (logResult) {
                            logMessage("getPriceTotal() idlePay=" + s + "*" + rate.getPriceIdleSecond() + "=" + s * rate.getPriceIdleSecond());
                        }
                    } else {
                        if (logResult) {
                            logMessage("getPriceTotal() idlePay=0");
                        }
                    }
                } else {
                    timeForPrice = idleTime;
                    if (timeForPrice > 0 && rate.getPriceIdleSecond() != null && rate.getPriceIdleSecond() > 0) {
                        long s = timeForPrice / 1000;
                        price += s * rate.getPriceIdleSecond();

                        if (logResult) {
                            logMessage("getPriceTotal() idlePay=" + s + "*" + rate.getPriceIdleSecond() + "=" + s * rate.getPriceIdleSecond());
                        }
                    } else {
                        if (logResult) {
                            logMessage("getPriceTotal() idlePay=0");
                        }
                    }
                }
            } else {
                // In EIS mode getIdleTime returns the span from paidRideStart either to now (when
                // updating) or to paidRideEnd, and ignores idleStart and idleTime.
                timeForPrice = getIdleTime(isUpdateVariables ? time : 0);
                if (timeForPrice > 0 && rate.getPriceIdleSecond() != null && rate.getPriceIdleSecond() > 0) {
                    long s = timeForPrice / 1000;
                    price += s * rate.getPriceIdleSecond();

                    if (logResult) {
                        logMessage("getPriceTotal() idlePay=" + s + "*" + rate.getPriceIdleSecond() + "=" + s * rate.getPriceIdleSecond());
                    }
                } else {
                    if (logResult) {
                        logMessage("getPriceTotal() idlePay=0");
                    }
                }
            }

            // Adding start ride price
            if (rate.getPriceStart() != null && rate.getPriceStart() > 0) {
                price += rate.getPriceStart();

                if (logResult) {
                    logMessage("getPriceTotal() priceStart=" + rate.getPriceStart());
                }
            } else {
                if (logResult) {
                    logMessage("getPriceTotal() priceStart=0");
                }
            }

            // Results are stored only inside the rate check, so without a rate the stored
            // priceTotal and priceTime keep their previous values.
            setPriceTotal(price);
            setPriceTime(timeForPrice);
            setSpeedLimit(paidDistance);
            setAverageSpeed(paidDistanceEis);
        }

        if (logResult) {
            if (!isUpdateVariables) {
                // Without an update, time is zeroed so that the logged idle time and outage totals
                // leave out open intervals, which matches the figures the price was built from.
                time = 0;
            }
            if (!eisEnabled && !eisUsed) {
                logMessage("getPriceTotal() priceTotal(eur)=" + price + "; rideDistance(km)=" + String.format("%.4f", paidDistance / 1000) + "; idleTime(s)=" + getIdleTime(time) / 1000);
            } else {
                logMessage("getPriceTotal() priceTotal(eur)=" + price + "; rideDistance(km)=" + String.format("%.4f", paidDistanceEis / 1000) + "; idleTime(s)=" + getIdleTime(isUpdateVariables ? time : 0) / 1000);
            }

            logMessage("getPriceTotal() mGPSProviderDisabledTimeTotal=" +
                    getGpsDisabledTotal(time) / 1000 + " (s)");
            logMessage("getPriceTotal() mGPSProviderLossTime=" +
                    getGpsLossTime() / 1000 + " (s)");
            logMessage("getPriceTotal() mNetworkDisabledTimeTotal=" +
                    getNetworkDisabledTotal(time) / 1000 + " (s)");
            logMessage("getPriceTotal() mRabbitDisconnectedTimeTotal=" +
                    getRabbitDisconnectedTotal(time) / 1000 + " (s)");

            logMessage("getPriceTotal() -------------------- ");
        }

        return price;
    }

    /**
     * A non-zero end closes every open idle and outage interval at that same time through
     * endTimeCalculations. An end of 0 is stored but leaves all intervals open.
     */
    public synchronized void setPaidRideEnd(long paidRideEnd) {
        logDebug("setPaidRideEnd() rideEnd=" + paidRideEnd);
        this.paidRideEnd = paidRideEnd;
        if (paidRideEnd != 0) {
            endTimeCalculations(paidRideEnd);
        }
    }

    public long getPriceTime() {
        return priceTime;
    }

    /**
     * Only stores the time; in EIS mode getIdleTime measures from it, and when it is 0 that time
     * is reported as 0.
     */
    public synchronized void setPaidRideStart(long paidRideStart) {
        logDebug("setPaidRideStart() rideStart=" + paidRideStart);
        this.paidRideStart = paidRideStart;
    }

    public float getSpeedLimit() {
        return speedLimit;
    }

    /**
     * Adds the value divided by 1000 times priceKm. For example, 2500 with priceKm 0.8 adds 2.0.
     * Nothing is added when the value is not positive, the rate is null, or priceKm is null or not
     * positive.
     */
    public synchronized void addDistancePay(double price) {
        if (price > 0 && rate != null) {
            if (rate.getPriceKm() != null && rate.getPriceKm() > 0) {
                distancePay += ((price / 1000) * rate.getPriceKm());
            }
        }

        // When the rate or its priceKm is missing, this reports the order through a Crashlytics
        // log line and an Analytics event. Any exception raised while reporting is swallowed, so
        // the caller never sees it.
        try {
            if ((rate == null || rate.getPriceKm() == null)
                    && Flags.TRUE
            ) {
                FirebaseCrashlytics.getInstance().log("Caught crash"
                        + ", order id=" + orderId
                        + ", currentRate is null=" + (rate == null ? "true" : "false")
                        + ", priceKm is null=" + ((rate != null && rate.getPriceKm() == null) ? "true" : "false")
                        + ", app version=" + "2.91");

                Bundle params = new Bundle();
                params.putString("currentRate_is_null", (rate == null ? "true" : "false"));
                params.putString("priceKm_is_null", ((rate != null && rate.getPriceKm() == null) ? "true" : "false"));
                params.putString("app_version", "2.91");
                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Crashed", params);
            }
        } catch (Exception ignored) {
        }
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public synchronized void setPriceTime(long priceTime) {
        this.priceTime = priceTime;
    }

    public double getPriceTotal() {
        return priceTotal;
    }

    public synchronized void setSpeedLimit(float speedLimit) {
        this.speedLimit = speedLimit;
    }

    /**
     * Returns the closed rabbit outage total only; an outage still open is not counted.
     */
    public long getRabbitDisconnectedTime() {
        return getRabbitDisconnectedTotal(0);
    }

    public synchronized void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    /**
     * Works like getNetworkDisabledTotal: closed total plus any open interval up to a non-zero
     * endTime, left open.
     */
    public long getRabbitDisconnectedTotal(long endTime) {
        long time = rabbitDisconnectedTotal;
        if (rabbitDisconnectedStart != 0 && endTime != 0) {
            time += endTime - rabbitDisconnectedStart;
        }
        return time;
    }

    public synchronized void setPriceTotal(double priceTotal) {
        this.priceTotal = priceTotal;
    }

    public Long getExtraTime() {
        return extraTime;
    }

    public synchronized void setRabbitConnected(boolean isRabbitConnected) {
        updateRabbitConnected(isRabbitConnected, false);
    }

    public Float getMaxSpeed() {
        return maxSpeed;
    }

    public Float getMinSpeed() {
        return minSpeed;
    }

    public synchronized void setExtraTime(Long extraTime) {
        this.extraTime = extraTime;
    }

    public Double getDiscount() {
        return discount;
    }

    public synchronized void setMaxSpeed(Float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getRateFactor() {
        return rateFactor;
    }

    public synchronized void setMinSpeed(Float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public long getTurnCount() {
        return turnCount;
    }

    public synchronized void setDiscount(Double discount) {
        this.discount = discount;
    }

    public long getJumpCount() {
        return jumpCount;
    }

    public synchronized void setRateFactor(Double rateFactor) {
        this.rateFactor = rateFactor;
    }

    public long getWaitCount() {
        return waitCount;
    }

    /**
     * Same amend rule as addPaidDistance: true replaces the value, false adds to it.
     */
    public synchronized void addExtraValue(float value, boolean amend) {
        if (!amend) {
            extraValue += value;
        } else {
            extraValue = value;
        }
    }

    public long getGapCount() {
        return gapCount;
    }

    public long getStopCount() {
        return stopCount;
    }

    public float getExtraValue() {
        return extraValue;
    }

    /**
     * This class has no other code that changes these counters; only the constructors set them, to
     * zero or to the parcelled values.
     */
    public synchronized void incrementTurnCount() {
        turnCount++;
    }

    /**
     * Reports price per km with exactly four decimals and a '.' separator whatever the device
     * locale. It uses the real ratio once both distancePay and the active mode's distance are
     * positive, then falls back to the rate's priceKm, and finally to the literal "0.00", which
     * has only two decimals.
     */
    public String getAveragePriceKm() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("0.0000", symbols);

        double result;

        if (!eisEnabled && !eisUsed) {
            // Calculating in normal circumstances
            if (distancePay > 0 && paidDistance > 0) {
                // Float division by 1000 turns the distance into km. For example, distancePay 6.0
                // over 7500 gives 6 / 7.5 = 0.8, formatted as "0.8000".
                result = distancePay / (paidDistance / 1000.0F);
                return decimalFormat.format(result);
            } else if (rate != null && rate.getPriceKm() != null) {
                return decimalFormat.format(rate.getPriceKm());
            } else {
                return "0.00";
            }
        } else {
            // Using EIS results
            if (distancePay > 0 && paidDistanceEis > 0) {
                result = distancePay / (paidDistanceEis / 1000.0F);
                return decimalFormat.format(result);
            } else if (rate != null && rate.getPriceKm() != null) {
                return decimalFormat.format(rate.getPriceKm());
            } else {
                return "0.00";
            }
        }
    }

    public synchronized void incrementJumpCount() {
        jumpCount++;
    }

    /**
     * The mean of the values added without amend; with no samples it returns 0 instead of dividing
     * by zero. For example, a sum of 30 over a count of 3 gives 10.
     */
    public double getSpeedAverage() {
        if (speedCount == 0) {
            return 0.00;
        }
        return speedSum / speedCount;
    }

    public synchronized void incrementWaitCount() {
        waitCount++;
    }

    /**
     * Same as getSpeedAverage, for accuracy samples.
     */
    public double getAccuracyAverage() {
        if (accuracyCount == 0) {
            return 0.00;
        }
        return accuracySum / accuracyCount;
    }

    public synchronized void incrementGapCount() {
        gapCount++;
    }

    public boolean isEisUsed() {
        return eisUsed;
    }

    public synchronized void incrementStopCount() {
        stopCount++;
    }

    public TGPRideRate getRate() {
        return rate;
    }

    public boolean isPriceFinal() {
        return priceFinal;
    }

    public float getGpsDistance() {
        return gpsDistance;
    }

    /**
     * At level 1 every message goes to RemoteLogger under the order id, or under "null" when there
     * is none, and to Logcat only when verbose logging is on. At level 2 messages go to Logcat
     * only, when trace logging is on. Unlike logDebug, Flags.DEBUG is not checked.
     */
    public void logMessage(String message) {
        if (message != null && logLevel != null) {
            switch (logLevel) {
                case 1:
                    if (MyApplication.isVerboseLogging()) {
                        Log.e(logTag, message);
                    }
                    RemoteLogger.getInstance().log(orderId == null ? "null" : orderId, logTag, message);
                    break;

                case 2:
                    if (MyApplication.isTraceLogging()) {
                        Log.e(logTag, message);
                    }
                    break;

                default:
                    // Do nothing
                    break;
            }
        }
    }

    public long getLastEventTime() {
        return lastEventTime;
    }

    public long getLastFixTime() {
        return lastFixTime;
    }

    /**
     * amend replaces speedSum but leaves speedCount as it is, so getSpeedAverage then divides the
     * new sum by the number of samples added so far.
     */
    public synchronized void addSpeed(double value, boolean amend) {
        if (!amend) {
            speedSum += value;
            speedCount++;
        } else {
            speedSum = value;
        }
    }

    public long getRestartCount() {
        return restartCount;
    }

    /**
     * Same as addSpeed: amend replaces accuracySum and keeps accuracyCount.
     */
    public synchronized void addAccuracy(double value, boolean amend) {
        if (!amend) {
            accuracySum += value;
            accuracyCount++;
        } else {
            accuracySum = value;
        }
    }

    /**
     * Closed GPS outage total only; an outage still open is not counted.
     */
    public long getGpsDisabledTotal() {
        return getGpsDisabledTotal(0);
    }

    /**
     * Switches later calls of calculatePrice, getIdleTime and getAveragePriceKm to the EIS inputs;
     * values already accumulated stay as they are.
     */
    public synchronized void setEisUsed(boolean isEisUsed) {
        eisUsed = isEisUsed;
    }

    /**
     * Works like getNetworkDisabledTotal for GPS outages.
     */
    public long getGpsDisabledTotal(long endTime) {
        long time = gpsDisabledTotal;
        if (gpsDisabledStart != 0 && endTime != 0) {
            time += endTime - gpsDisabledStart;
        }
        return time;
    }

    /**
     * A new rate affects only later addDistancePay increments and later idle and start price
     * lookups; distancePay already accumulated keeps the old price per km.
     */
    public synchronized void setRate(TGPRideRate rate) {
        this.rate = rate;
    }

    public long getGpsLossTime() {
        return gpsLossTime;
    }

    /**
     * Same amend rule as addPaidDistance.
     */
    public synchronized void addGpsDistance(float distance, boolean amend) {
        if (!amend) {
            gpsDistance += distance;
        } else {
            gpsDistance = distance;
        }
    }

    public long getBounceCount() {
        return bounceCount;
    }

    public synchronized void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public boolean isRideFlag() {
        return rideFlag;
    }

    public synchronized void setLastFixTime(long lastFixTime) {
        this.lastFixTime = lastFixTime;
    }

    /**
     * Passes 0, so in the normal mode an open idle interval is left out, and in EIS mode the span
     * is measured to paidRideEnd.
     */
    public long getIdleTime() {
        return getIdleTime(0);
    }

    public synchronized void setGpsProviderEnabled(boolean isGpsProviderEnabled) {
        updateGpsProviderEnabled(isGpsProviderEnabled, false);
    }

    /**
     * In the normal mode it returns idleTime plus any open interval up to a non-zero endTime. In
     * EIS mode it returns the span from paidRideStart to endTime, or to paidRideEnd when endTime
     * is 0; for example, a start of 1000 and a paidRideEnd of 61000 give 60000. When paidRideStart
     * is 0 it returns 0.
     */
    public long getIdleTime(long endTime) {
        if (!eisEnabled && !eisUsed) {
            long time = idleTime;
            if (idleStart != 0 && endTime != 0) {
                time += endTime - idleStart;
            }
            return time;
        } else {
            long time = 0;
            if (paidRideStart != 0) {
                time = ((endTime == 0) ? paidRideEnd : endTime) - paidRideStart;
            }
            return time;
        }
    }

    public long getIdleStart() {
        return idleStart;
    }

    /**
     * Same amend rule as the other add methods, and each call logs both the argument and the new
     * total.
     */
    public synchronized void addGpsLossTime(long milliseconds, boolean amend) {
        if (!amend) {
            gpsLossTime += milliseconds;
        } else {
            gpsLossTime = milliseconds;
        }
        logMessage("setGPSProviderLossTime() milliseconds=" + milliseconds + "; total=" + gpsLossTime);
    }

    public boolean isEisEnabled() {
        return eisEnabled;
    }

    public synchronized void setRideFlag(boolean isRideFlag) {
        rideFlag = isRideFlag;
    }

    /**
     * The value is boxed on the way out. setRideType unboxes its argument, so passing null throws
     * NullPointerException.
     */
    public Integer getRideType() {
        return rideType;
    }

    /**
     * Changes only the closed idleTime total and does not touch an open idleStart interval, so the
     * two together can cover the same time.
     */
    public synchronized void addIdleTime(long idleTime, boolean amend) {
        if (!amend) {
            this.idleTime += idleTime;
        } else {
            this.idleTime = idleTime;
        }
        logMessage("setIdleTime() idleTime=" + idleTime + "; total=" + this.idleTime);
    }

    public Location getGpsLocation() {
        return gpsLocation;
    }

    /**
     * A non-zero idleStart marks an open idle interval. Within this class only
     * endTimeCalculations folds it into idleTime and resets it to 0.
     */
    public synchronized void setIdleStart(long idleStart) {
        this.idleStart = idleStart;
    }

    /**
     * Opens the idle interval at the time the ride reached the destination, unless one is already
     * open, as TGPService does on start for rides already at the destination.
     */
    public synchronized void markDestinationReached(long time) {
        if (idleStart == 0) {
            idleStart = time;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Has the same effect as setEisUsed: either flag set to true selects the EIS inputs.
     */
    public synchronized void setEisEnabled(boolean isEisEnabled) {
        eisEnabled = isEisEnabled;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * Only stores the flag; calculatePrice does not read it and still recomputes and stores the
     * price.
     */
    public synchronized void setPriceFinal(boolean isPriceFinal) {
        priceFinal = isPriceFinal;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Field order and types must match the Parcel constructor exactly. Each nullable box is
     * written as a byte 1 followed by its value, or as a byte 0 alone, and each boolean as a byte
     * 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.logTag);
        if (logLevel == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(logLevel);
        }
        dest.writeString(orderId);
        dest.writeLong(this.idleStart);
        dest.writeLong(this.idleTime);
        dest.writeDouble(this.speedSum);
        dest.writeDouble(this.accuracySum);
        dest.writeInt(this.speedCount);
        dest.writeInt(this.accuracyCount);
        dest.writeLong(this.lastFixTime);
        dest.writeLong(this.lastEventTime);
        dest.writeLong(this.paidRideStart);
        dest.writeLong(this.paidRideEnd);
        // writeValue accepts null, and for non-null values the type must be one that
        // Parcel.writeValue can write.
        dest.writeValue(this.rate);
        dest.writeValue(this.startLocation);
        dest.writeValue(this.gpsLocation);
        dest.writeValue(this.networkLocation);
        dest.writeValue(this.lastLocation);
        dest.writeValue(this.endLocation);
        dest.writeFloat(this.gpsDistance);
        dest.writeFloat(this.paidDistance);
        dest.writeFloat(this.distanceTotal);
        dest.writeFloat(this.paidDistanceEis);
        dest.writeFloat(this.extraValue);
        dest.writeByte((byte) (this.gpsEnabled ? 1 : 0));
        dest.writeLong(this.gpsDisabledStart);
        dest.writeLong(this.gpsDisabledTotal);
        dest.writeLong(this.gpsLossTime);
        dest.writeByte((byte) (this.rideFlag ? 1 : 0));
        dest.writeByte((byte) (this.networkEnabled ? 1 : 0));
        dest.writeLong(this.networkDisabledStart);
        dest.writeLong(this.networkDisabledTotal);
        dest.writeByte((byte) (this.rabbitConnected ? 1 : 0));
        dest.writeLong(this.rabbitDisconnectedStart);
        dest.writeLong(this.rabbitDisconnectedTotal);
        dest.writeByte((byte) (this.eisEnabled ? 1 : 0));
        dest.writeByte((byte) (this.eisUsed ? 1 : 0));
        dest.writeDouble(this.distancePay);
        dest.writeInt(this.rideType);
        dest.writeLong(this.stopCount);
        dest.writeLong(this.turnCount);
        dest.writeLong(this.waitCount);
        dest.writeLong(this.jumpCount);
        dest.writeLong(this.gapCount);
        dest.writeLong(this.bounceCount);
        dest.writeLong(this.restartCount);
        if (maxSpeed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(maxSpeed);
        }
        if (minSpeed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(minSpeed);
        }
        if (extraTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(extraTime);
        }
        if (rateFactor == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(rateFactor);
        }
        if (discount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(discount);
        }
        dest.writeFloat(this.speedLimit);
        dest.writeFloat(this.averageSpeed);
        dest.writeLong(this.priceTime);
        dest.writeDouble(this.priceTotal);
        dest.writeByte((byte) (this.priceFinal ? 1 : 0));
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public synchronized void setRideType(Integer rideType) {
        this.rideType = rideType;
    }

    public Location getNetworkLocation() {
        return networkLocation;
    }

    public synchronized void setGpsLocation(Location gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public long getNetworkDisabledTotal() {
        return getNetworkDisabledTotal(0);
    }

    public synchronized void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }
}
