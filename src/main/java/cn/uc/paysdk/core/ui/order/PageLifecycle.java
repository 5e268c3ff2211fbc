/*
 * Hooks for a cashier page's create, resume, pause and back-press events.
 */
package cn.uc.paysdk.core.ui.order;

/** 收银台页面的生命周期回调 */
public interface PageLifecycle {
    void onCreate();

    void onResume();

    void onPause();

    void onBackPressed();
}
