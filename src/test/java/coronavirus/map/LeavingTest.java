/*
 * Drives MapActivity's back-button flow. Whether back shows the plain exit dialog or the rating
 * dialog depends on an installed store app, the openedTimes count and the app_was_rated flag. The
 * helpers press back, check which dialog came up, act on it and return any activity started. A
 * further test covers the donate button's dialog when the wallet is missing. Each test starts from
 * Host.serve's reset.
 */
package coronavirus.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Leaving the app (back: exit or rating dialog) and donating without the AppCoins wallet. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    @Before
    public void setUp() throws Exception {
        Host.serve();
    }

    @After
    public void tearDown() {
        // approvedExit is static and outlives the activity; left true, it would carry into the
        // next test's activity.
        Version.approvedExit = false;
    }

    /** Installs the Play store app. */
    private static void store() {
        // After this, Robolectric's package manager reports the store package as installed, so
        // Version.isGooglePlayEnabled returns true.
        PackageInfo p = new PackageInfo();
        p.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** Launches after `opened` earlier launches. */
    private static MapActivity launch(int opened) throws Exception {
        // The count is stored before start, and the launch itself adds one, so launch(2) runs as
        // the third opening.
        Version.setPrefInt(RuntimeEnvironment.getApplication(), "openedTimes", opened);
        return Host.launch();
    }

    /**
     * Runs the main-thread tasks already due, without advancing the clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Presses back and returns the dialog it shows. */
    private static Dialog back(MapActivity a) {
        a.onBackPressed();
        idle();
        // Takes the latest dialog of any kind, so the caller's own checks decide which one it was.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /** Presses back, expects the exit dialog and clicks its button. */
    private static void exit(MapActivity a, int button) {
        Dialog d = back(a);
        // The exit dialog is a plain Dialog, not an AlertDialog; this is how it is told apart from
        // the rating dialog.
        assertFalse(d instanceof AlertDialog);
        assertEquals(a.getString(R.string.dialog_exit), ((TextView) d.findViewById(R.id.txt_file_path)).getText().toString());
        d.findViewById(button).performClick();
        idle();
        assertFalse(d.isShowing());
        assertSame(d, ShadowDialog.getLatestDialog()); // and no other dialog
    }

    /** Presses back, expects the rating dialog, sets stars and comment and clicks the button. */
    private static Intent rate(MapActivity a, int stars, String comment, int button) {
        AlertDialog d = (AlertDialog) back(a);
        // It must also be the latest AlertDialog, so no other alert came up after it.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        // Found by type: the first RatingBar and the first EditText in the dialog's view tree.
        find(d.getWindow().getDecorView(), RatingBar.class).setRating(stars);
        find(d.getWindow().getDecorView(), EditText.class).setText(comment);
        d.getButton(button).performClick();
        idle();
        // Returns null when the button started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View v, Class<T> c) {
        // Depth-first search over the children in order, returning the first match or null.
        if (c.isInstance(v)) return (T) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    private static boolean rated(MapActivity a) { return Version.getPrefBool(a, "app_was_rated"); }

    @Test
    public void backShowsExitDialogWhoseYesFinishesAndNoStays() throws Exception {
        // a store is installed, but 3 launches are not more than 3: the exit dialog, not the rating
        store();
        MapActivity a = launch(2);
        exit(a, R.id.btn_no);
        assertFalse(a.isFinishing());
        exit(a, R.id.btn_yes);
        assertTrue(a.isFinishing());
        assertTrue(Version.approvedExit);
    }

    @Test
    public void ratingDialogAfterMoreThanThreeLaunchesWithStore() throws Exception {
        // launch(3) makes this the fourth opening, which is past the three openings the rating
        // dialog needs.
        MapActivity a = launch(3);
        exit(a, R.id.btn_no); // no store app: the exit dialog
        store();
        // Four stars with the positive button open the store page through go2market and mark the
        // app rated.
        Intent i = rate(a, 4, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("market://details?id=coronavirus.map", i.getDataString());
        assertTrue(rated(a));
        exit(a, R.id.btn_no); // rated: the exit dialog

        Version.setPrefBool(a, "app_was_rated", false);
        // Three stars with a comment send mail instead of opening the store; the body starts with
        // the star count and contains the comment.
        i = rate(a, 3, "slow map", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:" + a.getString(R.string.support_email), i.getDataString());
        String text = i.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("3") && text.contains("slow map"));
        assertTrue(rated(a));
        assertFalse(a.isFinishing());

        Version.setPrefBool(a, "app_was_rated", false);
        // The neutral button starts nothing and finishes the activity.
        assertNull(rate(a, 5, "", AlertDialog.BUTTON_NEUTRAL));
        assertTrue(a.isFinishing());
    }

    @Test
    public void donateWithoutWalletOffersTheWalletPage() throws Exception {
        MapActivity a = Host.launch();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        View donate = a.findViewById(R.id.menu_donate);

        donate.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.wallet_not_found),
                ((TextView) d.findViewById(R.id.alert_title)).getText().toString());
        d.findViewById(R.id.btn_no).performClick();
        assertFalse(d.isShowing());
        // No closes the dialog without starting anything.
        assertNull(shadowOf(a).getNextStartedActivity());

        donate.performClick();
        d = ShadowDialog.getLatestDialog();
        // Yes closes the dialog and opens the wallet's web page with ACTION_VIEW.
        d.findViewById(R.id.btn_yes).performClick();
        assertFalse(d.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://appcoins-wallet.en.aptoide.com", i.getDataString());
    }
}
