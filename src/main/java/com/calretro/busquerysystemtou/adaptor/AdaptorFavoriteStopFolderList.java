/*
 * Keeps the shown rows in folders together with a selection index and rebuilds both from
 * FavoriteStop in refresh. Deleting, moving and adding change the in-memory list and also write
 * through FavoriteStop: either the group order or a file deletion. setItemText and setItemIcon
 * only replace the in-memory row and leave saving and redrawing to the caller.
 */
package com.calretro.busquerysystemtou.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquerysystemtou.R;
import com.calretro.busquerysystemtou.Translation;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop.FavoriteStopFolderInfo;

import java.util.ArrayList;

/**
 * The favourite groups of SelectFavoriteStopFolder. Modes 0 (add) and 1 (manage) list the groups
 * (FavoriteStop.getFolder); modes 2 (import) and 3 (export) list the backup files, each as a
 * FavoriteStopFolderInfo whose folder is the file name, with a delete button per row in mode 2.
 * Moves and renames are kept at once (group order, alias, icon files).
 */
public class AdaptorFavoriteStopFolderList extends BaseAdapter {
	Activity activity;
	Context mContext;
	String mLanguage;
	int mMode;
	/**
	 * -1 means nothing is selected.
	 */
	int selectedIndex = -1;
	ArrayList<FavoriteStopFolderInfo> folders = new ArrayList<FavoriteStopFolderInfo>();

	public AdaptorFavoriteStopFolderList(Activity act, Context context, String lang, int mode) {
		activity = act;
		mContext = context;
		mLanguage = lang;
		mMode = mode;
		refresh();
	}

	public void refresh() {
		ArrayList<FavoriteStopFolderInfo> list = new ArrayList<FavoriteStopFolderInfo>();
		// The backup file name fills both language names and the folder, so the row shows the file
		// name in either language.
		if (mMode == 2 || mMode == 3) {
			for (String name : FavoriteStop.getFavoriteStopBackupList())
				list.add(new FavoriteStopFolderInfo(name, name, name, FavoriteStop.userIcon));
		} else {
			list = FavoriteStop.getFolder();
		}
		folders = list;
		// Index 4 with three rows left resets to -1; a lower index is kept even if it now points
		// at a different row.
		if (selectedIndex >= folders.size())
			selectedIndex = -1;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public void addNewItem(String folderName) {
		// A new group uses its name for both languages and for the folder, gets the default user
		// icon and goes last before the order is saved; no redraw is triggered here.
		folders.add(new FavoriteStopFolderInfo(folderName, folderName, folderName, FavoriteStop.userIcon));
		FavoriteStop.writeGroupOrder(folders);
	}

	// 刪除群組 (匯入模式時為刪除備份檔)
	public void deleteFavoriteStop(int index) {
		// Out-of-range indexes are ignored.
		if (index < 0 || index >= folders.size())
			return;
		FavoriteStopFolderInfo folderInfo = folders.remove(index);
		// In import mode the row is a backup file, so only that file is deleted and no group order
		// is written; other modes delete the group and save the order without it.
		if (mMode == 2) {
			FavoriteStop.deleteBackupFile(folderInfo.getFolder());
		} else {
			FavoriteStop.deleteFolder(folderInfo.getFolder());
			FavoriteStop.writeGroupOrder(folders);
		}
		selectedIndex = -1;
		notifyDataSetChanged();
	}

	// direction 0 往上, 1 往下; 選取跟著移動
	public void moveFavoriteStop(int index, int direction) {
		// Moving index 0 up gives target -1 and is ignored; moving index 1 down in a three-row
		// list swaps rows 1 and 2 and selects row 2.
		int target = direction == 0 ? index - 1 : index + 1;
		if (index < 0 || index >= folders.size() || target < 0 || target >= folders.size())
			return;
		folders.add(target, folders.remove(index));
		selectedIndex = target;
		FavoriteStop.writeGroupOrder(folders);
		notifyDataSetChanged();
	}

	public void setItemText(int index, String text) {
		FavoriteStopFolderInfo folderInfo = folders.get(index);
		// The row is replaced with the text as both names, keeping its folder and icon; nothing is
		// saved or redrawn here.
		folders.set(index, new FavoriteStopFolderInfo(text, text, folderInfo.getFolder(), folderInfo.getIcon()));
	}

	public void setItemIcon(int index, int iconId) {
		FavoriteStopFolderInfo folderInfo = folders.get(index);
		// Only the icon changes; names and folder are kept, and nothing is saved or redrawn here.
		folders.set(index, new FavoriteStopFolderInfo(folderInfo.getChinese(), folderInfo.getEnglish(), folderInfo.getFolder(), iconId));
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public Object getItem(int i) {
		return folders.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = activity.getLayoutInflater().inflate(R.layout.adaptor_favoritestopfolderlist, null);
		FavoriteStopFolderInfo folderInfo = folders.get(position);
		TextView tv = (TextView) convertView.findViewById(R.id.tvAdaptorFavoriteStopFolderName);
		tv.setText(Translation.translation(mLanguage, folderInfo.getChinese(), folderInfo.getEnglish()));
		// A row with no icon falls back to the default user icon.
		int icon = folderInfo.getIcon() == null ? FavoriteStop.userIcon : folderInfo.getIcon();
		// 圖示在左方或上方 (FavoriteStop.bShowIconOnLeft)
		if (FavoriteStop.bShowIconOnLeft) {
			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		} else {
			tv.setGravity(Gravity.CENTER);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}
		convertView.setBackgroundColor(position == selectedIndex ? Color.parseColor("#BBDEFB") : Color.TRANSPARENT);

		Button btnDelete = (Button) convertView.findViewById(R.id.btnAdaptorFavoriteStopFolderRowDelete);
		btnDelete.setText(Translation.translation(mLanguage, "刪除", "Del"));
		// The delete button is shown only in import mode; making it non-focusable keeps the row
		// itself clickable in the list.
		btnDelete.setVisibility(mMode == 2 ? View.VISIBLE : View.GONE);
		btnDelete.setFocusable(false);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each bind sets a new listener, so a recycled view deletes the position it
				// currently shows.
				deleteFavoriteStop(position);
			}
		});
		return convertView;
	}
}
