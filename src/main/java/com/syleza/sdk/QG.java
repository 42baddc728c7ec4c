/*
 * Exposes the SDK to apps as one process-wide object whose calls pass straight to a Coordinator,
 * so all the real work happens there. Static members forward to static Coordinator methods and can
 * be called before any instance exists, while instance members forward to the Coordinator instance
 * held in a field. The single QG is built lazily by getInstance, which binds it to the application
 * context and runs initialize exactly once; every later getInstance returns that same object.
 * Package-private members give other classes in this package forwarding access that apps cannot
 * reach. A few deprecated members, and onStart, do nothing or return a fixed value without calling
 * the coordinator.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Pair;
import android.webkit.WebView;

import com.minevel.aiqua.sdk.Coordinator;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A facade whose members only forward to the coordinator or to static methods on Coordinator. No
 * argument is checked here.
 */
public class QG {
    /**
     * Holds the one instance handed out by getInstance; it is set on the first call and never
     * reset in this class, so it lives for the rest of the process.
     */
    private static QG qg = null;

    /**
     * Obtained once in the constructor and shared by all instance methods; being final, the
     * instance stays bound to the Coordinator returned for the first context.
     */
    private final Coordinator coordinator;

    /**
     * Private, so the only way to build one is getInstance, which passes the application context
     * rather than whatever context its caller had.
     */
    private QG(Context context) {
        this.coordinator = Coordinator.getInstance(context);
    }

    /**
     * Called only from getInstance right after construction, so the coordinator's initialize runs
     * once per QG instance, with the startService flag of the first caller.
     */
    private void initialize(boolean startService) {
        this.coordinator.initialize(startService);
    }

    public static void initializeSdk(Application application, String organizationID) {
        Coordinator.initializeSdk(application, organizationID);
    }

    public static void initializeSdk(Application application, String organizationID, String instanceName) {
        Coordinator.initializeSdk(application, organizationID, instanceName);
    }

    public static void initializeSdkForHybrid(Context context, String organizationID, String sdkVersion, String version) {
        Coordinator.initializeSdkForHybrid(context, organizationID, sdkVersion, version);
    }

    public static void initializeSdkForHybrid(Context context, String organizationID, String instanceName, String sdkVersion, String version) {
        Coordinator.initializeSdkForHybrid(context, organizationID, instanceName, sdkVersion, version);
    }

    /**
     * Public entry point that always passes true, so apps cannot choose the startService flag
     * through this overload.
     */
    public static QG getInstance(Context context) {
        return getInstance(context, true);
    }

    /**
     * Package-private so only classes here may pass false. The flag matters only on the first
     * call: getInstance(ctx, false) followed by getInstance(ctx, true) returns the same object,
     * and the second flag is ignored.
     */
    static QG getInstance(Context context, boolean startService) {
        // Converting first means Coordinator.getInstance is asked with the application context,
        // not an Activity or Service context; a null context throws NullPointerException here
        // before anything is created.
        Context appContext = context.getApplicationContext();
        if (qg == null) {
            qg = new QG(appContext);
            // Runs after the assignment, so qg is already set when the coordinator's initialize is
            // called.
            qg.initialize(startService);
        }
        return qg;
    }

    public static void initializeInApp(Application application) {
        Coordinator.initializeInApp(application);
    }

    public static void fetchInboxMessages(Context context, AiqInbox.FetchCallback callback) {
        Coordinator.fetchInboxMessages(context, callback);
    }

    public static AiqInbox[] getInboxes(boolean remove, boolean queued, boolean inMem) {
        return Coordinator.getInboxes(remove, queued, inMem);
    }

    public static void updateInboxRecordLimit(int limit) {
        Coordinator.updateInboxRecordLimit(limit);
    }

    /**
     * Static variant that takes a Context and forwards to the static Coordinator method; the
     * instance renewUserId further down forwards to the coordinator instance instead.
     */
    @Deprecated
    public static void renewUserId(Context context) {
        Coordinator.renewUserId(context);
    }

    public static boolean isDebugBuild() {
        return Coordinator.isDebugBuild();
    }

    /**
     * Protected rather than public, so only subclasses and this package can call it; setEmail is
     * the public path and forwards to a different coordinator method.
     */
    protected void setQgEmail(String email) {
        this.coordinator.setQgEmail(email);
    }

    public static void setInAppCurrActivity(Activity currActivity) {
        Coordinator.setInAppCurrActivity(currActivity);
    }

