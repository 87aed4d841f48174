package app.session;

import android.content.Context;

/** Remembers the account (MAC) of the last LAN camera whose binding did not go through. */
public class AccountStore {
    public static void save(Context context, String account) {
        context.getSharedPreferences("account_store", Context.MODE_PRIVATE).edit().putString("account", account).apply();
    }
}
