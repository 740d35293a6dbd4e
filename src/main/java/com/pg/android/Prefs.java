/*
 * Persists the app's settings as static get/set pairs over the default SharedPreferences of the
 * given Context, one key string per setting. Each setter opens an editor, writes one value and
 * commits it before returning. Each getter reads the same key and supplies its own default when
 * the key was never written. Numbers are kept as strings and parsed back on read, while flags are
 * kept as booleans. The three tone getters fall back to wav files under the external files
 * directory of Globals.context, and getValidUntil turns its stored string into a Date through
 * Globals.convertHorstDate.
 */
package com.pg.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Date;

/**
 * Holds no state of its own; every method is static and reads storage afresh on each call, so a
 * setter and its getter are linked only by spelling the same key string.
 */
public class Prefs {
    /**
     * Stores the distance as its decimal text, so 3.5 becomes "3.5" and getNahfeldDistanceStart
     * can turn it back into 3.5 with Double.parseDouble.
     */
    public static void setNahfeldDistanceStart(Context context, double dist){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("NahfeldDistanceStart", String.valueOf(dist)); // value to store
        // commit writes to storage synchronously before returning, so the value is on disk even if
        // the process ends right after this call.
        edit.commit();
    }
    public static double getNahfeldDistanceStart(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default text "3.0" parses to 3.0; a stored text that is not a
        // number makes parseDouble throw NumberFormatException.
        return (Double.parseDouble(prefs.getString("NahfeldDistanceStart", "3.0")));    //Default Distanz zum Nahfeld
    }

    /**
     * Stores the signal level as integer text, so -60 becomes "-60" for getNahfeldRssiStart to
     * parse back.
     */
    public static void setNahfeldRssiStart(Context context, int signal){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("NahfeldRssiStart", String.valueOf(signal)); // value to store
        edit.commit();
    }
    public static int getNahfeldRssiStart(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset reads as -60; the stored text must be a whole number, because text such as "-60.5"
        // would make parseInt throw NumberFormatException.
        return (Integer.parseInt(prefs.getString("NahfeldRssiStart", "-60")));
    }

    /**
     * putBoolean takes a primitive, so the Boolean argument is unboxed and a null argument throws
     * NullPointerException.
     */
    public static void setNahfeldDistanceActivStart(Context context, Boolean activ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("NahfeldDistanceActivStart", activ); // value to store
        edit.commit();
    }
    public static Boolean getNahfeldDistanceActivStart(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that was never written reads as true, so the distance criterion counts as active
        // for the start until set otherwise.
        return(prefs.getBoolean("NahfeldDistanceActivStart", true));    //True
    }

    /**
     * Uses the same decimal-text encoding as the start distance, under its own key
     * NahfeldDistanceStop.
     */
    public static void setNahfeldDistanceStop(Context context, double dist){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("NahfeldDistanceStop", String.valueOf(dist)); // value to store
        edit.commit();
    }
    public static double getNahfeldDistanceStop(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset stop distance reads as 10.0, larger than the 3.0 start default.
        return (Double.parseDouble(prefs.getString("NahfeldDistanceStop", "10.0")));
    }

    /**
     * Same integer-text encoding as the start signal, under key NahfeldRssiStop.
     */
    public static void setNahfeldRssiStop(Context context, int signal){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("NahfeldRssiStop", String.valueOf(signal)); // value to store
        edit.commit();
    }
    public static int getNahfeldRssiStop(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset stop signal reads as -80, lower than the -60 start default.
        return(Integer.parseInt(prefs.getString("NahfeldRssiStop", "-80")));
    }

    public static void setNahfeldDistanceActivStop(Context context, Boolean activ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("NahfeldDistanceActivStop", activ); // value to store
        edit.commit();
    }
    public static Boolean getNahfeldDistanceActivStop(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, like its start counterpart.
        return(prefs.getBoolean("NahfeldDistanceActivStop", true));
    }

