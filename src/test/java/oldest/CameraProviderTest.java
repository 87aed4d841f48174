/*
 * Feeds one sign-in reply, made of a status line and three comma-separated camera lines, to the
 * camera provider. It checks how each line becomes a camera keyed by its position, starting at 1,
 * and that a camera can also be found by its number.
 */
package oldest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarano.mydlink.entity.Camera;
import com.drarano.mydlink.entity.CameraProvider;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the sign-in answer's camera lines are read: escaped commas, long names, status and stream type by model. */
@RunWith(RobolectricTestRunner.class)
public class CameraProviderTest {

    @Test
    public void cameraLinesAreParsedByTheirFields() {
        // The first line escapes a comma in the name with a backslash and has a password that
        // itself holds commas, so fields are not a plain split; the second leaves the port empty,
        // which must read as -1.
        CameraProvider.Instance().build("success,3\n"
                + "11,AABBCCDDEE01,t,DCS-1130,Hall\\, upstairs,eth,10.0.0.2,1.2.3.4,8080,pw,with,comma,eu,1\n"
                + "12,AABBCCDDEE02,t,DCS-940L,Baby,eth,10.0.0.3,,,pw2,us,0\n"
                + "13,AABBCCDDEE03,t,DCS-2000,Some very long camera name,eth,10.0.0.4,,,pw3,us,1");
        Map<Integer, Camera> cams = CameraProvider.Instance().getBindableList();
        assertEquals(3, cams.size());

        Camera hall = cams.get(1);
        // Names are cut to ten characters plus "...": "Hall, upstairs" becomes "Hall, upst...".
        assertEquals("Hall, upst...", hall.get_device_name());
        assertEquals("pw,with,comma", hall.get_device_password());
        assertEquals("eu", hall.get_site());
        assertEquals(8080, hall.get_upnp_port());
        assertEquals(0xD002, hall.get_parserType());
        assertTrue(hall.get_online());

        Camera baby = cams.get(2);
        assertFalse(baby.get_online());
        assertEquals(-1, baby.get_upnp_port());
        assertEquals(0xD003, baby.get_parserType());

        assertTrue(cams.get(3).get_isUnknown());
        assertEquals(13, CameraProvider.Instance().getCameraByDlinkNo(13).get_mydlinkno());
    }
}
