/*
 * Process-wide settings kept in mutable static fields and read directly by the rest of the SDK.
 * saveState copies five of them into a Bundle, and restoreState writes them back, so a caller can
 * carry them through saved instance state. queryTries, queryIntervalMs and mainHandler are neither
 * saved nor restored.
 */
package cn.uc.paysdk.lib.config;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Runtime settings. serverUrl, when set, replaces the pay center URL of every request.
 */
public class SdkConfig {
    /**
     * Created when the class loads, on the main looper, so anything posted to it runs on the UI
     * thread.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    public static String reduceAmount = "0";
    public static String channelType = "";
    public static String serverUrl;
    public static String cqbPayTypes = "";
    public static boolean passwordPageEnabled;
    /**
     * Result polling uses these values; TestSupport.init lowers them to 2 tries and 100 ms, and
     * TestSupport.reset puts back 3 and 2000.
     */
    public static int queryTries = 3;
    public static long queryIntervalMs = 2000;

    public static Bundle saveState() {
        Bundle state = new Bundle();
        state.putString("channelType", channelType);
        state.putString("cqbPayTypes", cqbPayTypes);
        state.putBoolean("passwordPageEnabled", passwordPageEnabled);
        state.putString("serverUrl", serverUrl);
        state.putString("reduceAmount", reduceAmount);
        return state;
    }

    public static void restoreState(Bundle state) {
        // A null bundle keeps every current value.
        if (state == null) {
            return;
        }
        // The two-argument getters fall back to the current field, so a key that is missing, or
        // mapped to null, leaves that setting unchanged; a saved null serverUrl therefore never
        // clears a set one.
        channelType = state.getString("channelType", channelType);
        cqbPayTypes = state.getString("cqbPayTypes", cqbPayTypes);
        passwordPageEnabled = state.getBoolean("passwordPageEnabled", passwordPageEnabled);
        serverUrl = state.getString("serverUrl", serverUrl);
        reduceAmount = state.getString("reduceAmount", reduceAmount);
    }
}
