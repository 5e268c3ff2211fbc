/*
 * Declares one hook through which an activity is handed a CallbackListener to report its result.
 */
package cn.uc.paysdk.face;

import android.os.Bundle;

import cn.uc.paysdk.face.listener.CallbackListener;

public interface IActivityControl {
    void setListener(CallbackListener<Boolean, Bundle> listener);
}
