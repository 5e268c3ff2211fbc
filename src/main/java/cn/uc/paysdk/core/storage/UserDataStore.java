/*
 * Reads and writes plain string values in the private "userdata" preferences file, returning ""
 * rather than null for anything absent. The accessors are synchronized on the class, so reads and
 * synchronous commits from different threads do not interleave within the process. getGameCi reads
 * one key from a separate preferences file. getPhoneNumber falls back to
 * AppContext.defaultPhoneNumber.
 */
package cn.uc.paysdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;

public class UserDataStore {
    private static final String USERDATA_PREFS = "userdata";
    private static final String CS_CONTACT_KEY = "cs_contact";
    private static final String PHONE_NUMBER_KEY = "phoneNumber";

    public static String getCsContact(Context context) {
        return getUserData(context, CS_CONTACT_KEY);
    }

    public static void saveCsContact(Context context, String value) {
        putUserData(context, CS_CONTACT_KEY, value);
    }

    public static synchronized String getUserData(Context context, String key) {
        SharedPreferences userPrefs = context.getSharedPreferences(USERDATA_PREFS, Context.MODE_PRIVATE);
        String value = userPrefs.getString(key, "");

        // Normalizes an empty or null result to "", so callers never need a null check.
        if (TextUtils.isEmpty(value)) {
            value = "";
        }

        return value;
    }

    public static synchronized void putUserData(Context context, String key, String value){
        SharedPreferences userPrefs = context.getSharedPreferences(USERDATA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = userPrefs.edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously before returning; a null value removes the key, which
        // getUserData then reports as "".
        prefsEditor.commit();
    }

    public static synchronized String getGameCi(Context context){
        SharedPreferences userPrefs = context.getSharedPreferences("cn.uc.gamesdk.pref", Context.MODE_PRIVATE);
        String value = userPrefs.getString("cn.uc.gamesdk.ci", "");
        if (TextUtils.isEmpty(value)) {
            value = "";
        }
        return value;
    }

    public static synchronized void savePhoneNumber(Context cxt, String phoneNumber){
        putUserData(cxt, PHONE_NUMBER_KEY, phoneNumber);
    }

    public static synchronized String getPhoneNumber(Context context) {
        String value = getUserData(context, PHONE_NUMBER_KEY);
        // The default number is used only when nothing is stored; a non-empty saved number always
        // takes precedence.
        if(TextUtils.isEmpty(value) && !TextUtils.isEmpty(AppContext.defaultPhoneNumber)){
            value = AppContext.defaultPhoneNumber;
        }
        return value;
    }
}