    public static void logFcmId(Context context) {
        Coordinator.logFcmId(context);
    }

    public static boolean isQGMessage(String payload) {
        return Coordinator.isQGMessage(payload);
    }

    /**
     * The body is empty, so the account ID is discarded and nothing reaches the coordinator.
     */
    @Deprecated
    public void enableGATrackingWithGAID(String accountID) {
    }

    @Deprecated
    public void disableGATracking() {
    }

    /**
     * Forwards to the coordinator, unlike onStart below, whose body is empty.
     */
    public void onStop() {
        this.coordinator.onStop();
    }

    public void logEvent(String event, double amount, String currency) {
        this.coordinator.logEvent(event, amount, currency);
    }

    public void logEvent(String event, double amount) {
        this.coordinator.logEvent(event, amount);
    }

    /**
     * Takes amount as a boxed Double, so null can be passed through to the coordinator, unlike the
     * primitive double overloads above.
     */
    public void logEvent(String event, JSONObject data, Double amount, String currency) {
        this.coordinator.logEvent(event, data, amount, currency);
    }

    public void logEvent(String event, JSONObject data, Double amount, String currency, String uuid, boolean pushInApp) {
        this.coordinator.logEvent(event, data, amount, currency, uuid, pushInApp);
    }

    public void logEvent(String event, JSONObject data, Double amount) {
        this.coordinator.logEvent(event, data, amount);
    }

    public void logEvent(String event, JSONObject data) {
        this.coordinator.logEvent(event, data);
    }

    public void logEvent(String event) {
        this.coordinator.logEvent(event);
    }

    /**
     * Package-private variant that passes a single JSONObject with no separate event name; apps
     * cannot reach it.
     */
    void logEvent(JSONObject data) {
        this.coordinator.logEvent(data);
    }

    void logException(JSONObject data) {
        this.coordinator.logException(data);
    }

    /**
     * Synchronized on this QG object, so threads calling it through the singleton run one at a
     * time; the static renewUserId(Context) above takes no lock.
     */
    public synchronized void renewUserId() {
        this.coordinator.renewUserId();
    }

    public void deleteStoredNotifications() {
        this.coordinator.deleteStoredNotifications();
    }

    public void logRecommendationClicked(String return_url, long version, String hash_key, String unique_key) {
        this.coordinator.logRecommendationClicked(return_url, version, hash_key, unique_key);
    }

    public JSONArray getStoredNotifications() {
        return this.coordinator.getStoredNotifications();
    }

    public String getStoredNotificationString() {
        return this.coordinator.getStoredNotificationString();
    }

    public void enablePushNotificationStorage() {
        this.coordinator.enablePushNotificationStorage();
    }

    public void setMaxNumStoredNotifications(long maxNumStoredNotifications) {
        this.coordinator.setMaxNumStoredNotifications(maxNumStoredNotifications);
    }

    void setNotificationAndTime(String notification, long sentAt) {
        this.coordinator.setNotificationAndTime(notification, sentAt);
    }

    public void deleteNotificationAtIndex(int index) {
        this.coordinator.deleteNotificationAtIndex(index);
    }

    /**
     * Empty body: calling it changes nothing.
     */
    @Deprecated
    public void enablePushBooster() {
    }

    /**
     * Returns a constant without consulting the coordinator.
     */
    @Deprecated
    public String getTrackerId() {
        return "";
    }

    @Deprecated
    public void getRecommendationForModelUserToProduct(Completion completion) {
        this.coordinator.getRecommendationForModelUserToProduct(completion);
    }

    @Deprecated
    public void getRecommendationForModelUserToProductWithFilter(String type, String id2, String filter, Completion completion) {
        this.coordinator.getRecommendationForModelUserToProductWithFilter(type, id2, filter, completion);
    }

    /**
     * The deprecated overloads take a Completion callback and the current ones a
     * CompletionHandler, so which overload is chosen depends on the callback type passed.
     */
    public void getRecommendationWithScenarioId(String scenarioId, String bucketId, JSONObject filter, CompletionHandler completion) {
        this.coordinator.getRecommendationWithScenarioId(scenarioId, bucketId, filter, completion);
    }

