/*
 * Shows a notice dialog about the background arrival alert service, plus a variant for Xiaomi
 * phones that then sends the user to a permission screen. Both public methods translate their text
 * and pass it to showNotice. showNotice inflates the shared confirm layout and keeps the shown
 * dialog in a static field so the button can dismiss it. Any exception in the public methods is
 * swallowed, so a failed dialog is simply not shown.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.RecentArrivalServiceAlert;
import com.calretro.busquerysystemtou.recentinfo.RecentXiaoMiServiceAlert;

// 背景提醒服務的說明對話框, 給沒有 AdaptorBusStop 的畫面使用 (內容與 AdaptorBusStop 的同名方法相同)
public class ServiceAlertDialog {
	/**
	 * Holds the most recently shown dialog. The button listener dismisses whatever this field
	 * points to at click time, which is the dialog from the last showNotice call.
	 */
	static AlertDialog dialogAlert;

	// 小米手機須允許浮動視窗; 按下後開啟 MIUI 的權限設定
	public static void showArrivalServiceAlertXiaoMiHint(Activity activity, final Context context, String language,
			String NewUserTextCht, String NewUserTextEng) {
		try {
			// Passed as plain text, while the arrival message goes through Html.fromHtml. No
			// stored flag is read here before showing.
			showNotice(activity, context, language, Translation.translation(language, NewUserTextCht, NewUserTextEng), true);
		} catch (Exception e) {
		}
	}

	// 勾選 "下次不再顯示" 後不再出現
	public static void showArrivalServiceAlertMessage(Activity activity, Context context, String language,
			String NewUserTextCht, String NewUserTextEng) {
		try {
			// Any stored value suppresses the message for good; the value is written as "1" once
			// the box was ticked.
			if (RecentArrivalServiceAlert.readRecentLanguage() != null)
				return;
			showNotice(activity, context, language, Html.fromHtml(Translation.translation(language, NewUserTextCht, NewUserTextEng)), false);
		} catch (Exception e) {
		}
	}

	// "注意" 對話框: 說明文字、"下次不再顯示" 與 "我瞭解了"; xiaoMi: 記在 RecentXiaoMiServiceAlert 並開啟權限設定
	static void showNotice(Activity activity, final Context context, String language, CharSequence text, final boolean xiaoMi) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		// Not cancelable, so the button is the only way to close it. That button is also the only
		// place the flag is saved and the settings screen is opened.
		adb.setCancelable(false);
		View loginView = activity.getLayoutInflater().inflate(R.layout.adaptor_confirmdialog, null);
		adb.setView(loginView);
		((TextView) loginView.findViewById(R.id.tvAdaptorConfirmText)).setText(text);
		CheckBox cbAdaptorConfigm = (CheckBox) loginView.findViewById(R.id.cbAdaptorConfigm);
		cbAdaptorConfigm.setText(Translation.translation(language, "下次不再顯示", "Never show again"));
		Button btnAdaptorConfirm = (Button) loginView.findViewById(R.id.btnAdaptorConfirm);
		btnAdaptorConfirm.setText(Translation.translation(language, "我瞭解了", "I understand that"));
		// The checkbox rides on the button's tag, so the listener reads its checked state at click
		// time.
		btnAdaptorConfirm.setTag(cbAdaptorConfigm);
		btnAdaptorConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v.getTag()).isChecked()) {
					if (xiaoMi)
						RecentXiaoMiServiceAlert.writeRecentLanguage("1");
					else
						RecentArrivalServiceAlert.writeRecentLanguage("1");
				}
				// The dialog is dismissed first; for the Xiaomi variant the permission screen is
				// started only after that.
				dialogAlert.dismiss();
				if (xiaoMi)
					onDisplayPopupPermission(context);
			}
		});
		View customTitle = activity.getLayoutInflater().inflate(R.layout.custom_dialog_title_main, null);
		((TextView) customTitle.findViewById(R.id.tvCustomDialogTitleMain)).setText(Translation.translation(language, "注意", "Notice"));
		adb.setCustomTitle(customTitle);
		dialogAlert = adb.show();
	}

	static void onDisplayPopupPermission(Context context) {
		try {
			// Tries two MIUI permission-editor activities in turn, each given this app's package
			// name. If both fail it falls back to the standard app-details settings page, and an
			// exception from that last start is not caught here.
			Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
			intent.putExtra("extra_pkgname", context.getPackageName());
			context.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
				intent.putExtra("extra_pkgname", context.getPackageName());
				context.startActivity(intent);
			} catch (Exception e1) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", context.getPackageName(), null));
				context.startActivity(intent);
			}
		}
	}
}
