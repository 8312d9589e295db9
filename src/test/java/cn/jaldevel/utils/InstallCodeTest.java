/*
 * Checks InstallCode.request. With a real-looking serial the code is Build.DEVICE followed by the
 * serial; with a placeholder serial or Build.UNKNOWN it is a random UUID. Once stored in the
 * "_InstallCode" preferences, the same code comes back even after the serial changes. Build.SERIAL
 * is set by reflection and restored after each test, and the preferences are cleared before each
 * test, so every test starts without a stored code.
 */
package cn.jaldevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class InstallCodeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit creates the instance for a test, before the test body changes the serial, so
     * restoreSerial can put back the device value.
     */
    private final String deviceSerial = Build.SERIAL;

    @Before
    public void forgetCodeOfTheAppStart() {
        // The application (SIPUtil -> SipContext) already asked for the code at its start.
        context.getSharedPreferences("_InstallCode", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void restoreSerial() {
        serial(deviceSerial);
    }

    @Test
    public void codeIsDeviceAndSerial_stableAfterSerialChanges() {
        serial("SN42");
        String code = InstallCode.request(context);
        assertEquals(Build.DEVICE + "SN42", code);
        // The stored code wins over the new serial.
        serial("SN43");
        assertEquals(code, InstallCode.request(context));
    }

    @Test
    public void placeholderSerialGivesRandomId() {
        serial("0123456789ABCDEF");
        String code = InstallCode.request(context);
        // Round-tripping through UUID.fromString proves the code is in canonical UUID form.
        assertEquals(code, UUID.fromString(code).toString());
        // Dropping the stored code forces a new random id, which differs from the first.
        context.getSharedPreferences("_InstallCode", Context.MODE_PRIVATE).edit().clear().commit();
        assertNotEquals(code, InstallCode.request(context));
    }

    @Test
    public void unknownSerialGivesRandomId() {
        serial(Build.UNKNOWN); // a recent system that does not give the serial
        String code = InstallCode.request(context);
        assertEquals(code, UUID.fromString(code).toString());
    }

    private static void serial(String serial) {
        // Build.SERIAL is a static field the code cannot assign, so Robolectric's reflection
        // helper sets it.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
    }
}
