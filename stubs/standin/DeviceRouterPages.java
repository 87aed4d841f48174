/*
 * Stand-in (not part of the app): a router's web pages for the device stand-in. /mydlink/get_*.asp
 * answer XML built from the router's in-memory settings; /goform/form_* posts change them (after
 * /goform/form_login), so a saved setting is read back. form_apply counts reboots;
 * form_emailsetting with config.smtp_email_action=true records a test mail (answered "test ok" when a sender and a
 * mail server are set).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves an emulated router from shared in-memory state: install routes every /mydlink/ path to
 * get and every /goform/ path to form, and both lock this object while reading or changing pages,
 * clients, filter lists and counters. A single loggedIn flag, set or cleared by each form_login
 * post, gates both handlers, so any other page or form needs a successful login first. get renders
 * a named page as flat XML, blanking keys containing "pass" unless the query is exactly
 * displaypass=1. form saves a post into a page by matching keys case-insensitively after dropping
 * a "config." prefix and renaming the wireless field names. Filter posts replace the whole list
 * and mark clients whose MAC has an enabled filter entry as unwelcome.
 */
public class DeviceRouterPages {
    /** Settings pages, element name to value, in the order the router sends them. */
    public final Map<String, Map<String, String>> pages = new LinkedHashMap<>();
    /** Clients: ip, mac, host name, state (new / have / unwelcome). */
    public final List<String[]> clients = new ArrayList<>();
    /** MAC filter entries: enable, addr, hostname. */
    public final List<String[]> macFilter = new ArrayList<>();
    public final List<String[]> wlanAcl = new ArrayList<>();
    public final List<String> dnsQueries = new ArrayList<>();
    public final List<Map<String, String>> mails = new ArrayList<>();
    public String adminPassword = "";
    public String macFilterMode = "0";
    public String wlanAclMode = "0";
    public boolean loggedIn;
    public int reboots;

    public DeviceRouterPages() {
        page("Network", "router_name", "Router", "router_model", "DIR-868L", "lan_network_address", "192.168.0.1",
                "dhcp_server_enabled", "1", "router_mac", "B0:C5:54:00:00:10", "router_ver", "1.00",
                "router_time", "2026/01/01 00:00:00", "router_lan", "1", "router_wireless", "1");
        page("Internet", "ip_address", "203.0.113.7", "dns", "203.0.113.1", "mac", "B0:C5:54:00:00:11",
                "wan_mode", "DHCP", "down_value", "1200", "up_value", "300");
        for (String band : new String[] {"Wireless", "Wireless_5g"}) {
            page(band, "Wireless_sta", "1", "dns", "", "f_auto_channel", "1", "ssid", band.equals("Wireless") ? "home" : "home-5G",
                    "channel", "6", "mac", "B0:C5:54:00:00:12", "f_authentication", "7", "f_wep_auth_type", "1",
                    "cipher_type", "3", "f_wep_len", "", "f_wep_format", "1", "f_wep_def_key", "1", "f_wep", "",
                    "f_wps_psk", "secret123", "f_wpa_psk_type", "1", "f_radius_ip1", "", "f_radius_port1", "1812",
                    "f_radius_secret1", "");
        }
        page("Admin", "web_server_allow_wan_http", "0", "web_server_wan_port_http", "8080");
        page("Email", "log_to_syslog", "0", "log_syslog_addr", "", "log_opt_system", "true", "log_opt_droppackets", "true",
                "log_opt_sysactivity", "true", "smtp_email_addr", "", "smtp_email_subject", "", "smtp_email_from_email_addr", "",
                "smtp_email_server_addr", "", "smtp_email_enable_smtp_auth", "0", "smtp_email_acc_name", "",
                "smtp_email_pass", "", "smtp_email_port", "25", "smtp_email_secret", "");
        page("Logopt", "log_enable", "1", "log_userloginfo", "1", "log_fwupgrade", "1", "log_wirelesswarn", "0");
        clients.add(new String[] {"192.168.0.100", "B0:C5:54:00:01:01", "phone", "have"});
        clients.add(new String[] {"192.168.0.101", "B0:C5:54:00:01:02", "tablet", "new"});
        dnsQueries.add("2026/01/01;192.168.0.100;example.com;93.184.216.34");
    }

    private void page(String name, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        pages.put(name, m);
    }