    public static void setNahfeldSonarTone(Context context, Boolean activ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("NahfeldSonarTone", activ); // value to store
        edit.commit();

    }
    public static boolean getNahfeldSonarTone(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The sonar tone stays off until it is set explicitly.
        return(prefs.getBoolean("NahfeldSonarTone", false));
    }

    public static void setStartNahfeldTone(Context context, Uri uri){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // String.valueOf keeps the whole Uri text, which getStartNahfeldTone hands back to
        // Uri.parse.
        edit.putString("StartNahfeldTone", String.valueOf(uri));
        edit.commit();
    }
    public static Uri getStartNahfeldTone(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null default marks the key as never written, which selects the fallback path below.
        String s = prefs.getString("StartNahfeldTone", null);
        if (s == null){
            // The path comes from Globals.context rather than the context argument, so
            // Globals.context must already be set; a files directory D yields the Uri
            // D/start_nahzone.wav.
            s = String.valueOf(Globals.context.getExternalFilesDir(null)) + "/start_nahzone.wav";
        }
        return(Uri.parse(s));
    }

    public static void setDestNahfeldTone(Context context, Uri uri){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Stored under ZielNahfeldTone, the key that getDestNahfeldTone reads.
        edit.putString("ZielNahfeldTone", String.valueOf(uri));
        edit.commit();
    }
    public static Uri getDestNahfeldTone(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString("ZielNahfeldTone", null);
        if (s == null){
            // Same fallback rule as the start tone, but with the file ziel_nahzone.wav.
            s = String.valueOf(Globals.context.getExternalFilesDir(null)) + "/ziel_nahzone.wav";
        }
        return(Uri.parse(s));
    }

    public static void setDestTone(Context context, Uri uri){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Key ZielTone is separate from ZielNahfeldTone, so the two destination tones are stored
        // apart.
        edit.putString("ZielTone", String.valueOf(uri));
        edit.commit();

    }
    public static Uri getDestTone(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString("ZielTone", null);
        if (s == null){
            // Same fallback rule, with the file ziel_zone.wav.
            s = String.valueOf(Globals.context.getExternalFilesDir(null)) + "/ziel_zone.wav";
        }
        return(Uri.parse(s));
    }

    public static void setUser(Context context, String user){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("User", user); // value to store
        edit.commit();
    }
    public static String getUser(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string is returned when no user has been stored.
        return(prefs.getString("User", ""));
    }

    /**
     * The argument is written under the Passwd key regardless of its parameter name.
     */
    public static void setPasswd(Context context, String user){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("Passwd", user); // value to store
        edit.commit();
    }
    public static String getPasswd(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when no value has been stored.
        return(prefs.getString("Passwd", ""));
    }

    public static void setUserID(Context context, String user){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UserID", user); // value to store
        edit.commit();
    }
    /**
     * Kept as a string like User, not parsed as a number; empty when unset.
     */
    public static String getUserID(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(prefs.getString("UserID", ""));
    }

    /**
     * The raw string is stored without checks; getValidUntil later parses it with Long.parseLong,
     * so it must be decimal digits, optionally signed, that fit in a long.
     */
    public static void setValidUntil(Context context, String s){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ValidUntil", s); // value to store
        edit.commit();
    }
    public static Date getValidUntil(Context context ){
        Date dVal;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = prefs.getString("ValidUntil", "");
        // Only a non-empty stored string is parsed; a non-numeric one makes Long.parseLong throw
        // NumberFormatException out of this method.
        if (s != null && !s.isEmpty()) {    //Hat das Datum ein Property?
            Long.parseLong(prefs.getString("ValidUntil", ""));
            // The string is read from prefs again and its long value is converted by
            // Globals.convertHorstDate.
            dVal = Globals.convertHorstDate(Long.parseLong(prefs.getString("ValidUntil", "")));
        }
        else{
            // The unset case passes a fixed long literal through the same conversion as a stored
            // value.
            dVal = Globals.convertHorstDate(20001010121212L);   //Beim ersten Mal ist noch kein Wert in Properties
        }
        return(dVal);
    }

