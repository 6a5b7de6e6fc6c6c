/*
 * Exposes an OpenID Connect login, token refresh and logout flow to React Native JavaScript
 * through the AppAuth library, plus helpers that open the dialer, mail, maps and app settings,
 * read files as Base64 and show or hide the splash screen. JavaScript calls config, then fetch,
 * which loads the issuer's discovery document once and derives a second configuration whose
 * authorization endpoint is the end-session endpoint. login and logout store the caller's promise
 * in currentPromise and launch a browser intent for result, and onActivityResult then exchanges
 * the code for tokens or settles the logout. checkSession refreshes tokens with no browser.
 * respondOk and respondErr take and clear the stored promise, so only one flow is pending at a
 * time and starting another replaces it.
 */
package com.pridadex.summit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.devio.rn.splashscreen.SplashScreen;
import org.json.JSONObject;

/**
 * Registered as both activity and lifecycle listener so browser results reach onActivityResult;
 * the lifecycle callbacks only log.
 */
public class AppAuthManager extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * flow a returned result belongs to.
     */
    private static final int RC_AUTH_LOGIN = 1100;
    private static final int RC_AUTH_LOGOUT = 1101;
    private static final int RC_AUTH_CHECK = 1102;
    private static final int RC_VIEW = 1050;
    private static final String LOGCAT = "APPAUTHMAN";
    /**
     * Values of currentState, set when a flow starts and reset to STATE_NO_PROCESS by respondErr,
     * and by respondOk when a promise was pending.
     */
    private static final int STATE_NO_PROCESS = 0;
    private static final int STATE_IN_LOGIN_PROCESS = 1;
    private static final int STATE_IN_LOGOUT_PROCESS = 2;
    private static final int STATE_IN_CHECK_PROCESS = 3;

    /**
     * Discovery-based configuration from fetch; null until a fetch succeeds, and authorize,
     * unauthorize and checkSessionFn reject with nooauthconfg while it is null. Once set, fetch
     * returns without refetching, so a later issuer change in config has no effect.
     */
    private AuthorizationServiceConfiguration oauthConfig = null;

    /**
     * Built from the same discovery document with end_session_endpoint as the authorization
     * endpoint, so logout is sent through the ordinary AppAuth authorization intent.
     */
    private AuthorizationServiceConfiguration oauthConfigUnauth = null;

    private Activity reactActivity;

    /**
     * Promise of the flow in progress; login, logout and checkSession overwrite it, and respondOk
     * or respondErr take and clear it.
     */
    private Promise currentPromise;

    /**
     * UI text defaults, replaced by matching keys of the ui map passed to config.
     */
    private String kLoginText = "Logging in Example Resort";
    private String kWelcomeText = "Welcome to Example Resort!";
    private String kLogoutText = "See you soon!";
    private String kButtonText = "Let's go!";
    /**
     * Connection defaults, replaced by matching keys of the cfg map passed to config.
     */
    private String kIssuer = "https://id.example";
    private String kClientId = "YOUR_CLIENT_ID";
    private String kRedirectLogin = "com.example.app://oauth2redirect";
    private String kRedirectLogout = "com.example.app://oauth2redirect";
    /**
     * ID token sent as id_token_hint on logout; set by every successful token response or by
     * tokenId, and still null if neither has happened.
     */
    private String kIdTokenHint = null;

    private int currentState = STATE_NO_PROCESS;
    /**
     * Reset to false when a flow starts; set by the RC_VIEW branch so that branch restarts a flow
     * at most once.
     */
    private boolean currentStateRedirected = false;

    private final ReactApplicationContext reactContext;

    public AppAuthManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        Log.i(LOGCAT, "constructor");
    }

    @Override
    public void initialize() {
        Log.i(LOGCAT, "Initialize module");
        super.initialize();

        // Without the activity listener onActivityResult would never receive the browser result;
        // both listeners are removed again in onCatalystInstanceDestroy.
        getReactApplicationContext().addActivityEventListener(this);
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        Log.i(LOGCAT, "Cleanup module");

        getReactApplicationContext().removeActivityEventListener(this);
        getReactApplicationContext().removeLifecycleEventListener(this);

        super.onCatalystInstanceDestroy();
    }

    @Override
    public void onHostDestroy() {
        Log.i(LOGCAT, "@override () - on host destroy");
    }

    @Override
    public void onHostPause() {
        Log.i(LOGCAT, "@override () - on host pause");
    }

    @Override
    public void onHostResume() {
        Log.i(LOGCAT, "@override () - on host resume");
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i(LOGCAT, String.format("On new intent %s", intent.getDataString()));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(LOGCAT, String.format("My activity result request code %d resultCode %d", requestCode, resultCode));

        if (requestCode == RC_AUTH_LOGIN) {
            // A null intent has nothing to parse, so the stored promise is rejected.
            if (data == null) {
                Log.d(LOGCAT, "no auth intent data");
                respondErr("authentication_error", "data intent is null");
                return;
            }
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);

            // The exception is checked first; only when it is absent is resp handed on to the
            // token exchange.
            if(ex != null) {
                Log.d(LOGCAT, "auth exception");
                respondErr("authentication_error", getErrorMessage(ex));
                return;
            }

            gettokens(resp);
        } else if (requestCode == RC_AUTH_CHECK) {
            if (data == null) {
                Log.d(LOGCAT, "no auth intent data");
                respondErr("authentication_error", "data intent is null");
                return;
            }
            AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);

            if(ex != null) {
                Log.d(LOGCAT, "auth exception");
                respondErr("authentication_error", getErrorMessage(ex));
                return;
            }

            gettokens(resp);
        } else if (requestCode == RC_AUTH_LOGOUT) {
            respondOk(null);
        } else if (requestCode == RC_VIEW && currentStateRedirected == false) {
            currentStateRedirected = true;
            
            if (currentState == STATE_IN_LOGIN_PROCESS) {
                authorize();
            } else if (currentState == STATE_IN_LOGOUT_PROCESS) {
                unauthorize();
            }
        }
    }

    private String getErrorMessage(AuthorizationException ex) {
        // Prefers errorDescription, falls back to error only when the description is null, and
        // returns null when both are.
        return (ex.errorDescription == null && ex.error != null) ? ex.error : ex.errorDescription;
    }

    private AuthorizationServiceConfiguration generateLogoutOauthConfiguration(AuthorizationServiceConfiguration config) {
        // Keys missing from the discovery document come back as empty strings from getDocVal
        // rather than as an exception.
        final String authEndpoint = getDocVal(config.discoveryDoc.docJson, "end_session_endpoint");
        final String tokenEndpoint = getDocVal(config.discoveryDoc.docJson, "token_endpoint");

        return new AuthorizationServiceConfiguration(Uri.parse(authEndpoint), Uri.parse(tokenEndpoint));
    }

    /**
     * Renders epoch milliseconds as UTC with a literal Z and no fraction, e.g. 0 becomes
     * 1970-01-01T00:00:00Z. A new SimpleDateFormat per call keeps that non-thread-safe class out
     * of shared state; mapResponse checks for null before calling, since unboxing a null Long
     * would throw.
     */
    private String formatTimestamp(Long timestamp) {
        Date df = new Date(timestamp);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(df);
    }

    /**
     * Returns the string under key, or an empty string when the key is absent or unreadable; every
     * exception is swallowed, so callers cannot tell missing from empty.
     */
    private String getDocVal(JSONObject json, String key) {
        String result = "";

        try {
            result = json.getString(key);
        } catch (Exception ex) {
        }

        return result;
    }

    private Uri getFileUri(String URL) {
        Uri srcUri = Uri.parse(URL);

        if (srcUri.getScheme() == null) {
            srcUri = Uri.parse("file://" + URL);
        }

        return srcUri;
    }

    private InputStream getInputStream(String URL) throws FileNotFoundException {
        Uri srcUri = getFileUri(URL);

        // ContentResolver opens both content and file URIs, so readFile serves either kind.
        return reactContext.getContentResolver().openInputStream(srcUri);
    }

    /**
     * Copies the stream into memory 1024 bytes at a time until read returns -1, so the whole
     * content must fit in memory. The input stream is left open here; readFile's
     * try-with-resources closes it.
     */
    private static byte[] getInputStreamBytes(InputStream inputStream) throws IOException {
        byte[] bytesResult;
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            bytesResult = byteBuffer.toByteArray();
        } finally {
            try {
                byteBuffer.close();
            } catch (IOException ex) {
            }
        }
        return bytesResult;
    }

    @ReactMethod
    public void readFile(String URL, Promise promise) {
        try (InputStream inputStream = getInputStream(URL)) {
            byte[] bytes = getInputStreamBytes(inputStream);
            promise.resolve(Base64.encodeToString(bytes, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("readfile", e.getMessage());
        }
    }

    /**
     * Builds {token:{access,id,refresh,expires}, endpoints:{login,logout,userinfo,register}};
     * expires is left out when the response has no expiry, and endpoints absent from the discovery
     * document are empty strings. oauthConfig is set here because every token request is built
     * from it.
     */
    private WritableMap mapResponse(final TokenResponse response) {
        WritableMap map = Arguments.createMap();

        WritableMap token = Arguments.createMap();
        WritableMap endpoints = Arguments.createMap();

        token.putString("access", response.accessToken);
        token.putString("id", response.idToken);
        token.putString("refresh", response.refreshToken);

        if (response.accessTokenExpirationTime != null) {
            token.putString("expires", formatTimestamp(response.accessTokenExpirationTime));
        }

        endpoints.putString("login", getDocVal(oauthConfig.discoveryDoc.docJson, "authorization_endpoint"));
        endpoints.putString("logout", getDocVal(oauthConfig.discoveryDoc.docJson, "end_session_endpoint"));
        endpoints.putString("userinfo", getDocVal(oauthConfig.discoveryDoc.docJson, "userinfo_endpoint"));
        endpoints.putString("register", getDocVal(oauthConfig.discoveryDoc.docJson, "registration_endpoint"));

        map.putMap("token", token);
        map.putMap("endpoints", endpoints);

        return map;
    }

    /**
     * Exchanges the authorization code for tokens, posting the request to the main thread. On
     * completion it hides the splash screen, keeps the new ID token as logout hint, settles the
     * stored promise and disposes the service in both branches.
     */
    private void gettokens(final AuthorizationResponse response) {
        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        final AuthorizationService authService = new AuthorizationService(reactContext);

                        authService.performTokenRequest(
                                response.createTokenExchangeRequest(),
                                new AuthorizationService.TokenResponseCallback() {
                                    @Override
                                    public void onTokenRequestCompleted(
                                            TokenResponse resp, AuthorizationException ex) {
                                        dismissViewInstance();
                                        if (resp != null) {
                                            Log.d(LOGCAT, "auth ok");
                                            // Stored before responding so a logout started right
                                            // after login has a hint.
                                            kIdTokenHint = resp.idToken;
                                            // exchange succeeded
                                            respondOk(mapResponse(resp));
                                            authService.dispose();
                                        } else {
                                            Log.d(LOGCAT, "acces err");
                                            // authorization failed, check ex for more details
                                            respondErr("token_echange_failed", getErrorMessage(ex));
                                            authService.dispose();
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Builds a code-flow request with prompt=login, so the provider asks for credentials even with
     * an existing session, and opens it for RC_AUTH_LOGIN. The service is disposed as soon as the
     * intent is built.
     */
    private void authorize() {
        try {
            Activity curAct = getCurrentActivity();

            if (oauthConfig == null) {
                respondErr("nooauthconfg", "nooauthconf");
                return;
            }

            AuthorizationRequest request =
                    new AuthorizationRequest.Builder(
                            oauthConfig,
                            kClientId,
                            "code",
                            Uri.parse(kRedirectLogin))
                            .setScope("openid profile offline_access")
                            .setPrompt("login")
                            .build();

            AuthorizationService authService = new AuthorizationService(reactContext);

            Intent authIntent = authService.getAuthorizationRequestIntent(request);
            authService.dispose();
            curAct.startActivityForResult(authIntent, RC_AUTH_LOGIN);
        } catch (ActivityNotFoundException ex) {
            respondErr("nobrowser", "nobrowser");
        }
    }

    /**
     * Sends a refresh_token grant straight to the token endpoint, with no browser and no activity
     * result. Unlike gettokens it does not hide the splash screen; the response is mapped and
     * settled the same way.
     */
    private void checkSessionFn(String refresh) {
        try {
            if (oauthConfig == null) {
                respondErr("nooauthconfg", "nooauthconf");
                return;
            }

            TokenRequest request =
                    new TokenRequest.Builder(oauthConfig, kClientId)
                            .setRefreshToken(refresh)
                            .setRedirectUri(Uri.parse(kRedirectLogin))
                            .setScope("openid profile offline_access")
                            .build();

            final AuthorizationService authService = new AuthorizationService(reactContext);

            authService.performTokenRequest(
                    request,
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(
                                TokenResponse resp, AuthorizationException ex) {
                            if (resp != null) {
                                Log.d(LOGCAT, "auth ok");
                                kIdTokenHint = resp.idToken;
                                respondOk(mapResponse(resp));
                                authService.dispose();
                            } else {
                                Log.d(LOGCAT, "acces err");
                                respondErr("token_echange_failed", getErrorMessage(ex));
                                authService.dispose();
                            }
                        }
                    });
        } catch (ActivityNotFoundException ex) {
            respondErr("nobrowser", "nobrowser");
        }
    }

    /**
     * Sends the logout through the authorization intent: oauthConfigUnauth points at
     * end_session_endpoint, and id_token_hint plus post_logout_redirect_uri ride as additional
     * parameters. prompt=none asks the provider not to show its own UI. The null check is on
     * oauthConfig because oauthConfigUnauth is set in the same fetch callback.
     */
    private void unauthorize() {
        try {
            Activity curAct = getCurrentActivity();
            if (oauthConfig == null) {
                respondErr("nooauthconfg", "nooauthconf");
                return;
            }

            HashMap<String, String> obj = new HashMap<String, String>();

            obj.put("id_token_hint", kIdTokenHint);
            obj.put("post_logout_redirect_uri", kRedirectLogout);

            AuthorizationRequest request =
                    new AuthorizationRequest.Builder(
                            oauthConfigUnauth,
                            kClientId,
                            "code",
                            Uri.parse(kRedirectLogout))
                            .setScope("openid")
                            .setPrompt("none")
                            .setAdditionalParameters(obj)
                            .build();

            AuthorizationService authService = new AuthorizationService(reactContext);

            Intent authIntent = authService.getAuthorizationRequestIntent(request);
            authService.dispose();
            curAct.startActivityForResult(authIntent, RC_AUTH_LOGOUT);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            respondErr("nobrowser", "nobrowser");
        }
    }


    /**
     * Resolves the given promise with null on the main thread; used by fetch, show and hide, which
     * do not go through currentPromise.
     */
    private void respondLater(final Promise promise) {
        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(LOGCAT, "respond later call");
                        promise.resolve(null);
                    }
                });
    }

    /**
     * Like respondLater but rejects; only fetch uses it, so a failed discovery never touches
     * currentPromise or currentState.
     */
    private void rejectLater(final Promise promise, final String errCode, final String errMsg) {
        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(LOGCAT, "reject later call");
                        promise.reject(errCode, errMsg);
                    }
                });
    }

    /**
     * Takes and clears currentPromise before posting, so a second callback for the same flow finds
     * null and returns. The state is reset only when a promise was pending.
     */
    private void respondOk(final Object result) {
        Promise promise = currentPromise;
        currentPromise = null;

        if (promise == null) {
            return;
        }

        currentState = STATE_NO_PROCESS;

        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        promise.resolve(result);
                    }
                });
    }

    /**
     * Unlike respondOk, resets the state even when no promise is pending, then rejects on the main
     * thread.
     */
    private void respondErr(final String code, final String message) {
        Promise promise = currentPromise;
        currentPromise = null;
        currentState = STATE_NO_PROCESS;

        if (promise == null) {
            return;
        }

        (new Handler(Looper.getMainLooper()))
                .post(new Runnable() {
                    @Override
                    public void run() {
                        promise.reject(code, message);
                    }
                });
    }

    @ReactMethod
    public void launchPhoneApp(final String phoneNumber) {
        // ACTION_DIAL fills in the dialer without placing the call; the number is trimmed of
        // surrounding whitespace first.
        Intent i = new Intent(Intent.ACTION_DIAL);
        String p = "tel://" + phoneNumber.trim();
        i.setData(Uri.parse(p));
        getCurrentActivity().startActivity(i);
    }

    @ReactMethod
    public void launchMailApp(final String email) {
        // ACTION_SENDTO with a mailto: URI limits the chooser, titled Send feedback, to apps that
        // handle that scheme.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:" + email.trim()));
        getCurrentActivity().startActivity(Intent.createChooser(i, "Send feedback"));
    }

    @ReactMethod
    public void openMaps(String path) {
        String uriBegin = "geo:";
        String uriString = uriBegin + path;
        Uri uri = Uri.parse(uriString);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = "com.google.android.apps.maps";
        intent.setPackage(packageName);

        try {
            getCurrentActivity().startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @ReactMethod
    public void tokenId(String _kIdTokenHint) {
        Log.e(LOGCAT, "called set id token");
        kIdTokenHint = _kIdTokenHint;
    }

    @ReactMethod
    public void showSplash() {
        SplashScreen.show(getCurrentActivity());
    }

    @ReactMethod
    public void config(ReadableMap cfg, ReadableMap ui) {
        reactActivity = getCurrentActivity();

        if (cfg != null) {
            if (cfg.hasKey("issuer")) {
                kIssuer = cfg.getString("issuer");
            }

            if (cfg.hasKey("clientId")) {
                kClientId = cfg.getString("clientId");
            }

            if (cfg.hasKey("loginredirect")) {
                kRedirectLogin = cfg.getString("loginredirect");
            } else {
                kRedirectLogin = getReactApplicationContext().getPackageName() + "://oauth2redirect";
            }

            if (cfg.hasKey("logoutredirect")) {
                kRedirectLogout = cfg.getString("logoutredirect");
            } else {
                kRedirectLogout = getReactApplicationContext().getPackageName() + "://oauth2redirect";
            }
        }

        if (ui != null) {
            if (ui.hasKey("login")) {
                kLoginText = ui.getString("login");
            }

            if (ui.hasKey("logout")) {
                kLogoutText = ui.getString("logout");
            }

            if (ui.hasKey("button")) {
                kButtonText = ui.getString("button");
            }

            if (ui.hasKey("welcome")) {
                kWelcomeText = ui.getString("welcome");
            }
        }
    }

    @ReactMethod
    public void fetch(final Promise promise) {
        if (oauthConfig != null) {
            respondLater(promise);
            return;
        }

        reactActivity = getCurrentActivity();

        AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(kIssuer),
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
                    public void onFetchConfigurationCompleted(
                            AuthorizationServiceConfiguration sconfig,
                            AuthorizationException ex) {
                        if (sconfig != null) {
                            oauthConfig = sconfig;
                            oauthConfigUnauth = generateLogoutOauthConfiguration(sconfig);
                            respondLater(promise);
                        } else if (ex != null) {
                            rejectLater(promise, "service_configuration_fetch_error", getErrorMessage(ex));
                        } else {
                            rejectLater(promise, "service_configuration_fetch_error", "unknown");
                        }
                    }
                });
    }

    @ReactMethod
    public void show(String str, Promise promise) {
        respondLater(promise);
    }

    @ReactMethod
    public void hide(Promise promise) {
        respondLater(promise);
    }

    @ReactMethod
    public void hideSplash() {
        dismissViewInstance();
    }

    @ReactMethod
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", reactContext.getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void login(Promise promise) {
        Log.e(LOGCAT, "called login");
        reactActivity = getCurrentActivity();

        currentPromise = promise;
        currentState = STATE_IN_LOGIN_PROCESS;
        currentStateRedirected = false;

        Log.e(LOGCAT, "without view, log directly");
        authorize();
    }

    @ReactMethod
    public void checkSession(String refresh, Promise promise) {
        reactActivity = getCurrentActivity();

        currentPromise = promise;
        currentState = STATE_IN_CHECK_PROCESS;
        currentStateRedirected = false;

        checkSessionFn(refresh);
    }

    @ReactMethod
    public void logout(Promise promise) {
        Log.e(LOGCAT, "called logout");
        reactActivity = getCurrentActivity();

        currentPromise = promise;
        currentState = STATE_IN_LOGOUT_PROCESS;
        currentStateRedirected = false;

        unauthorize();
    }

    @Override
    public String getName() {
        return "AppAuthManager";
    }

    private int createViewInstance(String text) {
        return 1;
    }

    private int createViewWithoutResult(String text) {
        return 1;
    }

    /**
     * Hides the splash screen on the current activity; called after each code exchange result and
     * by hideSplash.
     */
    private void dismissViewInstance() {
        SplashScreen.hide(getCurrentActivity());
    }
}
