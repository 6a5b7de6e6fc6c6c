/*
 * Tests AppAuthManager against a local OpenID provider over HTTPS, with Robolectric standing in
 * for Android and the browser. setUp points HttpsURLConnection's default socket factory at the
 * provider's SSL context, starts MainActivity, takes the module from its running React context and
 * configures it with the provider's issuer. tearDown restores the factory and closes the provider.
 * Each call's Result is settled by await idling the main looper. Sign-in and sign-out go through
 * playBrowser, which needs installBrowser to have added a package that handles http and https
 * links.
 */
package com.pridadex.summit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.OpenIdProvider;

/** Runs AppAuthManager's methods as the app's JS calls them, on the module that the started app holds. */
@RunWith(RobolectricTestRunner.class)
public class AppAuthManagerTest {
    /**
     * The redirect_uri and post_logout_redirect_uri expected when the config names no other.
     */
    private static final String REDIRECT = "com.pridadex.summit://oauth2redirect";

    /**
     * Saved before setUp replaces it, so tearDown can restore this process-wide default for other
     * tests.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private OpenIdProvider provider;
    private MainActivity activity;
    private AppAuthManager module;

    /** Plays JS's part: records how the promise was settled. */
    static class Result implements Promise {
        /**
         * Either method sets this flag, so await stops whether the promise resolved or rejected.
         */
        boolean settled;
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            settled = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        provider = new OpenIdProvider();
        // Makes HTTPS calls accept the provider's certificate. The factory is process-wide, which
        // is why tearDown restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(provider.sslContext().getSocketFactory());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Uses the module instance React Native created, so the test drives the same object the
        // app's JS would.
        module = ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager()
                .getCurrentReactContext().getNativeModule(AppAuthManager.class);
        module.config(cfg(provider.issuer()), null);
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        provider.close();
    }

    private static ReadableMap cfg(String issuer) {
        WritableMap cfg = Arguments.createMap();
        cfg.putString("issuer", issuer);
        cfg.putString("clientId", "summit-app");
        return cfg;
    }

    /**
     * Idling the main looper lets posted callbacks run, and the 10 ms sleep gives background
     * threads time. After 10 s the assertion fails instead of hanging.
     */
    private static Result await(Result result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!result.settled && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("promise settled", result.settled);
        return result;
    }

    /**
     * Starts a module method with a fresh Result and waits for it; method references such as
     * module::fetch fit because they take only the promise.
     */
    private Result call(java.util.function.Consumer<Result> method) throws InterruptedException {
        Result result = new Result();
        method.accept(result);
        return await(result);
    }

