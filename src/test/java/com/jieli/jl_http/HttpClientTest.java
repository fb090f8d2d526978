/*
 * Checks HttpClient against a local CloudServer reached through that server's Retrofit. Each query
 * gets a listener that appends either the response object or a "code message" string to the shared
 * results list. Await.until then runs the main looper until the list reaches the expected size,
 * and only then is it read. setUp installs the API key pair in the manifest before building the
 * client, and tearDown releases the client before stopping the server.
 */
package com.jieli.jl_http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jieli.jl_http.bean.LicenseResponse;
import com.jieli.jl_http.bean.UpgradeResponse;
import com.jieli.jl_http.interfaces.IActionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.CloudServer;
import testutil.ApiKeys;
import testutil.Await;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {
    private CloudServer cloud;
    private HttpClient client;
    /**
     * Answers are kept in arrival order, so a test reads index n only after waiting for n + 1
     * entries.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Errors are flattened into one string so that they can be compared whole; for example, code
     * 1001 with message "Parameter error" becomes "1001 Parameter error".
     */
    private <T> IActionListener<T> listener() {
        return new IActionListener<T>() {
            @Override
            public void onSuccess(T response) {
                results.add(response);
            }

            @Override
            public void onError(int code, String message) {
                results.add(code + " " + message);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // The server is given the pair with '|' removed, while install puts the raw values with
        // '|' into the meta-data.
        cloud = new CloudServer(ApiKeys.key(), ApiKeys.secret());
        ApiKeys.install();
        client = HttpClient.newInstance(RuntimeEnvironment.getApplication(), cloud.retrofit(), null);
    }

    @After
    public void tearDown() {
        client.release();
        cloud.stop();
    }

    @Test
    public void upgradeQueryAnswersFilesOfThePlatformNewerThanTheVersion() {
        // The server holds Android 1.1.0 and 1.2.0, and both beat 1.0.5 on the second part (1 >
        // 0). They come back in list order, so index 1 is 1.2.0.
        client.queryUpgradeFile("Android", "1.0.5", this.<UpgradeResponse[]>listener());
        Await.until("an answer", () -> results.size() == 1);
        UpgradeResponse[] android = (UpgradeResponse[]) results.get(0);
        assertEquals(2, android.length);
        assertEquals("Android", android[1].getPlatform());
        assertEquals("1.2.0", android[1].getVersion());
        assertEquals("http://127.0.0.1/files/app-1.2.0.apk", android[1].getUrl());
        assertEquals("Rhythm light", android[1].getContent());

        // Every part of 2.0.0 equals the asked version, so newer gives false and the list is
        // empty.
        client.queryUpgradeFile("firmware", "2.0.0", this.<UpgradeResponse[]>listener());
        Await.until("an answer", () -> results.size() == 2);
        assertEquals(0, ((UpgradeResponse[]) results.get(1)).length);

        // CloudServer's replies only carry status 0, 401, 403 or 404, so this 1001 answer does not
        // come from the server.
        client.queryUpgradeFile("Android", "", this.<UpgradeResponse[]>listener());
        Await.until("an answer", () -> results.size() == 3);
        assertEquals("1001 Parameter error", results.get(2));
    }

    @Test
    public void aWrongKeyIsRefusedWithTheServersCode() throws Exception {
        // The server from setUp is replaced by one that knows "another-key". The key installed in
        // the manifest no longer matches, so the request is refused with 401 before the nonce is
        // checked.
        client.release();
        cloud.stop();
        cloud = new CloudServer("another-key", ApiKeys.secret());
        client = HttpClient.newInstance(RuntimeEnvironment.getApplication(), cloud.retrofit(), null);
        client.queryUpgradeFile("Android", "1.0.0", this.<UpgradeResponse[]>listener());
        Await.until("an answer", () -> results.size() == 1);
        assertEquals("401 unknown api key", results.get(0));
    }

    @Test
    public void theThreeLicenceCallsAreRefused() {
        // All four answers may arrive in any order. The test therefore counts and searches the
        // results instead of indexing them; the empty-token call gives 1005, a code the server
        // never sends.
        client.checkDeviceLicense("JL-LAMP-0001", this.<String>listener());
        client.gainRealLicense("JL-LAMP-0001", "token", this.<LicenseResponse>listener());
        client.notifyServerLicenseNotMatch("JL-LAMP-0001", "token", "dev", "server", this.<String>listener());
        client.gainRealLicense("JL-LAMP-0001", "", this.<LicenseResponse>listener());
        Await.until("four answers", () -> results.size() == 4);
        assertEquals(3, results.stream().filter("403 licence refused"::equals).count());
        assertTrue(results.contains("1005 jl_license token is empty"));
    }
}
