/*
 * Constructing it acts at once and keeps no state. Without the wallet package it shows the
 * wallet-not-found dialog and returns; otherwise it starts that package's launch activity.
 */
package coronavirus.map;

import android.app.Activity;
import android.content.Intent;

// Donation through the AppCoins wallet. Billing is not rebuilt: nothing here pays or marks anything
// paid; it only hands over to the wallet app, or offers to get it.
public class Appcoins {

    private static final String WALLET = "com.appcoins.wallet";

    public Appcoins(Activity activity) {
        if (!Version.isInstalled(activity, WALLET)) {
            new CustomDialog2(CustomDialog2.DialogType.WALLET_NOT_FOUND).showDialog(activity);
            return;
        }
        Intent wallet = activity.getPackageManager().getLaunchIntentForPackage(WALLET);
        // getLaunchIntentForPackage gives null for a package with no launcher entry, and then
        // nothing starts.
        if (wallet != null)
            activity.startActivity(wallet);
    }
}