    public static void setAdmin(Context context, Boolean admin){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("Admin", admin); // value to store
        edit.commit();
    }
    public static boolean getAdmin(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The admin flag reads as false until it is set.
        return(prefs.getBoolean("Admin", false));
    }

    public static void setLog(Context context, Boolean lg){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("Log", lg); // value to store
        edit.commit();
    }
    public static boolean getLog(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Logging is off until it is set.
        return(prefs.getBoolean("Log", false));
    }

    /**
     * The update mode is an int kept as text; unset reads as 0.
     */
    public static int getUpdateModus(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(Integer.parseInt(prefs.getString("UpdateModus", "0")));
    }

    /**
     * Stores the decimal text of flag, so 2 becomes "2" for getUpdateModus to parse.
     */
    public static void setUpdateModus(Context context, int flag){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("UpdateModus", String.valueOf(flag)); // value to store
        edit.commit();
    }

    /**
     * Writes the GPSActiv key; the argument's name does not refer to the Admin key.
     */
    public static void setGpsActiv(Context context, Boolean admin){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("GPSActiv", admin); // value to store
        edit.commit();
    }
    public static boolean getGpsActiv(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(prefs.getBoolean("GPSActiv", false));
    }

    // Gps per Bluethooth Connect
    public static void setGpsBluetoothOnOff(Context context, Boolean admin){
        // Writes GpsBluetoothOnOff, which reads as false until set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("GpsBluetoothOnOff", admin); // value to store
        edit.commit();
    }
    public static boolean getGpsBluetoothOnOff(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(prefs.getBoolean("GpsBluetoothOnOff", false));
    }

    /**
     * Writes GpsDetailedMsg, which reads as false until set.
     */
    public static void setGpsDetailedMsg(Context context, Boolean admin){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("GpsDetailedMsg", admin); // value to store
        edit.commit();
    }
    public static boolean getGpsDetailedMsg(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(prefs.getBoolean("GpsDetailedMsg", false));
    }

    /**
     * Reads the key GpsRadius; an unset value gives 30.
     */
    public static int getRbsRadius(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(Integer.parseInt(prefs.getString("GpsRadius", "30")));
    }

    /**
     * Writes GpsRadius, the same key that getRbsRadius reads.
     */
    public static void setRbsRadius(Context context, int flag){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("GpsRadius", String.valueOf(flag)); // value to store
        edit.commit();
    }

    /**
     * Reads the key GpsPosCnt; an unset value gives 2.
     */
    public static int getRbsPosCnt(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(Integer.parseInt(prefs.getString("GpsPosCnt", "2")));
    }

    /**
     * Writes GpsPosCnt as decimal text for getRbsPosCnt to parse.
     */
    public static void setRbsPosCnt(Context context, int flag){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("GpsPosCnt", String.valueOf(flag)); // value to store
        edit.commit();
    }

    public static String getKmlMail(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // KMLMail stays an unparsed string and is empty when unset.
        return(prefs.getString("KMLMail", ""));
    }

    public static void setKmlMail(Context context, String flag){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("KMLMail", flag); // value to store
        edit.commit();
    }


    public static void setWorkoutActiv(Context context, Boolean admin){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("WorkoutActiv", admin); // value to store
        edit.commit();
    }
    /**
     * Reads as false until it is set.
     */
    public static boolean getWorkoutActiv(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(prefs.getBoolean("WorkoutActiv", false));
    }

    public static void setDestroyCalled(Context context, Boolean admin){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("DestroyCalled", admin); // value to store
        edit.commit();
    }
    /**
     * Reads as false until setDestroyCalled has stored a value.
     */
    public static boolean getDestroyCalled(Context context ){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return(prefs.getBoolean("DestroyCalled", false));
    }
}
