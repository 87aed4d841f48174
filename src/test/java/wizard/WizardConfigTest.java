package wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.wizard.WizardConfig;

/** The catalogue rules the setup path rests on: which methods a model offers, and hardware variants. */
public class WizardConfigTest {
    @Test
    public void theCatalogueSaysWhichSetupMethodsAModelOffers() {
        assertFalse(new WizardConfig().isReady());
        WizardConfig config = WizardHost.catalogue();
        assertTrue(config.isReady());
        assertEquals(5, config.cameras.size());
        WizardConfig.CameraEntry cube = find(config, "DCS-8000LH", "A1");
        assertEquals("Camera", cube.type);
        assertTrue(cube.supportsBle("qrcode") && cube.supportsDirect("manual"));
        assertFalse(cube.supportsWps() || cube.supportsEthernet("manual") || cube.supportsPlc("manual"));
        WizardConfig.CameraEntry dome = find(config, "DCS-5020L", "A1");
        assertTrue(dome.supportsWps() && dome.supportsEthernet("manual") && !dome.supportsBle("manual"));
    }

    @Test
    public void aHardwareVariantMatchesByItsFirstLetterOrAsItsOwnModel() {
        WizardConfig config = WizardHost.catalogue();
        WizardConfig.CameraEntry cube = find(config, "DCS-8000LH", "A1");
        assertTrue(cube.sameVariant("DCS-8000LH", "A2"));
        assertFalse(cube.sameVariant("DCS-8000LH", "B1"));
        assertFalse(cube.sameVariant("DCS-5020L", "A1"));
        WizardConfig.CameraEntry b1 = new WizardConfig.CameraEntry("Camera", "DCS-930LB1", "B1", null);
        assertSame(b1, b1.findVariant("DCS-930L", "B1", b1));
        assertNull(cube.findVariant("DCS-930L", "B1", cube));
    }

    static WizardConfig.CameraEntry find(WizardConfig c, String model, String hw) {
        for (WizardConfig.CameraEntry e : c.cameras) if (e.model.equals(model) && e.hardware.equals(hw)) return e;
        throw new AssertionError(model);
    }
}
