package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;

import com.minevel.aiqua.sdk.d;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A facade whose members only forward to the coordinator or to static methods on d. No argument is
 * checked here.
 */
public class QG {
    /**
     * This is set lazily by getInstance and never reset, so it lives as long as the process.
     */
    private static QG qg = null;

    /**
     * This is assigned once in the constructor, and every instance method reaches it through this
     * reference.
     */
    private final d coordinator;

    private QG(Context context) {
        this.coordinator = d.c(context);
    }

    private void initialize(boolean startService) {
        this.coordinator.b(startService);
    }

    /**
     * The static entry points do not create or touch the QG instance. They can run before
     * getInstance has been called.
     */
    public static void initializeSdk(Application application, String organizationID) {
        d.a(application, organizationID);
    }

    public static void initializeSdk(Application application, String organizationID, String instanceName) {
        d.a(application, organizationID, instanceName);
    }

    public static void initializeSdkForHybrid(Context context, String organizationID, String sdkVersion, String version) {
        d.a(context, organizationID, sdkVersion, version);
    }

    public static void initializeSdkForHybrid(Context context, String organizationID, String instanceName, String sdkVersion, String version) {
        d.a(context, organizationID, instanceName, sdkVersion, version);
    }

    public static QG getInstance(Context context) {
        return getInstance(context, true);
    }

    /**
     * The startService flag only takes effect on the call that creates the instance. Later calls
     * return the existing instance whatever flag they pass.
     */
    static QG getInstance(Context context, boolean startService) {
        // This runs before the null check, so a null context fails even when the instance already
        // exists. Holding the application context keeps the shared instance from retaining an
        // Activity.
        Context appContext = context.getApplicationContext();
        // The check and the assignment are not synchronized, so callers should reach this first
        // from a single thread.
        if (qg == null) {
            qg = new QG(appContext);
            // This runs exactly once per instance, right after construction and before the
            // instance is returned to any caller.
            qg.initialize(startService);
        }
        return qg;
    }

    public static void initializeInApp(Application application) {
        d.a(application);
    }

    public static void fetchInboxMessages(Context context, AiqInbox.FetchCallback callback) {
        d.a(context, callback);
    }

    public static AiqInbox[] getInboxes(boolean remove, boolean queued, boolean inMem) {
        return d.a(remove, queued, inMem);
    }

    public static void updateInboxRecordLimit(int limit) {
        d.e(limit);
    }

    @Deprecated
    public static void renewUserId(Context context) {
        d.e(context);
    }

    public static boolean isDebugBuild() {
        return d.o();
    }

    protected void setQgEmail(String email) {
        this.coordinator.k(email);
    }

    public static void setInAppCurrActivity(Activity currActivity) {
        d.b(currActivity);
    }

    public static void logFcmId(Context context) {
        d.d(context);
    }

    public static boolean isQGMessage(String payload) {
        return d.b(payload);
    }

    /**
     * This is kept only so existing callers still compile. It does nothing and ignores its
     * argument.
     */
    @Deprecated
    public void enableGATrackingWithGAID(String accountID) {
    }

    /**
     * This does nothing and is kept only so existing callers still compile.
     */
    @Deprecated
    public void disableGATracking() {
    }

    public void onStop() {
        this.coordinator.p();
    }

    public void logEvent(String event, double amount, String currency) {
        this.coordinator.a(event, amount, currency);
    }

    public void logEvent(String event, double amount) {
        this.coordinator.a(event, amount);
    }

    public void logEvent(String event, JSONObject data, Double amount, String currency) {
        this.coordinator.a(event, data, amount, currency);
    }

    public void logEvent(String event, JSONObject data, Double amount, String currency, String uuid, boolean pushInApp) {
        this.coordinator.a(event, data, amount, currency, uuid, pushInApp);
    }

    public void logEvent(String event, JSONObject data, Double amount) {
        this.coordinator.a(event, data, amount);
    }

    public void logEvent(String event, JSONObject data) {
        this.coordinator.a(event, data);
    }

    public void logEvent(String event) {
        this.coordinator.d(event);
    }

    void logEvent(JSONObject data) {
        this.coordinator.d(data);
    }

    void logException(JSONObject data) {
        this.coordinator.e(data);
    }

    /**
     * This is synchronized on the QG instance, so concurrent renewals through it are serialized.
     * The static deprecated overload takes no such lock.
     */
    public synchronized void renewUserId() {
        this.coordinator.q();
    }

    public void deleteStoredNotifications() {
        this.coordinator.f();
    }

    public void logRecommendationClicked(String return_url, long version, String hash_key, String unique_key) {
        this.coordinator.a(return_url, version, hash_key, unique_key);
    }

    public JSONArray getStoredNotifications() {
        return this.coordinator.m();
    }

