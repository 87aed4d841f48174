/*
 * Handles a push token refresh: it reads the previously saved token, asks GcmRegistrar for a new
 * one, logs into the cloud with the stored account, and moves device registrations from the old
 * token to the new one. The cloud responses drive the rest. A 1019 with status 200 leads to a
 * registration query. A 1204 collects the device numbers bound to the saved token and deletes
 * them. A 1016 re-adds those numbers under the new token. A 1015, a failing status, or an empty
 * list detaches the handler. savedToken, registrationToken, deviceIds and client are shared across
 * these callbacks.
 */
package com.drarano.mydlink.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.drarano.framework.protocol.cloud.AccountInfo;
import com.drarano.framework.protocol.cloud.CloudCallback;
import com.drarano.framework.protocol.cloud.CloudClient;
import com.drarano.framework.protocol.cloud.CloudProtocol;
import com.drarano.framework.protocol.cloud.model.GcmDevice;
import com.drarano.framework.protocol.cloud.model.GcmPhone;
import com.drarano.framework.protocol.cloud.model.GcmPhoneList;
import com.drarano.framework.protocol.cloud.model.GcmRegistration;
import com.drarano.mydlink.fragment.AccountFragment;
import com.drarano.mydlink.lite20.LiteData;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    String registrationToken = "";
    /**
     * Loaded in onTokenRefresh before the new token is requested, so it still holds the old token
     * when the responses arrive.
     */
    String savedToken = "";
    ResponseHandler listener;
    CloudClient client;
    /**
     * Filled by the 1204 branch and read by the 1016 branch; it stays null until a 1204 with
     * status 200 and a body arrives.
     */
    List<String> deviceIds;


    class RegistrationListener implements TokenCallback {
        @Override
        public void onResult(boolean result) {
        }

        @Override
        public void onTokenReceived(String regToken) {
            // A null or empty token leaves everything untouched and sends nothing.
            if (regToken != null && !regToken.isEmpty()) {
                registrationToken = regToken;
                // App type follows the package name, compared ignoring case; any other package
                // uses the lite type.
                CloudClient.AppType retail = CloudClient.AppType.LITE_RETAIL;
                String pkg = getPackageName();
                if (pkg.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
                    retail = CloudClient.AppType.PLUS_RETAIL;
                }
                client = new CloudClient(GcmInstanceIDListenerService.this, retail);
                client.setEnabled(true);
                listener = new ResponseHandler();
                client.addListener(listener);

                LiteData md = new LiteData();
                AccountInfo act = AccountFragment.loadAccount(GcmInstanceIDListenerService.this, md);
                // Logs in only with a non-empty account and password. Otherwise the client keeps
                // its handler attached but sends no request.
                if (act != null && act.getAccount() != null && act.getPassword() != null && !act.getAccount().isEmpty() && !act.getPassword().isEmpty()) {
                    client.login("api.cloud.example",
                            act.getAccount(),
                            act.getPassword(),
                            Integer.valueOf(0));
                }
            }
        }
    }

    // Moves every device entry registered with the old push token over to the new token
    class ResponseHandler implements CloudCallback {
        @Override
        public void onResponse(int msgType, Object rspObj) {
            CloudProtocol.Response rsp = (CloudProtocol.Response) rspObj;
            // Any status other than 200 on a 1019 ends the exchange by detaching the handler.
            if (msgType == 1019) {
                if (rsp.getStatus().intValue() == 200) {
                    client.queryPhoneRegistrations(Integer.valueOf(1));
                } else {
                    client.removeListener(listener);
                }
            } else {
                if (msgType == 1204) {
                    if (rsp.getStatus().intValue() == 200) {
                        GcmPhoneList r = (GcmPhoneList) rsp.getBody();
                        if (r != null) {
                            deviceIds = new ArrayList<String>();
                            for (GcmPhone item : r.getPhones()) {
                                for (GcmDevice dev : item.getDevices()) {
                                    // Only devices registered with the saved token are collected;
                                    // their numbers are reused for both the delete and the add
                                    // requests.
                                    if (dev.info.getToken().equals(savedToken)) {
                                        deviceIds.add(dev.info.getDeviceNo());
                                    }

                                }
                            }
                            // When no device matched, no request is sent and the handler stays
                            // attached.
                            if (deviceIds.size() != 0) {
                                List<GcmRegistration> list = new ArrayList<GcmRegistration>();
                                GcmRegistration req;
                                // The loop's update clause appends each request after its body
                                // builds it; action 0 with the old token marks these for deletion.
                                for (Iterator<String> iterator = deviceIds.iterator(); iterator.hasNext(); list.add(req)) {
                                    String device = iterator.next();
                                    req = new GcmRegistration();
                                    req.setAction(0);
                                    req.setDeviceNo(device);
                                    req.setToken(savedToken);
                                    req.setPlatform("android");
                                }

                                client.deleteRegistrations(list, Integer.valueOf(2));
                            }
                        }
                    } else {
                        client.removeListener(listener);
                    }
                } else {
                    if (msgType == 1016) {
                        if (deviceIds.size() != 0) {
                            List<GcmRegistration> list = new ArrayList<GcmRegistration>();
                            GcmRegistration req;

                            for (Iterator<String> iterator = deviceIds.iterator(); iterator.hasNext(); list.add(req)) {
                                String device = iterator.next();

                                req = new GcmRegistration();
                                // Action 1 with the new token re-registers the same device
                                // numbers.
                                req.setAction(1);
                                req.setDeviceNo(device);
                                req.setToken(registrationToken);
                                req.setPlatform("android");
                            }

                            client.addRegistrations(list, Integer.valueOf(3));
                        } else {
                            client.removeListener(listener);
                        }
                    } else {
                        if (msgType == 1015) {
                            // 1015 is the last step handled and detaches the handler.
                            client.removeListener(listener);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTokenRefresh() {
        Log.d("GcmComm", "RefreshToken");
        // The saved token is only read here; the new token is not written back in this class.
        SharedPreferences pref = getSharedPreferences("mydlink_gcm", 0);
        savedToken = pref.getString("gcm_token", "");
        GcmRegistrar.getInstance().requestToken(this, new RegistrationListener());
    }
}