    @Deprecated
    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter, Completion completion) {
        this.coordinator.getRecommendationWithScenarioId(scenarioId, filter, completion);
    }

    public void getRecommendationWithScenarioId(String scenarioId, JSONObject filter, CompletionHandler completion) {
        this.coordinator.getRecommendationWithScenarioId(scenarioId, filter, completion);
    }

    public void disableLocationTracking() {
        this.coordinator.disableLocationTracking();
    }

    /**
     * Empty body, so calling it has no effect; of the two lifecycle calls only onStop reaches the
     * coordinator.
     */
    public void onStart() {
    }

    /**
     * Returns the coordinator's answer for the message unchanged.
     */
    public boolean handleRemoteMessage(RemoteMessage remoteMessage) {
        return this.coordinator.handleRemoteMessage(remoteMessage);
    }

    public void handleRemoteMessagePayload(String payload) {
        this.coordinator.handleRemoteMessagePayload(payload);
    }

    public void hideInApp(Activity activity) {
        this.coordinator.hideInApp(activity);
    }

    public void hideInAppCampaigns() {
        this.coordinator.hideInAppCampaigns();
    }

    public void addJavaScriptInterface(WebView webView) {
        this.coordinator.addJavaScriptInterface(webView);
    }

    public void setAttributionWindow(long windowMins) {
        this.coordinator.setAttributionWindow(windowMins);
    }

    public void setClickAttributionWindow(long windowMins) {
        this.coordinator.setClickAttributionWindow(windowMins);
    }

    public void setUserId(String userId) {
        this.coordinator.setUserId(userId);
    }

    public void flush() {
        this.coordinator.flush();
    }

    public void setEmail(String email) {
        this.coordinator.setEmail(email);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.coordinator.setPhoneNumber(phoneNumber);
    }

    public void setName(String name) {
        this.coordinator.setName(name);
    }

    public void setFirstName(String firstName) {
        this.coordinator.setFirstName(firstName);
    }

    public void setLastName(String lastName) {
        this.coordinator.setLastName(lastName);
    }

    public void setDayOfBirth(int dayOfBirth) {
        this.coordinator.setDayOfBirth(dayOfBirth);
    }

    public void setYearOfBirth(int yearOfBirth) {
        this.coordinator.setYearOfBirth(yearOfBirth);
    }

    public void setMonthOfBirth(int monthOfBirth) {
        this.coordinator.setMonthOfBirth(monthOfBirth);
    }

    public void setCity(String city) {
        this.coordinator.setCity(city);
    }

    /**
     * Generic over the value type, so any object reaches the coordinator without conversion here;
     * which types are accepted is decided there.
     */
    public <E> void setCustomUserParameter(String key, E value) {
        this.coordinator.setCustomUserParameter(key, value);
    }

    public void setUtmSource(String utmSource) {
        this.coordinator.setUtmSource(utmSource);
    }

    public void setUtmMedium(String utmMedium) {
        this.coordinator.setUtmMedium(utmMedium);
    }

    public void setUtmCampaign(String utmCampaign) {
        this.coordinator.setUtmCampaign(utmCampaign);
    }

    public void setUtmContent(String utmContent) {
        this.coordinator.setUtmContent(utmContent);
    }

    public void setUtmTerm(String utmTerm) {
        this.coordinator.setUtmTerm(utmTerm);
    }

    <E> void logProfile(String attr, E value) {
        // Package-private counterpart to setCustomUserParameter; the attribute name and value are
        // passed through as they are.
        this.coordinator.logProfile(attr, value);
    }

    void logUserDetails(JSONObject data) {
        this.coordinator.logUserDetails(data);
    }

    /**
     * The set of arrays and the extraComma flag are handed over untouched.
     */
    void logMultiEvents(String event, Set<JSONArray> multiValProps, boolean extraComma) {
        this.coordinator.logMultiEvents(event, multiValProps, extraComma);
    }

    /**
     * Returns the coordinator's Pair directly; its second element is a Set of JSONArray, the same
     * type logMultiEvents takes, so one result can feed the other.
     */
    Pair<JSONObject, Set<JSONArray>> stripMultiEvents(JSONObject input) {
        return this.coordinator.stripMultiEvents(input);
    }

    /**
     * This and the two checks below return the coordinator's boolean unchanged and keep no state
     * of their own.
     */
    boolean isFlatJSONObject(JSONObject obj) {
        return this.coordinator.isFlatJSONObject(obj);
    }

    boolean isValidEventInfo(JSONObject eventInfo) {
        return this.coordinator.isValidEventInfo(eventInfo);
    }

    boolean isArrayOfFlatJSONObjects(JSONArray array) {
        return this.coordinator.isArrayOfFlatJSONObjects(array);
    }
}