    public String getStoredNotificationString() {
        return this.coordinator.l();
    }

    public void enablePushNotificationStorage() {
        this.coordinator.h();
    }

    public void setMaxNumStoredNotifications(long maxNumStoredNotifications) {
        this.coordinator.c(maxNumStoredNotifications);
    }

    void setNotificationAndTime(String notification, long sentAt) {
        this.coordinator.a(notification, sentAt);
    }

    public void deleteNotificationAtIndex(int index) {
        this.coordinator.a(index);
    }

    @Deprecated
    public void enablePushBooster() {
    }

    /**
     * This always returns the same constant and reads no state.
     */
    @Deprecated
    public String getTrackerId() {
        return "";
    }

    @Deprecated
    public void getRecommendationForModelUserToProduct(Completion completion) {
        this.coordinator.a(completion);
    }

    @Deprecated
    public void getRecommendationForModelUserToProductWithFilter(String type, String id2, String filter, Completion completion) {
        this.coordinator.a(type, id2, filter, completion);
    }

    public void getRecommendationWithScenarioId(String scenarioId, String bucketId, JSONObject filter, CompletionHandler completion) {
        this.coordinator.a(scenarioId, bucketId, filter, completion);
    }

    @Deprecated
    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter, Completion completion) {
        this.coordinator.a(scenarioId, filter, completion);
    }

    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter, CompletionHandler completion) {
        this.coordinator.a(scenarioId, filter, completion);
    }

    public void disableLocationTracking() {
        this.coordinator.g();
    }

    /**
     * This is an intentional no-op. Only onStop forwards to the coordinator.
     */
    public void onStart() {
    }

    public boolean handleRemoteMessage(RemoteMessage remoteMessage) {
        return this.coordinator.a(remoteMessage);
    }

    public void handleRemoteMessagePayload(String payload) {
        this.coordinator.a(payload);
    }

    public void hideInApp(Activity activity) {
        this.coordinator.a(activity);
    }

    public void hideInAppCampaigns() {
        this.coordinator.n();
    }

    public void addJavaScriptInterface(WebView webView) {
        this.coordinator.a(webView);
    }

    public void setAttributionWindow(long windowMins) {
        this.coordinator.a(windowMins);
    }

    public void setClickAttributionWindow(long windowMins) {
        this.coordinator.b(windowMins);
    }

    public void setUserId(String userId) {
        this.coordinator.l(userId);
    }

    public void flush() {
        this.coordinator.i();
    }

    public void setEmail(String email) {
        this.coordinator.f(email);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.coordinator.j(phoneNumber);
    }

    public void setName(String name) {
        this.coordinator.i(name);
    }

    public void setFirstName(String firstName) {
        this.coordinator.g(firstName);
    }

    public void setLastName(String lastName) {
        this.coordinator.h(lastName);
    }

    /**
     * Day, month and year are forwarded as given, with no range check at this layer.
     */
    public void setDayOfBirth(int dayOfBirth) {
        this.coordinator.b(dayOfBirth);
    }

    public void setYearOfBirth(int yearOfBirth) {
        this.coordinator.d(yearOfBirth);
    }

    public void setMonthOfBirth(int monthOfBirth) {
        this.coordinator.c(monthOfBirth);
    }

    public void setCity(String city) {
        this.coordinator.e(city);
    }

    /**
     * The value's type is not restricted here. Whatever E is passes through unchanged.
     */
    public <E> void setCustomUserParameter(String key, E value) {
        this.coordinator.c(key, value);
    }

    public void setUtmSource(String utmSource) {
        this.coordinator.p(utmSource);
    }

    public void setUtmMedium(String utmMedium) {
        this.coordinator.o(utmMedium);
    }

    public void setUtmCampaign(String utmCampaign) {
        this.coordinator.m(utmCampaign);
    }

    public void setUtmContent(String utmContent) {
        this.coordinator.n(utmContent);
    }

    public void setUtmTerm(String utmTerm) {
        this.coordinator.q(utmTerm);
    }

    <E> void logProfile(String attr, E value) {
        this.coordinator.a(attr, value);
    }

    void logUserDetails(JSONObject data) {
        this.coordinator.f(data);
    }

    void logMultiEvents(String event, Set<JSONArray> multiValProps, boolean extraComma) {
        this.coordinator.a(event, multiValProps, extraComma);
    }

    Pair<JSONObject, Set<JSONArray>> stripMultiEvents(JSONObject input) {
        return this.coordinator.h(input);
    }

    boolean isFlatJSONObject(JSONObject obj) {
        return this.coordinator.a(obj);
    }

    boolean isValidEventInfo(JSONObject eventInfo) {
        return this.coordinator.c(eventInfo);
    }

    boolean isArrayOfFlatJSONObjects(JSONArray array) {
        return this.coordinator.a(array);
    }
}
