/*
 * Tests AesUtil round trips under Robolectric: a key longer than 16 characters acts as its first
 * 16, a shorter one as if left-padded with '0', and a different key decrypts to null.
 */
package xin.lance.android.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AesUtilTest {

    @Test
    public void roundTripsWithKeyCutOrPaddedTo16() {
        String text = "{\"std_id\":\"1\",\"std_name\":\"张三\"}";
        String encrypted = AesUtil.encrypt(text, "AES_KEY_PLACEHOLDER");
        assertNotEquals(text, encrypted);
        assertEquals(text, AesUtil.decrypt(encrypted, "AES_KEY_PLACEHOL"));
        // Thirteen '0' characters followed by "abc" make the 16-character key.
        assertEquals(text, AesUtil.decrypt(AesUtil.encrypt(text, "abc"), "0000000000000abc"));
        assertNull(AesUtil.decrypt(encrypted, "another key"));
    }
}
