/*
 * Exercises RouterController and the RouterSettings singleton without any screen. Each test starts
 * DeviceServer through RouterStandin and builds a controller whose events arrive in
 * RouterStandin's queue. One test loads all settings, changes the SSID and adds a MAC filter
 * entry, saves both with rebootRouter, then loads again and reads the new values back. The other
 * test signs in with a wrong password and expects ROUTER_ERROR with no reboot.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import app.router.RouterController;
import app.router.RouterController.RouterEvent;
import app.router.RouterSettings;
import app.router.RouterSettings.Wireless24Field;
import standin.DeviceRouterPages;

/** The router's settings read through RouterController from the router stand-in, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class RouterSettingsTest {
    private RouterStandin routerStandin;
    private DeviceRouterPages router;

    @Before
    public void start() throws Exception {
        routerStandin = new RouterStandin();
        router = routerStandin.router;
        routerStandin.server.start();
    }

    @After
    public void stop() {
        routerStandin.server.stop();
    }

    /**
     * Builds a controller for all three setting types at the router's loopback address, signing in
     * as admin with password; RouterStandin sets the router's admin password to pw.
     */
    private RouterController controller(String password) {
        return routerStandin.controller(RouterStandin.ALL_TYPES, password, "127.0.0.1", routerStandin.server.port());
    }

    /**
     * Waits up to 20 s for the next controller event. It returns null on timeout, and the null
     * then fails the equality check.
     */
    private Object nextEvent() throws InterruptedException {
        return routerStandin.events.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void wirelessAndMacFilterAreSavedWithARebootAndReadBack() throws Exception {
        RouterController rc = controller("pw");
        rc.loadAllSettingsAsync();
        assertEquals(RouterEvent.CONNECT_SUCCESS, nextEvent());
        RouterSettings settings = RouterSettings.getInstance();
        assertEquals("home", settings.getWireless24Value(Wireless24Field.SSID));
        assertEquals(2, settings.getDhcpClientCount());

        settings.setWireless24Value(Wireless24Field.SSID, "new-home");
        settings.addMacFilterEntry("B0:C5:54:00:01:02", "tablet", "1");
        assertTrue(rc.rebootRouter(true));
        assertEquals(1, router.reboots);
        assertEquals("new-home", router.pages.get("Wireless").get("ssid"));

        // Clearing the queue drops anything left from the save, so the next poll reads the second
        // load's result.
        routerStandin.events.clear();
        rc.loadAllSettingsAsync();
        assertEquals(RouterEvent.CONNECT_SUCCESS, nextEvent());
        assertEquals("new-home", settings.getWireless24Value(Wireless24Field.SSID));
        assertEquals(1, settings.getMacFilterCount());
        // After the reload, the added entry appears both in the MAC filter and as an unwelcome
        // device with the same address.
        assertEquals(1, settings.getUnwelcomeCount());
        assertEquals("B0:C5:54:00:01:02", settings.getUnwelcomeDevice(0));
    }

    @Test
    public void aWrongPasswordEndsInRouterErrorWithoutReadingPages() throws Exception {
        controller("wrong").loadAllSettingsAsync();
        assertEquals(RouterEvent.ROUTER_ERROR, nextEvent());
        assertEquals(0, router.reboots);
    }
}
