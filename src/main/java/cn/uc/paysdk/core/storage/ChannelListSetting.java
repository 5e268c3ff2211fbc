/*
 * Decides whether the current channel counts as "SELF" or "OTHER" from a comma-separated list of
 * channel-id prefixes. The list is kept encrypted in private preferences. checkChannelType falls
 * back to a bundled asset when the stored copy reads as empty. Saving the list recomputes
 * SdkConfig.channelType at once. Any "-" exclusion entry turns the check from an allow-list into a
 * deny-list.
 */
package cn.uc.paysdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.common.codec.Base64Util;
import cn.uc.paysdk.common.codec.CryptoUtil;
import cn.uc.paysdk.core.utils.FileUtils;
import cn.uc.paysdk.lib.config.SdkConfig;
import cn.uc.paysdk.lib.logger.Logs;

import java.io.InputStream;
import java.util.ArrayList;

public class ChannelListSetting {
    private static final String LOG_TAG = "ChannelListSetting";
    public static final String CHANNEL_LIST_KEY = "channellist";
    public static final String IMAGE_DIR = "UCPaySDK/res/images/common/";

    public static String getChannelList(Context context) {
    	SharedPreferences userPrefs = context.getSharedPreferences(CHANNEL_LIST_KEY, Context.MODE_PRIVATE);
    	String result = "";
    	try {
    		result = userPrefs.getString(CHANNEL_LIST_KEY, "");
        	// Reverses saveChannelList: the stored text is decrypted, then turned back into text
        	// with Base64Util.toText; any exception yields "", which sends checkChannelType to the
        	// asset copy.
        	byte[] decodeResult = CryptoUtil.decrypt(result);
        	if (decodeResult.length > 0) {
        		result = Base64Util.toText(decodeResult);
        	}
        	Logs.d(LOG_TAG, result);
    	} catch (Exception e) {
    		result = "";
    	}
        return result;
    }

    public static void saveChannelList(Context context, String result) {
    	try {
            SharedPreferences userPrefs = context.getSharedPreferences(CHANNEL_LIST_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = userPrefs.edit();
            // Inverse of getChannelList: text to bytes with Base64Util.toBytes, then encrypted;
            // commit writes synchronously, so the recomputation below reads the new value.
            String encodeResult = CryptoUtil.encrypt(Base64Util.toBytes(result));
			prefsEditor.putString(CHANNEL_LIST_KEY, encodeResult);
			prefsEditor.commit();
			
			// Recomputed from the list just committed; if an earlier step throws, the exception is
			// printed and channelType keeps its old value.
			SdkConfig.channelType = checkChannelType(context, AppContext.channelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    // Entries starting with "-" are excluded prefixes (returned without the dash when isOutList),
    // the others are included prefixes.
    public static String[] splitChannelPrefixes(String listString, boolean isOutList){
    	ArrayList<String> list = new ArrayList<String>();
        // Example: "A, -B, ,C" gives ["B"] with isOutList true and ["A","C"] with false; null or
        // blank input gives an empty array.
        if (listString != null && listString.trim().length() > 0) {
			String[] data = listString.split(",");
			for (String item : data) {
				String trimedString = item.trim();

                if(TextUtils.isEmpty(trimedString) || trimedString.length() <= 0){
                    continue;
                }

				if (isOutList && trimedString.startsWith("-")) {
					list.add(trimedString.substring(1));
				} else if (!isOutList && !trimedString.startsWith("-")){
                    list.add(trimedString);
                }
			}
		}

        String[] finalStringList = new String[list.size()];
        for(int k = 0; k < list.size(); k++){
            finalStringList[k] = list.get(k);
        }

        return finalStringList;
    }

    public static String checkChannelType(Context context, String channelId) {
        // Only the list is upper-cased; channelId is compared as given.
        String listString = getChannelList(context).toUpperCase();

        if (TextUtils.isEmpty(listString) || listString.trim().length() == 0) {
            listString = readChannelListFromAssets().toUpperCase();
        }

        String outListString[] = splitChannelPrefixes(listString, true);

        // Deny-list: with "-AB,CD", "AB12" is OTHER while "CD9" and "ZZ" are both SELF, because
        // include entries are ignored once any exclusion exists.
        if (outListString.length > 0){
            for(String item : outListString){
                if (channelId.startsWith(item)) {
                    return "OTHER";
                }
            }
            return "SELF";
        }

        // Allow-list: with "CD,EF", "CD9" is SELF and "ZZ" is OTHER; an empty list makes every id
        // OTHER.
        String inListString[] = splitChannelPrefixes(listString, false);
        for(String item : inListString){
            if (channelId.startsWith(item)) {
                return "SELF";
            }
        }

        return "OTHER";

    }
    
    private static String readChannelListFromAssets() {
		InputStream in = null;
		String result = "";
		// The asset copy goes only through Base64Util.toText, with no decryption; errors are
		// printed and leave "", and the stream is closed in finally.
		try {
			in = AppContext.context.getAssets().open(IMAGE_DIR + CHANNEL_LIST_KEY);
			if (in != null) {
				byte[] buf = FileUtils.readBytes(in);
				if (buf.length > 0) {
					result = Base64Util.toText(buf);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			FileUtils.closeQuietly(in);
		}
		return result;

	}
}
