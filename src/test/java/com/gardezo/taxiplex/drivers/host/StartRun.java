/*
 * Runs the app interactively: it opens a Phone, launches the app and prints its screen, then reads
 * standard input one line at a time until end of input or "quit". Each line splits into a verb and
 * the rest. command turns the verb into a Phone action, and dispatch sends "dispatch" lines
 * through phone.dispatcher to the driver that phone.api.lastLogin names. An exception from a
 * command is printed and does not end the run, and the screen is printed again after every
 * command, failed ones included. The Phone is closed once the loop ends.
 */
package com.gardezo.taxiplex.drivers.host;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app on the Phone and reads one command a line on standard input (see README),
 * printing the front screen, its texts, dialogs and toasts after each. Run by ./start, not by the tests.
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void run() throws Exception {
        try (Phone phone = new Phone()) {
            // Every dispatch command goes through phone.dispatcher, so the note tells the user up
            // front that those commands cannot work in this run.
            System.out.println("API stand-in: " + phone.api.baseUrl() + (phone.dispatcher == null ? " (no broker: dispatcher off)" : ""));
            phone.launch();
            System.out.print(phone.screen());
            // Standard input is read through its file descriptor. readLine returns null at end of
            // input, which ends the loop the same way quit does.
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in)));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without an echo or a screen
                // print, so a script of commands can carry its own comments.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The echo comes before the quit check, so the transcript shows the quit too.
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                }
                try {
                    // A split limit of 2 keeps the rest whole: "type et_name John Smith" gives
                    // verb "type" and rest "et_name John Smith". The rest is "" only when the
                    // trimmed line holds no space, so a word separated by a tab alone gets an
                    // empty rest.
                    command(phone, line.split("\\s+", 2)[0], line.contains(" ") ? line.split("\\s+", 2)[1] : "");
                } catch (Exception e) {
                    // This also catches a missing argument, which shows up as
                    // ArrayIndexOutOfBoundsException, so one bad line never stops the session.
                    System.out.println("error: " + e);
                }
                System.out.print(phone.screen());
                System.out.flush();
            }
        }
    }

    private static void command(Phone phone, String verb, String rest) throws Exception {
        // An empty rest gives an empty array, so any verb that reads args[0] fails and run reports
        // the error.
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "tap":
                phone.tap(args[0]);
                break;
            case "item":
                phone.tapItem(args[0], Integer.parseInt(args[1]));
                break;
            case "press":
                // press takes the whole rest, so button text with spaces is kept.
                phone.tapText(rest);
                break;
            case "type":
                // The view name is the first word, and the text is everything after it, trimmed:
                // "type et_name John  Smith" types "John  Smith" with its inner spacing kept.
                phone.type(args[0], rest.substring(args[0].length()).trim());
                break;
            case "back":
                phone.back();
                break;
            case "dialog":
                // "dialog type hello" types into the dialog. Any other word, such as "dialog
                // positive", goes to choose.
                if (args[0].equals("type")) {
                    phone.typeInDialog(rest.substring("type".length()).trim());
                } else {
                    phone.choose(args[0]);
                }
                break;
            case "install":
                phone.install(args[0], rest.substring(args[0].length()).trim());
                break;
            case "wait":
                phone.waitSeconds(Double.parseDouble(args[0]));
                break;
            case "permit":
                // Permissions are granted unless the first word is "deny", so a bare "permit"
                // grants them.
                phone.answerPermissions(args.length == 0 || !args[0].equals("deny"));
                break;
            case "gps":
                // Latitude and longitude are required, and accuracy defaults to 0 when no third
                // value is given.
                phone.gps(Double.parseDouble(args[0]), Double.parseDouble(args[1]), args.length > 2 ? Float.parseFloat(args[2]) : 0f);
                break;
            case "screenshot":
                phone.screenshot(args[0]);
                break;
            case "home":
                phone.home();
                break;
            case "resume":
                phone.returnToApp();
                break;
            case "notifications":
                android.service.notification.StatusBarNotification[] shown = phone.notifications();
                // The index printed here is the one the notification command expects.
                for (int i = 0; i < shown.length; i++) {
                    android.os.Bundle extras = shown[i].getNotification().extras;
                    System.out.println("notification " + i + " (tag " + shown[i].getTag() + ", id " + shown[i].getId() + "): "
                            + extras.getCharSequence("android.title") + " / " + extras.getCharSequence("android.text"));
                }
                break;
            case "notification":
                // phone.notifications() is read again here and indexed the same way the
                // notifications listing shows it.
                phone.tapNotification(phone.notifications()[Integer.parseInt(args[0])].getNotification());
                break;
            case "drag":
                // Only the first and last words are used, so "drag a b c" drags a onto c, and
                // "drag a" uses a as both ends.
                phone.drag(phone.windowView(args[0]), phone.windowView(args[args.length - 1]));
                break;
            case "dispatch":
                // "dispatch cancel 42 No show" gives what "cancel", args ["42","No","show"] and
                // text "42 No show".
                dispatch(phone, args[0], Arrays.copyOfRange(args, 1, args.length), rest.substring(args[0].length()).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    /** What the dispatcher stand-in sends to the driver who logged in last. */
    private static void dispatch(Phone phone, String what, String[] args, String text) throws Exception {
        // The settings of the driver who logged in last supply the UserID that each status and
        // message call addresses.
        JsonObject settings = phone.api.driver(phone.api.lastLogin).getAsJsonObject("settings");
        String userId = settings.get("UserID").getAsString();
        switch (what) {
            case "offer": {
                Map<String, Object> headers = new HashMap<>();
                // Index 0 is the order id, so header pairs start at 1. "offer 7 priority=2
                // note=vip" gives {priority: 2, note: "vip"}, because only values of digits with
                // an optional leading minus become Integer. A word without "=" fails on kv[1].
                for (int i = 1; i < args.length; i++) {
                    String[] kv = args[i].split("=", 2);
                    headers.put(kv[0], kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
                }
                // The order is offered to the driver's district, with its body taken from
                // phone.api.order.
                phone.dispatcher.offerOrder(settings.get("DistrictID").getAsString(), phone.api.order(args[0]), headers);
                break;
            }
            case "reserve":
                phone.dispatcher.orderStatus(userId, args[0], 2, null);
                break;
            case "remove":
                phone.dispatcher.orderStatus(userId, args[0], 3, null);
                break;
            case "cancel":
                // The reason is the text after the order id: "cancel 42 No show" sends "No show".
                phone.dispatcher.orderStatus(userId, args[0], 8, text.substring(args[0].length()).trim());
                break;
            case "message":
            case "emergency":
                // Both kinds make the same call, and only "emergency" sets the flag.
                phone.dispatcher.message(userId, "Dispatcher", text, what.equals("emergency"), null);
                break;
            case "logout":
                phone.dispatcher.message(userId, "Dispatcher", "logout", false, "logout");
                break;
            case "update":
                phone.dispatcher.adminMessage(userId, "A new version is ready", args[0]);
                break;
            default:
                throw new IllegalArgumentException("unknown dispatch " + what);
        }
        // The one-second wait lets the app handle what was sent before run prints the screen.
        phone.waitSeconds(1);
    }
}
