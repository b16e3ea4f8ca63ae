/*
 * Runs the driver app's background upkeep and its GPS feed on two threads that share this object's
 * fields. The constructor reads the GPS thresholds from preferences and builds the fault countdown
 * and the location listener. run() starts the location looper thread, then loops on the idle and
 * ad checks and the periodic order scan. The listener accepts fixes through isBetterLocation,
 * records them in the app, keeps pickup-wait timestamps for a Waiting order and broadcasts each
 * accepted fix. app.mapCentered and app.notificationsMuted carry the GPS fault state between the
 * listener, the countdown and the ad check; stopTimer() and stopLocationUpdates() each end one of
 * the two threads.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.notifications.MessageNotifier;
import com.gardezo.taxiplex.drivers.protobuf.DriverMessageModel;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.util.ServerTime;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background thread that wakes every 5 s until stopTimer(). Each pass checks idle time, which may open
 * AdActivity, and every second pass runs checkOrders(). run() also starts a looper thread that
 * receives GPS fixes, filters them through isBetterLocation and broadcasts the accepted ones as
 * ACTION_GPS_UPDATE.
 */
public class RefreshTimer extends Thread {
	private static final String TAG = RefreshTimer.class.getName();
	private Context context;
	/**
	 * Idle threshold in ms, checked at half its value in run(): with 120000 the ad check starts
	 * once 60000 ms pass without resetIdleTimer().
	 */
	private long idleLimitMillis;
	/**
	 * Wall-clock ms of the last resetIdleTimer() call, which run() subtracts from the current time
	 * to get the idle duration.
	 */
	private long idleSince;
	/**
	 * Driver availability seen by the last comparison in isBetterLocation; null until then, so the
	 * first fix that reaches that check is accepted.
	 */
	private Boolean lastDriverAvailable;
	/**
	 * Set by stopTimer(); run() tests it only at the end of each pass, so the thread can keep
	 * going for up to one more 5 s sleep.
	 */
	private boolean finished;
	private LocationListener locationListener;
	private LocationManager locationManager;
	/**
	 * Last fix accepted by isBetterLocation, used as the baseline for the next comparison and as
	 * the speed source for the ad check in run().
	 */
	private Location lastLocation;
	/**
	 * Serves as the fault countdown's length and as the fix age gap beyond which any new fix is
	 * accepted.
	 */
	private int gpsIdleMillis;
	private int gpsUpdateMeters;
	private int gpsUpdateMetersArriving;
	private CountDownTimer faultyGpsTimer;
	private MediaPlayer reviewPlayer;
	private boolean forceUpdate = false;
	/**
	 * True after a zero-speed fix was accepted; only a fix faster than 5 m/s clears it, so speeds
	 * between 0 and 5 leave it unchanged and a stop is reported once.
	 */
	private boolean stationary;
	private MyApplication app;
	/**
	 * Volatile because the location thread writes it and stopLocationUpdates() reads it from
	 * another thread.
	 */
	private volatile Looper locationLooper;

