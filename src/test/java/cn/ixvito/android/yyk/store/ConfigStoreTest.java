/*
 * Tests ConfigStore's static helpers through the app's ContentResolver: typed values by key, cache
 * rows by id and kind, and the saved account, which initDefaults clears. Each test fetches a fresh
 * resolver in setUp, so no test depends on another's setup.
 */
package cn.ixvito.android.yyk.store;

import android.app.Application;
import android.content.ContentResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import cn.ixvito.android.yyk.api.ApiClient;
import cn.ixvito.android.yyk.remote.entity.Account;
import xin.lance.android.utils.StringCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    @Test
    public void valuesGoThroughTheProviderAndReplaceEarlierOnes() {
        // A key never stored returns the given default, here 7.
        assertEquals(7, ConfigStore.getInt(resolver, "missing", 7));
        assertTrue(ConfigStore.putString(resolver, "SCHOOL_CODE", "S1"));
        // A second put under the same key returns true too and replaces the value, not adding a
        // second one.
        assertTrue(ConfigStore.putString(resolver, "SCHOOL_CODE", "S2"));
        assertEquals("S2", ConfigStore.getString(resolver, "SCHOOL_CODE"));
        ConfigStore.putBoolean(resolver, "auto_login", true);
        assertTrue(ConfigStore.getBoolean(resolver, "auto_login", false));
        ConfigStore.putLong(resolver, "last", 1234567890123L);
        // 1234567890123 is above the int range, so this shows a long comes back whole.
        assertEquals(1234567890123L, ConfigStore.getLong(resolver, "last", 0));
    }

    @Test
    public void cachesAreStoredEncodedReadDecodedAndDeletedByKey() {
        // Each cache row has its own id; the second argument names the list the row belongs to.
        ConfigStore.insertCache(resolver, 11L, "failed_record", "{\"id\":11}");
        ConfigStore.insertCache(resolver, 12L, "failed_record", "{\"id\":12,\"name\":\"张三\"}");
        // Compared as sets because the test does not rely on the order rows come back in.
        assertEquals(new HashSet<>(Arrays.asList("{\"id\":11}", "{\"id\":12,\"name\":\"张三\"}")),
                new HashSet<>(ConfigStore.getStringList(resolver, "failed_record")));

        // Deleting by id returns the count of rows removed; only row 11 goes and row 12 stays.
        assertEquals(1, ConfigStore.deleteCache(resolver, 11L));
        assertEquals(Arrays.asList("{\"id\":12,\"name\":\"张三\"}"), ConfigStore.getStringList(resolver, "failed_record"));
    }

    @Test
    public void savedAccountReadsBackAndInitDefaultsClearsTheLogin() {
        Account account = new Account();
        account.stdName = "张三";
        account.accessToken = "t1";
        ConfigStore.saveAccount(app, account, true);

        String stored = ConfigStore.getString(resolver, "account_info");
        // The stored form is not the account's plain JSON; decoding it with StringCodec gives JSON
        // that Gson reads back.
        assertNotEquals(account.toJson(ApiClient.getInstance().getGson()), stored);
        Account read = ApiClient.getInstance().getGson().fromJson(StringCodec.decode(stored), Account.class);
        assertEquals("张三", read.stdName);
        assertEquals("t1", read.accessToken);
        // The true passed to saveAccount shows up as auto_login.
        assertTrue(ConfigStore.getBoolean(resolver, "auto_login", false));

        ConfigStore.putString(resolver, "SCHOOL_CODE", "S1");
        // initDefaults clears the account and SCHOOL_CODE and sets auto_login to false, which is
        // why the read below with default true still gets false.
        ConfigStore.initDefaults(app);
        assertNull(ConfigStore.getString(resolver, "account_info"));
        assertNull(ConfigStore.getString(resolver, "SCHOOL_CODE"));
        assertFalse(ConfigStore.getBoolean(resolver, "auto_login", true));
    }
}
