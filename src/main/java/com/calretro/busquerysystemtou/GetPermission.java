/*
 * Checks and requests three runtime grants: fine location, external storage writes and drawing
 * over other apps. Each request method first checks the current grant and starts the system prompt
 * or settings screen only when the grant is missing. For the overlay grant,
 * showDisplayOverOtherAppAlertMessage first shows a non-cancelable explanation dialog. Its button
 * later calls requestDisplayOverOthersPermission with the activity and context stored in fields by
 * that same call.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Each request method returns true when nothing needs to be asked. False means a permission prompt
 * or settings screen was started, and the outcome arrives later under the request code. The overlay
 * request also returns false, with no outcome to follow, if its settings screen cannot be opened.
 */
public class GetPermission {
    /**
     * Passed to ActivityCompat.requestPermissions, so the location result comes back to the
     * activity under this code.
     */
    public static final int PERMISSIONS_REQUEST_CODE_LOCATION = 101;
    private final int PERMISSIONS_REQUEST_CODE_WAKEUP = 102;
    public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 105;
    /**
     * Set by showDisplayOverOtherAppAlertMessage and read later by its dialog button, so they hold
     * the values from the latest call on this instance.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * The dialog from the most recent show; the dialog's own button dismisses it.
     */
    private Dialog dialogConfirm;

    /**
     * Fine location only. An exception is logged and reported as true, the same as already
     * granted.
     */
    public boolean checkPermission(Context context, Activity activity) {
        try {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_CODE_LOCATION);
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * A null requestCode falls back to PERMISSIONS_REQUEST_WRITE_STORAGE (105). Exceptions are
     * swallowed and reported as true.
     */
    public boolean requestWriteExternalStorage(Context context, Activity activity, Integer requestCode) {
        try {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        (requestCode == null)?PERMISSIONS_REQUEST_WRITE_STORAGE:requestCode.intValue());
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    public boolean requestDisplayOverOthersPermission(Activity activity, Context context, int requestCode) {
        try {
            // Below Android M the check is skipped and true is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                // The "package:" URI opens the overlay settings page for this app; the result
                // returns through startActivityForResult under requestCode.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ShowEventAndMotcSourceType.getPackageName(context)));
                activity.startActivityForResult(intent, requestCode);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other request methods, a failure here returns false.
            return false;
        }
        return true;
    }

    /**
     * Returns true when overlay drawing is already allowed, on pre-M devices, or on any exception,
     * and false once the dialog is shown. The settings screen opens only after the user taps the
     * button.
     */
    public boolean showDisplayOverOtherAppAlertMessage(Context context, Activity activity, String Language, final int requestCode){
        try {
            boolean isSuccess = true;

            mContext = context;
            mActivity = activity;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                AlertDialog.Builder AdaptorDialog = new AlertDialog.Builder(mContext);
                LayoutInflater inflater = activity.getLayoutInflater();

                // Without cancel, the button is the only way out of the dialog, and it leads to
                // the settings request.
                AdaptorDialog.setCancelable(false);
                AdaptorDialog.create();
                View dialogView = inflater.inflate(R.layout.adaptor_confirmdialog, null);
                AdaptorDialog.setView(dialogView);
                TextView Text = (TextView) dialogView.findViewById(R.id.tvAdaptorConfirmText);
                Text.setText(Translation.translation(Language, "請開啟允許顯示在其它應用程式上層權限 否則無法使用本功能,開啟後若無法正常動作 ,請重開App,然後再執行原先想要的功能即可",
                        "Please turn on the permission to display over other Apps. Otherwise the function will not work. After turn on permission, please restart this App."));
                final CheckBox NeverShow = (CheckBox) dialogView.findViewById(R.id.cbAdaptorConfigm);
                NeverShow.setText(Translation.translation(Language, "下次不再顯示","Never show again"));
                NeverShow.setVisibility(View.GONE);
                final Button Confirm = (Button) dialogView.findViewById(R.id.btnAdaptorConfirm);
                Confirm.setText(Translation.translation(Language, "我瞭解了","I understand that"));
                Confirm.setTag(NeverShow);
                Confirm.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        CheckBox neverShow = (CheckBox) ((Button) v).getTag();
                        // Dismissed before the settings screen opens; the request uses the fields
                        // stored at the start of the call that built this dialog.
                        dialogConfirm.dismiss();
                        requestDisplayOverOthersPermission(mActivity,mContext,requestCode);
                    }
                });
                View CustomDialogView = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
                TextView dailogTitle = (TextView) CustomDialogView.findViewById(R.id.tvCustomDialogTitleMain);
                dailogTitle.setText(Translation.translation(Language, "注意","Notice"));
                AdaptorDialog.setCustomTitle(CustomDialogView);
                // show() builds and displays the dialog; the result is stored so the button
                // listener can dismiss it.
                dialogConfirm = AdaptorDialog.show();
                isSuccess = false;
            }
            return isSuccess;
        }
        catch (Exception e)
        {
            return true;
        }
    }
}