	RefreshTimer(long idleMillis, Context context, MyApplication app) {
		Activity activity = new Activity();
		log("Waiter create");
		this.context = context;
		this.app = app;
		this.idleLimitMillis = idleMillis;
		this.lastDriverAvailable = null;
		this.finished = false;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is in seconds: 7 gives 7000 ms, and a missing or non-positive value falls
		// back to 5000 ms.
		this.gpsIdleMillis = 1000 * prefs.getInt("MaxGPSIdleSec", 0);
		if (this.gpsIdleMillis <= 0) {
			this.gpsIdleMillis = 5 * 1000; // default - 5 sec
		}

		this.gpsUpdateMeters = prefs.getInt("GPSUpdateMeters", 250);
		if (this.gpsUpdateMeters <= 0) {
			this.gpsUpdateMeters = 250; // default - 250 meters
		}
		// Smaller distance threshold that isBetterLocation uses while the current order is in
		// Pickup or Waiting.
		this.gpsUpdateMetersArriving = prefs.getInt(
				"GPSUpdateMetersInArrivingOrArrived", 50);
		if (this.gpsUpdateMetersArriving <= 0) {
			this.gpsUpdateMetersArriving = 50; // default - 50 meters
		}

		// Countdown of gpsIdleMillis with a 1 ms tick; onTick is empty, so only onFinish matters.
		// The location thread starts it first, and onLocationChanged restarts it.
		this.faultyGpsTimer = new CountDownTimer(gpsIdleMillis, 1) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Marks the feed as faulty: mapCentered makes the next fix restart the countdown,
				// and clearing notificationsMuted lets the mock branch broadcast again.
				log("Waiter faultyGpsTimer onFinish");
				app.mapCentered = true;
				app.notificationsMuted = false;

				Intent intent = new Intent("Connection_status");
				intent.putExtra("isGPSStatus", true);
				context.sendBroadcast(intent);
			}
		};

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);

		String bestProvider = locationManager.getBestProvider(criteria, true);

		// Define a listener that responds to location updates
		this.locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				boolean isMocked = false;
				if (null != location) {
					log("Waiter onLocationChanged() location="
							+ location.toString());
					if (Build.VERSION.SDK_INT > 22) { // above 22 (5.1) the Location
														// class reports mock
														// locations itself
						isMocked = location.isFromMockProvider();
					} else {
						// for other devices
						try {
							// Before API 23 the device-wide allow-mock setting is read instead of
							// the fix itself; any value other than "0" counts as mocked, and a
							// null setting or a failed lookup throws, is swallowed and leaves
							// isMocked false.
							isMocked = !Settings.Secure.getString(
									context.getContentResolver(),
									Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
						} catch (Exception e) {
						}
					}
				} else {
					log("Waiter onLocationChanged() location=null");
				}
				// Runs only while mapCentered is set, by onFinish or by the mock branch. It clears
				// the flag, broadcasts isGPSStatus false and restarts the countdown, so later
				// fixes in the same window do not restart it.
				if (app.mapCentered) {
					app.mapCentered = false;

					Intent intent = new Intent("Connection_status");
					intent.putExtra("isGPSStatus", false);
					context.sendBroadcast(intent);

					faultyGpsTimer.cancel();
					faultyGpsTimer.start();
					log("Waiter onLocationChanged() faultyGpsTimer restart");
				}

				// With AppFlags.disabled set, a mocked fix is dropped before filtering. The first
				// such fix interrupts RabbitServiceNew and broadcasts the fault, and
				// notificationsMuted stops later mocked fixes from repeating that until a real fix
				// clears it.
				if (AppFlags.disabled) {
					if (isMocked) {
						app.mapCentered = true;
						if (!app.notificationsMuted) {
							RabbitServiceNew.interruptService();
							app.notificationsMuted = true;

							Intent intent = new Intent("Connection_status");
							intent.putExtra("isGPSStatus", true);
							context.sendBroadcast(intent);
						}
						return;
					} else {
						app.notificationsMuted = false;
					}
				}
				// A null location has already passed the countdown and mock steps above, but it is
				// always skipped here.
				if (location != null && isBetterLocation(location, lastLocation)) {
					log("Waiter onLocationChanged() better");
					app.lastLocation = location;
					lastLocation = location;

					// Receivers read these extras by exactly these key strings, so any renaming
					// must change both sides.
					Intent intent = new Intent("ACTION_GPS_UPDATE");
					intent.putExtra("Latitude", location.getLatitude());
					intent.putExtra("Longtitude", location.getLongitude());
					intent.putExtra("Accuracy", location.getAccuracy());
					intent.putExtra("Speed", location.getSpeed());
					intent.putExtra("Direction", location.getBearing());
					intent.putExtra("Source", "GPS");

					intent.putExtra(
							"GPSTime",
							location.getTime());
					// GPSTime is the fix's own timestamp and NowTime is the device clock, so
					// receivers get both times.
					intent.putExtra("NowTime", System.currentTimeMillis());

					app.addRoutePoint(location);
					if (Flags.DEBUG) {
						Log.e("Trip points", "Point added");
					}

					// Pickup-wait tracking for a current order in Waiting, using server time. A
					// rejected, unblocked order gets the reminder once its start time is at least
					// 30 s old and its end time at least 10 s old. For example, start 1000, end
					// 25000 and now 40000 give 39000 and 15000, so it fires, and blocking the
					// order stops it from firing again.
					try {
						OrderHolder currentOrder = MyApplication.getInstance()
								.getCurrentOrder();
						if (currentOrder != null) {
							String orderId = currentOrder.getOrderId();
							if (orderId != null && orderId.length() > 0
									&& MyApplication.getInstance()
											.getCurrentOrderState() == TripStatus.Waiting) {
								if (!MyApplication.getInstance()
										.isBlockedOrder(orderId)) {
									if (MyApplication.getInstance()
											.isRejectedOrderId(orderId)) {
										if (MyApplication
												.getInstance()
												.getOrderStartTime(orderId) > 0
												&& ServerTime
														.getInstance()
														.getCurrentTime()
														- MyApplication
																.getInstance()
																.getOrderStartTime(
																		orderId) >= 30000) {
											if (MyApplication
													.getInstance()
													.getOrderEndTime(orderId) > 0
													&& ServerTime
															.getInstance()
															.getCurrentTime()
															- MyApplication
																	.getInstance()
																	.getOrderEndTime(
																			orderId) >= 10000) {
												MyApplication
														.getInstance()
														.addBlockedOrder(
																orderId);

												final DriverMessageModel.DriverMessage.Builder driverMessage = DriverMessageModel.DriverMessage
														.newBuilder();
												driverMessage.setDriverID("");
												driverMessage
														.setIsEmergency(true);
												driverMessage
														.setMessage(context
																.getString(R.string.pick_up_reminder));
												driverMessage
														.setSender(context
																.getString(R.string.app_name));

												MessageNotifier messageNotifier = new MessageNotifier(
														MyApplication
																.getInstance(),
														MyApplication
																.getInstance()
																.getApplicationContext(),
														"");
												messageNotifier
														.showMessage(driverMessage
																.build());
											}
										}
									}
								}

								// A fix with speed 0 clears the rejected mark and the end time.
								// The first fix above 1.39 m/s (about 5 km/h) stamps the end time
								// that the 10 s check above measures from.
								if (location.hasSpeed()) {
									if (location.getSpeed() == 0) {
										MyApplication.getInstance()
												.removeRejectedOrderId(orderId);
										MyApplication.getInstance()
												.putOrderEndTime(orderId, 0);
									} else if (location.getSpeed() > 1.39f) {
										if (MyApplication.getInstance()
												.getOrderEndTime(orderId) == 0) {
											MyApplication
													.getInstance()
													.putOrderEndTime(
															orderId,
															ServerTime
																	.getInstance()
																	.getCurrentTime());
										}
									}
								}

								// The start time is stamped by the first accepted Waiting fix and
								// kept after that.
								if (MyApplication.getInstance()
										.getOrderStartTime(orderId) == 0) {
									MyApplication.getInstance()
											.putOrderStartTime(
													orderId,
													ServerTime.getInstance()
															.getCurrentTime());
								}
							}
						}
					} catch (Exception e) {
						// Errors in the bookkeeping are swallowed so the fix broadcast below still
						// goes out.
						if (Flags.DEBUG) {
							e.printStackTrace();
						}
					}

					context.sendBroadcast(intent);
				} else {
					log("Waiter onLocationChanged() skip");

				}

			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};

	}

	/**
	 * Scans snapshot copies of all orders and of the orders to show, so changes to the maps during
	 * the scan don't affect iteration. Orders with no deadline get a 60 s accept timer, and
	 * unconfirmed orders past their deadline time out; both are skipped. The first enabled order
	 * on show that is at least 10 s old plays the review sound and ends the scan. That needs no
	 * current order or a running timer, plus more than 60 s of uptime, so each pass plays at most
	 * one sound.
	 */
	private void checkOrders() {
		try {
			Collection<OrderHolder> onlyOrders = new CopyOnWriteArrayList<>(
					this.app.getAllOrdersMap().values());
			final Collection<OrderHolder> filteredOrders = new CopyOnWriteArrayList<>(
					this.app.getOrdersToShowMap().values());

			Iterator<OrderHolder> iter = onlyOrders.iterator();
			OrderHolder curOrder = this.app.getCurrentOrder();
			while (iter.hasNext()) {
				if (iter.hasNext()) {
					final OrderHolder order = iter.next();
					if (order.getAcceptDeadline() <= 0) {
						order.startAcceptTimer(60 * 1000);
						continue;
					} else if (!order.isConfirmed()
							&& order.getAcceptDeadline() > 0
							&& order.getAcceptDeadline() < System
									.currentTimeMillis()) {
						order.handleTimeout();
						continue;
					}

					if (order.isEnabled()) {
						// Compared with the creation time: an order created 12000 ms ago gives
						// 12000 ≥ 10000 and plays.
						final long orderAcceptedTime = new Date().getTime();
						if (filteredOrders.contains(order)) {
							if ((curOrder == null || !MyApplication
									.isTimerStopped())
									&& (MyApplication.getUptime() > 60000)) {
								if ((orderAcceptedTime - order
										.getCreatedAt()) >= 10000L) {
									try {
										reviewPlayer = MediaPlayer.create(
												context, R.raw.review_order);
										reviewPlayer.start();
										// When playback ends, the listener stops, resets and
										// releases the finished player, then calls
										// releaseReviewPlayer() on whatever player the field holds
										// at that moment.
										reviewPlayer
												.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
													@Override
													public void onCompletion(
															MediaPlayer mp) {
														if (mp != null) {
															try {
																if (mp.isPlaying()) {
																	mp.stop();
																}
																mp.reset();
																mp.release();
															} catch (Exception e) {
															}
														}
														releaseReviewPlayer();
													}
												});
									} catch (Exception e) {
										e.printStackTrace();
									}
									return;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the player in reviewPlayer if there is one, ignoring any error from release().
	 */
	private void releaseReviewPlayer() {
		if (reviewPlayer != null) {
			try {
				reviewPlayer.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Location callbacks run on this thread's looper, which is passed to requestLocationUpdates.
	 * It is stored so stopLocationUpdates() can quit it. Updates are requested with 0 ms and 0 m
	 * minimums, so isBetterLocation does all filtering. Without fine-location permission the loop
	 * still runs but receives no fixes. Any exception ends the thread without a log.
	 */
	private void startLocationThread() {

		new Thread() {
			@Override
			public void run() {
				try {
					Looper.prepare();
					locationLooper = Looper.myLooper();
					Log.e("GPS Log", "Start");

					faultyGpsTimer.start();

					if (ContextCompat.checkSelfPermission(context,
							android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						locationManager.requestLocationUpdates("gps", 0, 0,
								locationListener, Looper.myLooper());
					}

					Looper.loop();
				} catch (Exception ex) {
				}
			}
		}.start();
	}

	private void log(String message) {
	}

	/**
	 * Checks run in order and the first decisive one wins. A fix is accepted if there is no
	 * baseline, it is more than gpsIdleMillis newer, availability changed, it is the first stop,
	 * or forceUpdate is pending. Otherwise accuracy worse than 20 m or a zero bearing rejects it,
	 * and a heading change above 15 degrees accepts it. Failing all those, it must lie beyond the
	 * distance threshold: with 250 m a fix 300 m away is accepted, but during Pickup the threshold
	 * is 50 m.
	 */
	private boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check if currentBestLocation data is outdated
		if (location.getTime() - currentBestLocation.getTime() > this.gpsIdleMillis) {
			// If the new location is more than gpsIdleMillis newer, it must be
			// better
			return true;
		} else {
			final boolean isAvailable = MyApplication.getInstance().isDriverAvailable();
			// Reached only when the new fix is within gpsIdleMillis of the baseline, so after an
			// age-based acceptance lastDriverAvailable keeps its old value.
			if (lastDriverAvailable == null
					|| lastDriverAvailable != isAvailable) {
				lastDriverAvailable = isAvailable;
				return true;
			}
		}

		// Report the first fix after the driver has stopped
		if (location.getSpeed() == 0 && !stationary) {
			stationary = true;
			return true;
		} else if (location.getSpeed() > 5) {
			stationary = false;
		}

		if (this.forceUpdate) {
			this.forceUpdate = false;
			return true;
		}
		// Check by accuracy
		if (location.getAccuracy() > 20) {
			return false;
		}

		// Check if new location has a bearing value
		if (location.getBearing() == 0) {
			return false;
		}

		// Check by bearing difference
		final float prevDir = GeoUtils.normalizeAngle(currentBestLocation.getBearing());
		// Both headings are passed through GeoUtils.normalizeAngle before their absolute
		// difference is compared with 15.
		final float newDir = GeoUtils.normalizeAngle(location.getBearing());
		final double bearingDiff = Math.abs(newDir - prevDir);

		if (bearingDiff > 15) {
			return true;
		}

		// Check if new location is more than gpsUpdateMeters away from
		// previous accepted position
		int gpsUpdMeters = this.gpsUpdateMeters;
		// The current order's session state chooses the distance threshold.
		final OrderHolder order = MyApplication.getInstance().getCurrentOrder();
		boolean arrivingOrArrived = (order != null
				&& (order.getSessionRef() == TripStatus.Pickup || order
						.getSessionRef() == TripStatus.Waiting));
		if (arrivingOrArrived) {
			gpsUpdMeters = gpsUpdateMetersArriving;
		}
		double distance = GeoUtils.distanceMeters(location.getLatitude(),
				location.getLongitude(), currentBestLocation.getLatitude(),
				currentBestLocation.getLongitude());
		return distance > gpsUpdMeters;
	}

	/**
	 * Removes the listener, then quits the location looper so that thread's Looper.loop() returns.
	 * The null check covers a call made before that thread has prepared its looper.
	 */
	void stopLocationUpdates() {
		this.locationManager.removeUpdates(this.locationListener);
		final Looper looper = this.locationLooper;
		if (looper != null) {
			looper.quit();
		}
	}

	/**
	 * Cancels only the countdown and ends the run() loop; location updates continue until
	 * stopLocationUpdates() is called.
	 */
	void stopTimer() {
		if (this.faultyGpsTimer != null) {
			this.faultyGpsTimer.cancel();
		}
		this.finished = true;
	}

	synchronized void resetIdleTimer() {
		this.idleSince = System.currentTimeMillis();
	}

	/**
	 * An interrupt only logs and the loop continues, so ending the thread needs stopTimer(). Any other
	 * exception ends it without the finishing log.
	 */
	public void run() {
		// Resetting first makes idle time count from thread start rather than from zero.
		resetIdleTimer();
		this.startLocationThread();

		long counter = 0;
		do {
			final long idleFor = System.currentTimeMillis() - this.idleSince;
			Log.d(TAG, "Application is idle for " + idleFor + " ms");
			try {
				Thread.sleep(5000);
				// counter counts seconds in steps of 5 and grows only when a sleep completes, so
				// an interrupted sleep delays the order scan.
				counter += 5;
			} catch (InterruptedException iex) {
				Log.d(TAG, "Waiter interrupted!");
			} catch (Exception ex) {
				return;
			}

    		// Nothing below resets idleSince, so while the conditions hold AdActivity is started
    		// again on every 5 s pass until resetIdleTimer() is called.
    		if ((System.currentTimeMillis() - this.idleSince) > (this.idleLimitMillis / 2)) {

    			// Ads are considered only with no trip while the driver has no accepted fix yet or
    			// the last one exceeded 3 m/s, or during the Destination leg.
    			if ((this.app.getCurrentOrderState() == TripStatus.Empty && (this.lastLocation == null || this.lastLocation.getSpeed() > 3) )
        			|| (this.app.getCurrentOrderState() == TripStatus.Destination)){

	    			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	    			final int connectionStatus = prefs.getInt("connectionStatus", 0);
	    			final boolean availability = prefs.getBoolean("isAvailable", true);

	    			// Either the stored availability flag, or more than 15 minutes of uptime, lets
	    			// the check proceed.
	    			if (availability || MyApplication.getUptime() > 15 * 60 * 1000) {
	    				final boolean showAds = prefs.getBoolean("adCheckbox", false);
	    				if (showAds && this.app.mainActivityClass != null && this.app.mainActivityClass == BrowseActivity.class && !this.app.mapCentered && connectionStatus > 0){
	    					final long noAdsTS = prefs.getLong("NoAdsDate", 0);
	    					// Passes when no NoAdsDate is stored or the stored time is not in the
	    					// future; a stored time 1000 ms ahead of now gives -1000 and blocks
	    					// the ad.
	    					if ( noAdsTS == 0 || (System.currentTimeMillis() - noAdsTS) >= 0) {
	    						if (Flags.DEBUG) {
	    						}
	    						final Intent i = new Intent(this.context,
	    								AdActivity.class);
	    						// The context may not be an Activity, and starting an activity
	    						// from such a context needs FLAG_ACTIVITY_NEW_TASK.
	    						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    						this.context.startActivity(i);
	    					}
	    				}
	    			}
    			}
    		}

			// Reached every second completed 5 s sleep, so orders are scanned about every 10 s.
			if (counter >= 10) { // 10 sec
				counter = 0;
				this.checkOrders();
			}

		} while (!this.finished);

		Log.d(TAG, "Finishing Waiter thread");
	}

}
