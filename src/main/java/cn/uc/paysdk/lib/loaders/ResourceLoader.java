/*
 * Loads a properties file from the app's assets on the first lookup and caches it in a static
 * field for all later lookups. Lookups are synchronized, so only one thread ever reads the asset
 * at a time.
 */
package cn.uc.paysdk.lib.loaders;

import cn.uc.paysdk.common.AppContext;
import cn.uc.paysdk.lib.logger.Logs;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 界面文字，读取自assets/UCPaySDK/res/strings.properties（UTF-8）。
 */
public class ResourceLoader {
    private static final String TAG = "ResourceLoader";
    private static final String STRINGS_PATH = "UCPaySDK/res/strings.properties";
    private static Properties strings;

    /** 未找到的key返回空串 */
    public static synchronized String getString(String key) {
        // After a failed load strings stays null, so every later call reads the asset again and
        // returns "" until a load succeeds.
        if (strings == null) {
            try (InputStream in = AppContext.context.getAssets().open(STRINGS_PATH)) {
                Properties props = new Properties();
                // Reading through a UTF-8 reader, rather than load(InputStream), which assumes
                // ISO-8859-1, keeps non-Latin text intact.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                strings = props;
            } catch (Exception e) {
                Logs.e(TAG, "load strings failed: " + e);
                return "";
            }
        }
        return strings.getProperty(key, "");
    }
}
