/*
 * Holds one account's credentials and signs in over HTTPS in two steps. login first calls
 * redirection, which posts email and password to the fixed endpoint and returns the raw body. From
 * that reply it either returns at once or takes a redirect host, then posts the same credentials
 * to that host and returns its reply. The host is kept in redirectAddr, so later logins skip the
 * first step until logOut clears it. Failures go to the OnErrorListener through notify, and login
 * returns null.
 */
package com.drarano.mydlink.entity;

import android.content.Context;
import android.util.Log;

import com.drarano.mydlink.exception.MyConnTimeoutException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.HttpRequestUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class LoginInfo  {

    private OnErrorListener onErrorListener;

    /**
     * Distinct state codes stored through setState; the state field starts at 0, which matches
     * neither until set.
     */
    public static final int STATE_IDLE = 0xc001;
    public static final int STATE_LOGIN = 0xc002;

    /**
     * Starts at -2 and changes only through setPid.
     */
    private int pid = -2;
    private int state;
    private String userid;
    private String password;
    private String redirectAddr;
    /**
     * Each request builds a fresh client here and shuts its connection manager down afterwards, so
     * connections are not reused across calls.
     */
    private DefaultHttpClient client;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * login raises only ERROR_CONN_TIMEOUT and ERROR_NETACCESS; the other two codes are not passed
     * by this class.
     */
    public interface OnErrorListener {
        public void OnErrorGen(int ERROR_MSG );

        public static final int ERROR_CONN_TIMEOUT = 0x1;
        public static final int ERROR_NETACCESS = 0x2;
        public static final int NO_ERROR = 0x3;
        public static final int  ERROR_ACCOUNT_PASSWORD_SERVER = 0x4;

    }

    /**
     * Posts the current userid and password with 3000 ms connect and read timeouts and returns the
     * whole body, or null when there is no entity or an exception occurs; the status code is only
     * logged.
     */
    private String redirection(Context context) {
        String str = null;
        client = HttpClientHelper.createHttpsClient();
        HttpPost method = new HttpPost(DlinkApp.mydlinkSite);
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("email", userid));
        nameValuePair.add(new BasicNameValuePair("password", password));

        HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
        UrlEncodedFormEntity entity;
        HttpResponse response = null;

        try {
            method
                    .setHeader(
                            "User-Agent",
                            "mydlink/"
                                    + DlinkApp.getInstance().getAppVersionName(
                                    context) + " Android");
            entity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
            method.setEntity(entity);
            response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.d("redirection",statusCode+"");
            HttpEntity he = response.getEntity();

            if (he != null) {
                // The body is read in 2048-byte chunks until read returns -1, each chunk decoded
                // with the platform default charset.
                DataInputStream in = new DataInputStream(he.getContent());
                byte[] buff = new byte[2048];
                StringBuilder sb = new StringBuilder();
                while (true) {
                    int n = in.read(buff);
                    if (n == -1)
                        break;
                    String tempStr = new String(buff, 0, n);
                    sb.append(tempStr);
                }
                str = sb.toString();
                Log.d("redirection","str= "+str);
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 终止连接
            client.getConnectionManager().shutdown();
        }
        return str;
    }

    public String login(Context context) {
        String respond = null;
        int cnt = 0;
        // Runs only when no redirect host is cached; otherwise the first step is skipped and cnt
        // stays 0.
        if ( redirectAddr == null)
            for ( cnt = 0; cnt < 5; cnt++){
                respond = redirection(context);
                // A null or empty body counts as a failed attempt and is retried, up to five tries
                // in all.
                if(respond != null && !"".equals(respond)){
                    String[] sres = respond.split(",");
                    // These replies end the sign-in here: the default host is cached and the
                    // first-step reply is returned without a second request.
                    if (respond.startsWith("success")
                            || respond.startsWith("Invalid")) {
                        redirectAddr = "https://www.mydlink.com";
                        return respond;
                    }
                    // otherwise the second field is the server to redirect to
                    redirectAddr = sres[1].trim();
                    break;
                }
            }
        else{
            Log.d("redirectAddr", "==========");
        }
        // cnt reaches 5 only when all five attempts returned null or empty, since a break leaves
        // it below 5; for example, five timeouts give ERROR_NETACCESS and a null result.
        if (cnt >= 5 && (redirectAddr == null || "".equals(redirectAddr))){
            notify(OnErrorListener.ERROR_NETACCESS);
            return null;
        }
        String url = redirectAddr + "/m/index.php?signin";
        Log.d("redirect_url", "url = " + url + "\t" + userid);
        client = HttpClientHelper.createHttpsClient();
        HttpPost method = new HttpPost(url);
        method.setHeader("User-Agent", "mydlink/"
                + DlinkApp.getInstance().getAppVersionName(context) + " Android");
        List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
        nameValuePair.add(new BasicNameValuePair("email", userid));
        nameValuePair.add(new BasicNameValuePair("password", password));
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 3000);
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair,
                    "UTF-8");
            method.setEntity(entity);
            // Passes 10000 as the limit to HttpRequestUtil; its timeout and access exceptions map
            // to the two error codes below.
            respond = HttpRequestUtil.executeRequest(client, method, 10000);
        } catch (MyConnTimeoutException e1) {
            e1.printStackTrace();
            notify(OnErrorListener.ERROR_CONN_TIMEOUT);
            return null;
        } catch (NetAccessException e1) {
            e1.printStackTrace();
            notify(OnErrorListener.ERROR_NETACCESS);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            notify(OnErrorListener.ERROR_NETACCESS);
            return null;
        } finally {
            // Shuts down and drops this client on success or failure, so closeConnection
            // afterwards finds client null.
            if (client != null) {
                client.getConnectionManager().shutdown();
                client = null;
            }
        }
        return respond;
    }

    /**
     * Clearing redirectAddr forces the next login to run the first step again; the state is set on
     * DlinkApp's shared LoginInfo, which is this object only when this is that instance.
     */
    public void logOut() {
        this.userid = null;
        this.password = null;
        this.redirectAddr = null;
        DlinkApp.getInstance().getLogInfo().setState(LoginInfo.STATE_IDLE);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRedirectAddr(String _redirectAddr) {
        redirectAddr = _redirectAddr;
    }

    public String getRedirectAddr() {
        return redirectAddr;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserid() {
        return userid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Also drops the listener, so errors from later calls are only printed by notify.
     */
    public void closeConnection() {
        if (client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
        if (onErrorListener != null) {
            onErrorListener = null;
        }
    }

    /**
     * With no listener set the call throws, which is caught and printed, so the error is not
     * delivered.
     */
    private void notify(int ERROR_MSG) {
        try {
            onErrorListener.OnErrorGen(ERROR_MSG);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
