package testutil;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Gives the app an api key pair in its manifest meta-data, as a build for the cloud would. */
public final class ApiKeys {
    public static final String KEY = "test-api|key";
    public static final String SECRET = "test-secret|key";

    private ApiKeys() {
    }

    public static void install() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        PackageInfo info = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg);
        Bundle meta = info.applicationInfo.metaData == null ? new Bundle() : info.applicationInfo.metaData;
        meta.putString("com.jieli.api_key", KEY);
        meta.putString("com.jieli.api_secret_key", SECRET);
        info.applicationInfo.metaData = meta;
    }

    /** The pair as the app reads it: ApiUtil drops the '|'. */
    public static String key() {
        return KEY.replace("|", "");
    }

    public static String secret() {
        return SECRET.replace("|", "");
    }
}
