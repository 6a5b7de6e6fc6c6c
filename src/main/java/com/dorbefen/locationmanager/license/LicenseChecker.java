/*
 * Decides whether the host app is licensed by comparing a key from its manifest meta-data with a
 * digest built from the package name and a prefix. The prefix, like the key returned by
 * getLicenseKey, is picked by which marker classes can be loaded, tested in a fixed order.
 * isLicensed keeps calling checkLicense until a check succeeds or the build is debuggable, because
 * a failed check on a non-debuggable build clears licenseChecked again. Failures are logged and
 * also posted to the main thread through one shared, lazily created Handler. All state is static,
 * so one result serves the whole process.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LicenseErrorRunnable;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String encodedString01 = Application.decode("");
    private static final String encodedString02 = Application.decode("");
    private static final String encodedString03 = Application.decode("");
    private static final String encodedString04 = Application.decode("");
    private static final String encodedString05 = Application.decode("");
    private static final String encodedString06 = Application.decode("");
    private static final String encodedString07 = Application.decode("");
    private static final String encodedString08 = Application.decode("");
    private static final String encodedString09 = Application.decode("");
    private static final String encodedString10 = Application.decode("");
    private static final String encodedString11 = Application.decode("");
    private static final String encodedString12 = Application.decode("");
    private static final String encodedString13 = Application.decode("");
    private static final String encodedString14 = Application.decode("");
    private static final String encodedString15 = Application.decode("");
    private static final String encodedString16 = Application.decode("");
    private static final String encodedString17 = Application.decode("");
    private static final String encodedString18 = Application.decode("");
    private static final String encodedString19 = Application.decode("");
    private static final String encodedString20 = Application.decode("");
    private static final String encodedString21 = Application.decode("");
    /**
     * Final package segments that checkLicense may drop before hashing the package name a second
     * time.
     */
    private static final List<String> packageSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    private static Handler mainHandler;

    /**
     * Set by markChecked during each check and cleared again after a failure on a non-debuggable
     * build, so the next isLicensed call runs checkLicense again.
     */
    private static boolean licenseChecked  = false;
    /**
     * Set when readLicenseKey finds a key; nothing in this class clears it.
     */
    private static boolean licenseKeyFound = false;
    private static boolean licenseValid    = false;

    private static boolean hasThirdClass() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * Returns whether the app holds a valid license. Debuggable builds always pass.
     */
    public static boolean isLicensed(Context context) {
        // A check runs only while no earlier check has left licenseChecked set.
        if (!licenseChecked) {
            licenseValid = checkLicense(context);
        }
        // A debuggable build returns true even when the check failed; otherwise all three flags
        // must hold.
        return isDebuggable(context) || (licenseChecked && licenseValid && licenseKeyFound);
    }

    private static void markChecked() {
        licenseChecked = true;
    }

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getLicenseKey() {

        // The chain takes the first marker test that passes, in the order alt, platform, other,
        // fourth, third, and falls back to the final literal when none match; checkLicense picks
        // its prefix in the same order.
        String licenseKey =
                hasAltClass() ? "" :
                hasPlatformClass() ? "" :
                hasOtherClass() ? "" :
                hasFourthClass() ? "" :
                hasThirdClass() ? "" :
                "";

        return Application.decode(licenseKey);
    }

    private static boolean hasPlatformClass() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasOtherClass() {
        // True if either candidate class loads; the second is tried only when the first is
        // missing.
        return isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }

    private static boolean hasFourthClass() {
        return isClassPresent(Application.decode(""))
                || isClassPresent(Application.decode(""));
    }

    private static boolean hasAltClass() {
        return isClassPresent(Application.decode(""))
                || isClassPresent(Application.decode(""));
    }

    private static boolean checkLicense(Context context) {

        boolean result = false;

        // Same selection order as getLicenseKey, so both give the same choice for the same set of
        // loadable classes.
        String license = hasAltClass() ? "" :
                hasPlatformClass() ? "" :
                hasOtherClass() ? "" :
                hasFourthClass() ? "" :
                hasThirdClass() ? "" :
                "";

        String platformPrefix = Application.decode(license);
        String packageName = context.getPackageName();

        String licenseKey = readLicenseKey(context);

        boolean isDebuggable = isDebuggable(context);

        // We've finished checking in this app's lifecycle.
        markChecked();

        // A missing key fails at once; markChecked has already run, so licenseChecked is cleared
        // here unless the build is debuggable, and a later call tries again.
        if (licenseKey == null) {
            logError(context, Application.decode(""), Application.decode(""));
            if (!isDebuggable) {
                licenseChecked = false;
            }
            return result;
        }

        try {
            // The full package name is tried first.
            if (matchesHash(packageName, platformPrefix, licenseKey)) {
                result = true;
            } else {
                // Retry without the last package segment when it is a known suffix.
                String[] parts  = packageName.split(Application.decode(""));
                // split always returns at least one element, so the last one is the candidate
                // suffix; for a name split into four parts whose fourth is listed, the retry
                // hashes the first three joined again with the same delimiter.
                String   suffix = parts[(parts.length - 1)];
                if (packageSuffixes.contains(suffix)) {
                    List<String> subList          = Arrays.asList(Arrays.copyOf(parts, (parts.length - 1)));
                    String       originalPackage = join(subList, Application.decode(""));
                    if (matchesHash(originalPackage, platformPrefix, licenseKey)) {
                        result = true;
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from hashing or splitting is logged and leaves result false, so it
            // ends in the failure path below.
            String msg = TSLog.error(Application.decode("")
                    + e.getMessage());
            Log.e(Application.decode(""), msg);
        }

        // The failure message includes the key that did not match, and the same debuggable rule as
        // above decides whether the check is retried.
        if (!result) {
            String msg = Application.decode("") + licenseKey;
            logError(context, Application.decode(""), msg);
            if (!isDebuggable) {
                licenseChecked = false;
            }
        }
        return result;
    }

    private static String readLicenseKey(Context context) {
        String licenseKey = null;
        try {
            // GET_META_DATA is needed for metaData to be filled in; the bundle is null when the
            // manifest declares none.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                String k;

                // Two meta-data names are accepted, and the first one present wins; if its value
                // is not a string, getString gives null and no key counts as found.
                if (metaData.containsKey(Application.decode(""))) {
                    k = Application.decode("");
                    licenseKey = metaData.getString(k);
                } else if (metaData.containsKey(Application.decode(""))) {
                    k = Application.decode("");
                    licenseKey = metaData.getString(k);
                }

                if (licenseKey != null) {
                    licenseKeyFound = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is logged and the key stays null, which checkLicense treats as a
            // missing key.
            logError(context,
                    Application.decode(""),
                    e.getMessage()
            );
        }
        return licenseKey;
    }

    private static void logError(Context context, String feature, String errorMessage) {
        StringBuffer message = new StringBuffer();
        String packageName = context.getPackageName();
        // The header joins the feature and the package name; the error text goes in its own box
        // row below it.
        message.append(TSLog.header(feature + Application.decode("") + packageName));
        message.append(TSLog.boxRow(errorMessage));

        // The extra row is added only for debuggable builds.
        if (isDebuggable(context)) {
            message.append(TSLog.boxRow(Application.decode("")));
        }
        message.append(Application.decode(""));
        String output = message.toString();

        Log.e(Application.decode(""), output);
        // The error is also handed to LicenseErrorRunnable on the main thread, so callers on any
        // thread end up with it run on the UI thread.
        getHandler().post(new LicenseErrorRunnable(context, feature, errorMessage));
    }

    public static Handler getHandler() {
        // Created on first use and reused after that; binding it to the main Looper makes posted
        // runnables run on the UI thread.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static boolean matchesHash(String packageName, String platformPrefix, String licenseKey) {
        String targetKey = platformPrefix + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] digest = computeDigest(targetKey);
        if (digest != null) {
            // Twice the digest length goes into the format pattern, for example 64 for a 32-byte
            // digest, and BigInteger(1, digest) reads the bytes as an unsigned value, so a leading
            // high bit does not make it negative.
            String expectedKey = String.format(Application.decode("") +
                            (digest.length * 2) +
                            Application.decode(""), new BigInteger(1, digest
                    ));
            // Compared without regard to case, so a key in either letter case matches.
            return expectedKey.equalsIgnoreCase(licenseKey);
        }
        // A failed digest counts as a mismatch.
        return false;
    }

    private static byte[] computeDigest(String targetString) {
        try {
            // Looks the hashing class up reflectively, obtains an instance and hashes the encoded bytes.
            Class<?> hashClass = Class.forName(Application.decode(""));
            Class<?>[] factoryParams = {String.class};
            Method factoryMethod = hashClass.getMethod(Application.decode(""), factoryParams);
            Class<?>[] hashParams = {byte[].class};
            // invoke gets hashClass as its receiver, which only works when the factory is static;
            // the instance it returns then hashes the string's bytes in the named charset.
            return (byte[]) hashClass.getMethod(Application.decode(""), hashParams)
                    .invoke(factoryMethod.invoke(hashClass, Application.decode("")),
                            new Object[]{targetString.getBytes(Application.decode(""))});
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        // Every failure is logged and becomes null, which matchesHash treats as no match.
        return null;
    }

    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            try {
                // The flag value is read reflectively and tested against the app's flags.
                Field flag = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flag.getInt(flag);
                // getInt ignores its argument for a static field; the app counts as debuggable
                // when that bit is set in ai.flags.
                return 0 != (ai.flags & flag.getInt(flag));
            } catch (NoSuchFieldException e) {
                String msg = TSLog.error(e.getMessage());
                TSLog.logger.error(msg);
            } catch (IllegalAccessException e) {
                String msg = TSLog.error(e.getMessage());
                TSLog.logger.error(msg);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Any lookup failure counts as not debuggable, so such a build must pass the real
            // check.
            return false;
        }
        return false;
    }

    /**
     * An empty list gives an empty string; the delimiter goes only between elements, never at
     * either end.
     */
    private static String join(List<String> coll, String delim) {
        StringBuilder buf     = new StringBuilder();
        boolean       isFirst = true;
        for (String pkg : coll) {
            if (isFirst) {
                isFirst = false;
            } else {
                buf.append(delim);
            }
            buf.append(pkg);
        }
        return buf.toString();
    }

    /**
     * Runs the check only for its side effects, the logging and posted error, and discards the
     * result.
     */
    public static void verify(Context context) {
        isLicensed(context);
    }
}