    public static DeviceRouterPages install(DeviceServer s) {
        DeviceRouterPages p = new DeviceRouterPages();
        s.route("/mydlink/", p::get);
        s.route("/goform/", p::form);
        return p;
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private void get(HttpExchange ex) throws IOException {
        String page = ex.getRequestURI().getPath().replaceAll(".*/get_(\\w+)\\.asp$", "$1");
        boolean showPass = "displaypass=1".equals(ex.getRequestURI().getQuery());
        StringBuilder sb = new StringBuilder("<root>");
        synchronized (this) {
            if (!loggedIn) {
                StandinServer.send(ex, 403, "text/plain", "login first");
                return;
            }
            if (pages.containsKey(page)) {
                pages.get(page).forEach((k, v) -> sb.append(el(k, !showPass && k.contains("pass") ? "" : v)));
            } else if (page.equals("Dhcpclient")) {
                for (String[] c : clients) {
                    sb.append("<client>").append(el("ip_address", c[0])).append(el("mac", c[1])).append(el("host_name", c[2]))
                            .append(el("seconds_remaining", "86400")).append(el("is_reservation", "0")).append(el("learned_by", "dhcp"))
                            .append("</client>");
                }
            } else if (page.equals("Macfilter") || page.equals("WlanAcl")) {
                boolean mac = page.equals("Macfilter");
                sb.append(mac ? el("enable", macFilterMode) : el("mode", wlanAclMode));
                for (String[] e : mac ? macFilter : wlanAcl) {
                    sb.append("<entry>").append(el("enable", e[0])).append(el("addr", e[1])).append(el("hostname", e[2])).append("</entry>");
                }
            } else if (page.equals("LogDnsQuery")) {
                dnsQueries.forEach(q -> sb.append(el("query", q)));
            } else if (page.equals("TriggedEventHistory")) {
                clients.forEach(c -> sb.append(el("event", "2026/01/01;" + c[0] + ";" + c[1] + ";" + c[3])));
            } else {
                StandinServer.send(ex, 404, "text/plain", "no page " + page);
                return;
            }
        }
        StandinServer.send(ex, 200, "text/xml", sb.append("</root>").toString());
    }

    private static final Map<String, String> WIRELESS_NAMES = Map.of("f_enable", "Wireless_sta", "f_channel", "channel",
            "f_ssid", "ssid", "f_cipher", "cipher_type", "f_wpa_psk", "f_wps_psk");

    private void form(HttpExchange ex) throws IOException {
        String form = ex.getRequestURI().getPath().replaceAll(".*/form_(\\w+)$", "$1");
        Map<String, String> in = StandinServer.params(ex, StandinServer.body(ex));
        synchronized (this) {
            if (form.equals("login")) {
                loggedIn = "admin".equals(in.get("login_n")) && adminPassword.equals(in.get("login_pass"));
                StandinServer.send(ex, 200, "text/html", loggedIn ? "ok" : "fail");
                return;
            }
            if (!loggedIn) {
                StandinServer.send(ex, 200, "text/html", "fail");
                return;
            }
            Map<String, String> target = pages.get(Map.of("network", "Network", "wireless", "Wireless", "wireless_5g", "Wireless_5g",
                    "admin", "Admin", "emailsetting", "Email", "mydlink_log_opt", "Logopt").getOrDefault(form, ""));
            if (form.equals("macfilter") || form.equals("wlan_acl")) {
                boolean mac = form.equals("macfilter");
                List<String[]> list = mac ? macFilter : wlanAcl;
                list.clear();
                if (mac) {
                    macFilterMode = in.getOrDefault("macFltMode", macFilterMode);
                } else {
                    wlanAclMode = in.getOrDefault("macFltMode", wlanAclMode);
                }
                for (int i = 0; in.containsKey("entry_enable_" + i); i++) {
                    String addr = in.getOrDefault("mac_" + i, "").replaceAll("(..)(?!$)", "$1:");
                    if (!addr.isEmpty()) {
                        list.add(new String[] {in.get("entry_enable_" + i), addr, in.getOrDefault("mac_hostname_" + i, "")});
                    }
                }
                for (String[] c : clients) {
                    c[3] = macFilter.stream().anyMatch(e -> e[1].equalsIgnoreCase(c[1]) && "1".equals(e[0])) ? "unwelcome"
                            : "unwelcome".equals(c[3]) ? "have" : c[3];
                }
            } else if (form.equals("apply")) {
                reboots++;
            } else if (target != null) {
                for (Map.Entry<String, String> e : in.entrySet()) {
                    String key = WIRELESS_NAMES.getOrDefault(e.getKey(), e.getKey().replaceFirst("^config\\.", "")).toLowerCase();
                    for (String k : target.keySet()) {
                        if (k.toLowerCase().equals(key)) {
                            target.put(k, e.getValue());
                        }
                    }
                }
                if (form.equals("emailsetting") && "true".equals(in.get("config.smtp_email_action"))) {
                    // a test mail goes out only with a sender and a mail server set
                    boolean sent = !target.get("smtp_email_from_email_addr").isEmpty() && !target.get("smtp_email_server_addr").isEmpty();
                    if (sent) mails.add(new LinkedHashMap<>(target));
                    StandinServer.send(ex, 200, "text/html", sent ? "test ok" : "test failed");
                    return;
                }
            } else {
                StandinServer.send(ex, 404, "text/plain", "no form " + form);
                return;
            }
        }
        StandinServer.send(ex, 200, "text/html", "ok");
    }

    public static void main(String[] args) throws IOException {
        DeviceServer s = new DeviceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        install(s);
        s.start();
        System.out.println("router pages on " + s.http.baseUrl());
    }
}