    private static void installBrowser(Activity activity) {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(activity.getPackageManager()).installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without an activity that views browsable http or https links, login and logout reject
        // with nobrowser, as signInErrorsReject shows.
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Plays the browser for the flow that MainActivity started: runs AppAuth's activity, follows its
     * URL on the provider, and hands the provider's redirect back to the app; then delivers AppAuth's
     * result to MainActivity as Android does. Returns the URL the browser was sent to.
     */
    private Uri playBrowser() throws Exception {
        // The login or logout call started AppAuth's management activity for a result; this takes
        // that intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request).setup();
        // The management activity then starts the browser intent, whose data is the provider URL.
        Uri page = shadowOf(management.get()).getNextStartedActivity().getData();

        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Stopping at the provider's 302 lets its Location header, the app redirect, be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));

        Activity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        // Delivering the receiver's intent and pausing and resuming makes the management activity
        // finish with a result, as when the app returns from the browser.
        management.newIntent(shadowOf(receiver).getNextStartedActivity()).pause().resume();
        // Passing that result to MainActivity lets the pending login or logout promise settle.
        shadowOf(activity).receiveResult(request, shadowOf(management.get()).getResultCode(),
                shadowOf(management.get()).getResultIntent());
        return page;
    }

    private static void assertTokens(ReadableMap map, String issuer) {
        ReadableMap token = map.getMap("token");
        assertNotNull(token.getString("access"));
        // Appending x keeps an empty last part from being dropped by split, so an id token "h.p."
        // still counts 3 parts, as "h.p.x".
        assertEquals(3, (token.getString("id") + "x").split("\\.").length);
        assertNotNull(token.getString("refresh"));
        // expires must be a time string ending in Z.
        assertTrue(token.getString("expires").endsWith("Z"));
        ReadableMap endpoints = map.getMap("endpoints");
        // All four endpoints the module reports are expected under the issuer path.
        assertEquals(issuer + "/authorize", endpoints.getString("login"));
        assertEquals(issuer + "/logout", endpoints.getString("logout"));
        assertEquals(issuer + "/userinfo", endpoints.getString("userinfo"));
        assertEquals(issuer + "/register", endpoints.getString("register"));
    }

    @Test
    public void loginRefreshAndLogoutThroughTheProvider() throws Exception {
        // fetch resolves with no value. It prepares the configuration that login needs, as
        // signInErrorsReject shows.
        assertNull(call(module::fetch).value);
        installBrowser(activity);

        Result login = new Result();
        // login stays pending until playBrowser returns the provider's redirect.
        module.login(login);
        Uri authorization = playBrowser();
        assertEquals(REDIRECT, authorization.getQueryParameter("redirect_uri"));
        ReadableMap tokens = (ReadableMap) await(login).value;
        assertTokens(tokens, provider.issuer());
        // No dialog is left showing once login settles.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // checkSession trades the refresh token for a new set of tokens.
        Result refreshed = call(r -> module.checkSession(tokens.getMap("token").getString("refresh"), r));
        assertTokens((ReadableMap) refreshed.value, provider.issuer());
        // This id token is the hint that logout must send.
        String idToken = ((ReadableMap) refreshed.value).getMap("token").getString("id");

        Result logout = new Result();
        module.logout(logout);
        Uri endSession = playBrowser();
        // Logout opens the issuer's /logout with the id token hint and the redirect as query
        // parameters.
        assertEquals(provider.issuer() + "/logout", endSession.buildUpon().clearQuery().build().toString());
        assertEquals(idToken, endSession.getQueryParameter("id_token_hint"));
        assertEquals(REDIRECT, endSession.getQueryParameter("post_logout_redirect_uri"));
        assertTrue(await(logout).settled);
        // Logout resolved rather than rejected.
        assertNull(logout.code);
    }

    @Test
    public void configKeepsOrDefaultsTheRedirects() throws Exception {
        WritableMap cfg = (WritableMap) cfg(provider.issuer());
        cfg.putString("logoutredirect", "com.pridadex.summit://bye");
        // A second config with null follows the full one, and the test expects the stored
        // logoutredirect to survive it.
        module.config(cfg, null);
        module.config(null, null);
        // tokenId sets the hint that logout sends, without a prior login.
        module.tokenId("hint");
        call(module::fetch);
        installBrowser(activity);

        module.logout(new Result());
        Uri endSession = playBrowser();
        assertEquals("com.pridadex.summit://bye", endSession.getQueryParameter("post_logout_redirect_uri"));
        assertEquals("hint", endSession.getQueryParameter("id_token_hint"));
    }

    @Test
    public void signInErrorsReject() throws Exception {
        // login before fetch rejects with nooauthconfg.
        Result noConfig = call(module::login);
        assertEquals("nooauthconfg", noConfig.code);

        call(module::fetch);
        // After fetch but with no browser installed, both flows reject with nobrowser.
        assertEquals("nobrowser", call(module::login).code);
        module.tokenId("hint");
        assertEquals("nobrowser", call(module::logout).code);

        installBrowser(activity);
        // The provider now denies access at authorize, and the module rejects with the error and
        // its description.
        provider.setDenyAccess(true);
        Result denied = new Result();
        module.login(denied);
        playBrowser();
        assertEquals("authentication_error", await(denied).code);
        assertEquals("The user denied access", denied.message);

        Result noData = new Result();
        module.login(noData);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with null data rejects with "data intent is null".
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("data intent is null", await(noData).message);

        // An unknown refresh token rejects with the provider's error text.
        Result unknown = call(r -> module.checkSession("not-issued", r));
        assertEquals("token_echange_failed", unknown.code);
        assertEquals("The refresh token is invalid", unknown.message);
    }

    @Test
    public void fetchFromAnIssuerWithNothingListeningRejects() throws Exception {
        String issuer = provider.issuer();
        // Closing the provider leaves nothing listening at the issuer, so fetching its
        // configuration fails.
        provider.close();
        module.config(cfg(issuer), null);
        assertEquals("service_configuration_fetch_error", call(module::fetch).code);
    }

    @Test
    public void helpersStartTheirIntentsAndReadFiles() throws Exception {
        File file = File.createTempFile("summit", ".txt");
        Files.write(file.toPath(), "hello summit".getBytes("UTF-8"));
        // readFile resolves with the encoded form of the file's bytes; a missing file rejects with
        // readfile.
        assertEquals("aGVsbG8gc3VtbWl0", call(r -> module.readFile(file.getPath(), r)).value);
        assertEquals("readfile", call(r -> module.readFile(file.getPath() + ".missing", r)).code);
        // An array lets the anonymous stream set the flag; the check proves readFile closes
        // content streams.
        boolean[] closed = {false};
        Uri content = Uri.parse("content://com.pridadex.summit.files/hello");
        shadowOf(activity.getContentResolver()).registerInputStream(content,
                new ByteArrayInputStream("hello summit".getBytes("UTF-8")) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                });
        assertEquals("aGVsbG8gc3VtbWl0", call(r -> module.readFile(content.toString(), r)).value);
        assertTrue("stream closed", closed[0]);

        module.launchPhoneApp(" 5551234 ");
        assertEquals("tel://5551234", shadowOf(activity).getNextStartedActivity().getDataString());
        // Mail opens through a chooser that wraps a mailto: view intent.
        module.launchMailApp("team@example.org");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:team@example.org", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // Maps targets the Google Maps package with a geo: URI.
        module.openMaps("45.5,-73.6");
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("geo:45.5,-73.6", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        module.openAppSettings();
        // This one is started from the application context, so it is recorded on the application's
        // shadow.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pridadex.summit", settings.getDataString());

        // show and hide settle their promises; hideSplash and showSplash take no promise and
        // toggle the latest dialog.
        assertTrue(call(r -> module.show("wait", r)).settled);
        assertTrue(call(module::hide).settled);
        module.hideSplash();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        module.showSplash();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
