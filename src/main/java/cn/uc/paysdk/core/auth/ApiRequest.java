/*
 * Each implementation performs one call in execute; failures surface as the listed checked
 * exceptions or as IllegalStateException.
 */
package cn.uc.paysdk.core.auth;

import cn.uc.paysdk.face.commons.SDKError;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * A signed call to the pay center that returns the response body.
 */
public interface ApiRequest {
    String execute() throws SDKError, ClientProtocolException, JSONException, IOException,
            IllegalStateException;
}
