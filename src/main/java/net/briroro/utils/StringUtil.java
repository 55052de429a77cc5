package net.briroro.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {
    // The e-mail of the device's first account, "" when it has none.
    public static String getEmailAccount(Context context) {
        for (Account account : AccountManager.get(context).getAccounts()) {
            // This takes the first account, in AccountManager's order, whose name has an '@'.
            if (account.name.contains("@")) return account.name;
        }
        return "";
    }

    // The name of the device's account: its e-mail before the '@'.
    public static String getUserName(Context context) {
        String email = getEmailAccount(context);
        return email.substring(0, Math.max(email.indexOf('@'), 0));
    }

    public static String getTodayString() {
        // Locale.US keeps the digits ASCII. The date is in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
