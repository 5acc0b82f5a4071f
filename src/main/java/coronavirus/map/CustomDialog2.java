/*
 * Builds and shows a two-button Android dialog whose title, description, icon, button labels and
 * yes-button action all depend on the DialogType given to the constructor. showDialog creates the
 * Dialog and stores it in the field that dismiss, isShowing and getDialog read, so those three
 * need showDialog to have run first. The no button, the back key and the yes button all dismiss
 * the dialog, and the yes button then runs the action for the type.
 */
package coronavirus.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomDialog2 {

    /**
     * Fixed at construction, so both switches in showDialog always branch on the same type.
     */
    private final DialogType mtype;
    private Dialog dialog;

    public CustomDialog2(DialogType type) {
        this.mtype = type;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public Dialog getDialog() {
        return dialog;
    }

    public enum DialogType {
        EXIT,
        GPS_NOT_FOUND,
        GPS_INFO,
        WALLET_NOT_FOUND
    }

    /**
     * Each call creates a new Dialog and replaces the field, so the accessors then act on the
     * newest one.
     */
    public void showDialog(final Activity activity) {

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelling turned off, the key listener below is what lets the back key close the
        // dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialogbox_otp);
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's own background show at the edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView alertTitle = dialog.findViewById(R.id.alert_title);

        TextView alertDescription = dialog.findViewById(R.id.txt_file_path);

        // GPS_INFO sets nothing in the switch, so it shows empty texts, the default yes/no labels
        // and the layout's own icon.
        String titleTxt = "";
        String descrTxt = "";

        // EXIT keeps these default labels, while the other typed cases overwrite them.
        String yes = activity.getString(R.string.dialog_yes);
        String no = activity.getString(R.string.dialog_no);
        ImageView icon = dialog.findViewById(R.id.icon);

        switch (mtype) {
            case EXIT:
                titleTxt = activity.getString(R.string.app_name);
                descrTxt = activity.getString(R.string.dialog_exit);
                break;
            case GPS_NOT_FOUND:
                titleTxt = activity.getString(R.string.unknown_location);
                descrTxt = "";
                yes = activity.getString(R.string.location_settings);
                no = activity.getString(R.string.dialog_cancel);
                icon.setImageResource(R.drawable.coronavirus);
                break;
            case GPS_INFO:
                break;
            case WALLET_NOT_FOUND:
                titleTxt = activity.getString(R.string.wallet_not_found);
                descrTxt = activity.getString(R.string.wallet_descr);
                yes = activity.getString(R.string.dialog_ok);
                no = activity.getString(R.string.dialog_cancel);
                icon.setImageResource(R.drawable.coronavirus);
                break;
        }

        alertTitle.setText(titleTxt);
        alertDescription.setText(descrTxt);

        Button dialogNo = dialog.findViewById(R.id.btn_no);
        dialogNo.setText(no);
        dialogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The no button only closes the dialog and runs no action, whatever the type.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

            }
        });
        Button dialogYes = dialog.findViewById(R.id.btn_yes);
        dialogYes.setText(yes);
        dialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the action, so it is already closed when the
                // activity finishes or another screen opens.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                switch (mtype) {
                    case EXIT:
                        // Approves the exit and finishes the activity that shows the dialog.
                        Version.approvedExit = true;
                        activity.finish();
                        break;
                    case GPS_NOT_FOUND:
                        // Opens the system location settings screen so the user can turn location
                        // on.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                        break;
                    case GPS_INFO:
                        break;
                    case WALLET_NOT_FOUND:
                        // ACTION_VIEW lets the system pick an app that can open this web address.
                        Intent intentWallet = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appcoins-wallet.en.aptoide.com"));
                        activity.startActivity(intentWallet);
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true below marks every key event as handled, so only the back key has
                // any effect while the dialog is open.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The outer field is named explicitly because the dialog parameter hides it.
                    CustomDialog2.this.dialog.dismiss();
                }
                return true;
            }
        });

        dialog.findViewById(R.id.exitUpgrade)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        // The field was assigned at the top of this method, so this shows the new dialog unless it
        // is already showing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }
}
