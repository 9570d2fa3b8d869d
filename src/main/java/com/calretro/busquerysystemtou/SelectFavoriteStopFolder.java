/*
 * Shows a dialog of favorite-stop groups that, depending on the mode passed to
 * showFavoriteStopFolder, either files the current stop or route into a group, lets the user
 * manage groups, or picks a file to import from or export to. showFavoriteStopFolder must run
 * first: it stores the language, stop and route ids, mode, activity and context in fields and
 * builds the adapter and dialog that every listener later reads. Listeners act on the adapter's
 * selected row, write changes through FavoriteStop's static methods and flags, and then redraw or
 * rebuild the adapter. One short-lived second dialog slot is reused by the rename, new-group and
 * icon pickers, so only the latest of those is tracked.
 */
package com.calretro.busquerysystemtou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemtou.adaptor.AdaptorFavoriteStopFolderList;
import com.calretro.busquerysystemtou.adaptor.AdaptorIconList;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop;
import com.calretro.busquerysystemtou.recentinfo.FavoriteStop.FavoriteStopFolderInfo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Each call to showFavoriteStopFolder overwrites the mode, ids, adapter and dialog fields, so the
 * listeners always act on the most recently shown dialog.
 */
public class SelectFavoriteStopFolder {

    /**
     * mActivity supplies the layout inflater and dialog builders; mContext is used for toasts and
     * adapters.
     */
    Activity mActivity;
    Context mContext;
    /**
     * For routes, mStopIdRouteId starts with "ROUTENAME" and carries the route id after the first
     * colon. For routes, mStopLocationId later gets ":0" or ":1" appended to mark the direction.
     */
    String mStopIdRouteId, mStopLocationId;
    /**
     * dialog is the main group list. dialogRename holds whichever rename, new-group or icon picker
     * was opened last, because each opening overwrites it.
     */
    Dialog dialog, dialogRename;
    /**
     * Set only by showFavoriteStopFolder; the list click, the new-folder button and the
     * import/export method all branch on it.
     */
    int mDeleteGroup = 0;  // 0: 加入群組、1: 管理(刪除和修改群組名稱)、2: 匯入、3: 匯出
    /**
     * Owns the group rows and the selected-row index that the management buttons act on.
     */
    AdaptorFavoriteStopFolderList adapter;
    /**
     * dialogView is the main list layout. dialogViewRename is replaced by each sub-dialog that
     * opens.
     */
    View dialogView, dialogViewRename;
    /**
     * Rebound to the text box of each new rename or new-group dialog, so the OK handlers read the
     * box of the dialog that is currently open.
     */
    EditText edRename;
    String mLanguage;
    /**
     * Read by addToFavoriteStop to choose the direction suffix when a route is saved.
     */
    RadioGroup mRouteDirectionRg;

    /**
     * Handles a tap on a group row. What happens depends on the mode: the row is selected, a file
     * is imported or exported, or the stop is added to the tapped group. Any exception is
     * swallowed, so a failed tap does nothing.
     */
    AdapterView.OnItemClickListener lvClickAddFavoriteStop = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // In manage mode a tap only marks the row; the delete, move, rename and icon
                // buttons then act on that selection.
                if (mDeleteGroup == 1) {
                    adapter.setSelectedIndex(position);
                    adapter.notifyDataSetChanged();
                } else {
                    FavoriteStopFolderInfo folderInfo = (FavoriteStopFolderInfo) adapter.getItem(position);
                    String folderName = folderInfo.getFolder();
                    // The inner if and else pair up with each other, and the outer else belongs to
                    // this outer test. So mode 3 asks for confirmation before overwriting, mode 2
                    // imports straight away, and any other mode adds the stop to the tapped group.
                    if (mDeleteGroup == 2 || mDeleteGroup == 3)
                        if (mDeleteGroup == 3)
                            new AlertDialog.Builder(mContext)
                                    .setTitle(Translation.translation(mLanguage, "覆寫檔案", "Overwrite file"))
                                    .setMessage(Translation.translation(mLanguage, "請確認是否要覆蓋掉原先的檔案", "Please confirm to replace the file"))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Runs only after the user confirms; choosing "no"
                                            // leaves the main dialog open.
                                            importExportFavoriteStop(folderName);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        else
                            importExportFavoriteStop(folderName);
                    else {
                        String folderShowName;
                        // A language code such as "en-US" selects the English group name; any
                        // other code selects the Chinese name. This name is used only in the
                        // toast.
                        if (mLanguage.toLowerCase().startsWith("en"))
                            folderShowName = folderInfo.getEnglish();
                        else
                            folderShowName = folderInfo.getChinese();
                        // The internal folder key is used for storage, and the language-specific
                        // name is used for the confirmation message.
                        addToFavoriteStop(folderName, folderShowName);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Handles the button beside the text box. In export mode it exports to the typed file name;
     * otherwise it creates a group with the typed name and files the stop into it.
     */
    View.OnClickListener clickNewFolder = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                EditText edNew = (EditText) dialogView.findViewById(R.id.edFavoriteStopFolderListNew);
                String folderName = edNew.getText().toString();

                // Empty input creates nothing. Focus goes back to the box and the hint matches the
                // mode.
                if (folderName.isEmpty()) {
                    edNew.requestFocus();
                    if (mDeleteGroup == 3)
                        ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請在空格輸入要匯出的檔名", "Input export file name in the text box"), Toast.LENGTH_SHORT).show();
                    else
                        ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請在空格輸入群組名稱", "Input group name in the text box"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // When a new group is created, the typed text serves as both the folder key and
                // the display name in the toast.
                if (mDeleteGroup == 3)
                    importExportFavoriteStop(folderName);
                else {
                    FavoriteStop.addNewFolder(folderName);
                    addToFavoriteStop(folderName, folderName);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Closes the main list dialog; the dismiss listener passed to showFavoriteStopFolder, if any,
     * then runs.
     */
    View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    };

    /**
     * Requires a selected row, then hands the deletion to the adapter by row index.
     */
    View.OnClickListener clickDelete = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int selectedIndex = adapter.getSelectedIndex();
            if (selectedIndex < 0) {
                showSelectGroupHint();
                return;
            }

            adapter.deleteFavoriteStop(selectedIndex);
        }
    };

    /**
     * The second argument 0 asks the adapter to move the selected group up.
     */
    View.OnClickListener clickMoveUp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int selectedIndex = adapter.getSelectedIndex();
            if (selectedIndex < 0) {
                showSelectGroupHint();
                return;
            }

            adapter.moveFavoriteStop(selectedIndex, 0);
        }
    };

    /**
     * The second argument 1 asks the adapter to move the selected group down.
     */
    View.OnClickListener clickMoveDown = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int selectedIndex = adapter.getSelectedIndex();
            if (selectedIndex < 0) {
                showSelectGroupHint();
                return;
            }

            adapter.moveFavoriteStop(selectedIndex, 1);
        }
    };

    /**
     * Opens a rename dialog for the selected group, pre-filled with its current name in the UI
     * language.
     */
    View.OnClickListener clickRename = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int selectedIndex = adapter.getSelectedIndex();
            if (selectedIndex < 0) {
                showSelectGroupHint();
                return;
            }

            // Predefined groups are refused; checkIsDefaultGroup shows the toast itself and
            // returns true.
            if(checkIsDefaultGroup(selectedIndex, 0))
                return;

            FavoriteStopFolderInfo folderInfo = (FavoriteStopFolderInfo) adapter.getItem(selectedIndex);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            // A fresh view is inflated each time and stored in the shared fields, so clickRenameOk
            // reads the text box of this dialog.
            dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
            builder.setView(dialogViewRename);

            edRename = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
            edRename.setText(Translation.translation(mLanguage, folderInfo.getChinese(), folderInfo.getEnglish()));
            edRename.requestFocus();

            Button btnOk = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
            btnOk.setText(Translation.translation(mLanguage, "確定", "Ok"));
            btnOk.setOnClickListener(clickRenameOk);
            Button btnCancel = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
            btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
            btnCancel.setOnClickListener(clickRenameCancel);

            dialogRename = builder.show();
        }
    };

    View.OnClickListener clickRenameOk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog closes first, so it also closes when the input is empty or the selection
            // has been lost.
            dialogRename.dismiss();

            int selectedIndex = adapter.getSelectedIndex();
            if (selectedIndex < 0)
                return;

            FavoriteStopFolderInfo folderInfo = (FavoriteStopFolderInfo) adapter.getItem(selectedIndex);

            String folderName = edRename.getText().toString();
            if (folderName.isEmpty())
                return;

            // The new name is stored as an alias keyed by the group's internal folder key. The key
            // itself stays unchanged, so stops already filed under it stay in the group.
            FavoriteStop.setFavoriteStopAlias(folderInfo.getFolder(), folderName);
            // The row text is updated in place instead of reloading the whole list.
            adapter.setItemText(selectedIndex, folderName);
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener clickRenameCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialogRename.dismiss();
        }
    };

    /**
     * Reuses the rename layout with an empty box and sends OK to clickNewOk instead of
     * clickRenameOk.
     */
    View.OnClickListener clickNew = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            dialogViewRename = inflater.inflate(R.layout.adaptor_favoritestopfolderrename, null);
            builder.setView(dialogViewRename);

            edRename = (EditText) dialogViewRename.findViewById(R.id.edAdaptorFavoriteStopFolderRename);
            edRename.setText("");
            edRename.requestFocus();

            Button btnOk = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameOk);
            btnOk.setText(Translation.translation(mLanguage, "確定", "Ok"));
            btnOk.setOnClickListener(clickNewOk);
            Button btnCancel = (Button) dialogViewRename.findViewById(R.id.btnAdaptorFavoriteStopFolderRenameCancel);
            btnCancel.setText(Translation.translation(mLanguage, "取消", "Cancel"));
            btnCancel.setOnClickListener(clickNewCancel);

            dialogRename = builder.show();
        }
    };

    View.OnClickListener clickNewOk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog closes before validation, so OK on an empty name simply closes it without
            // creating a group.
            dialogRename.dismiss();

            String folderName = edRename.getText().toString();
            if (folderName.isEmpty())
                return;

            // The group is saved first and then appended to the visible list, so the list matches
            // storage without a full refresh.
            FavoriteStop.addNewFolder(folderName);
            adapter.addNewItem(folderName);
            adapter.notifyDataSetChanged();
        }
    };

    View.OnClickListener clickNewCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialogRename.dismiss();
        }
    };

    /**
     * Opens an icon picker for the selected group. Any exception is swallowed, so a failure opens
     * nothing.
     */
    View.OnClickListener clickIcon = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                int selectedIndex = adapter.getSelectedIndex();
                if (selectedIndex < 0) {
                    showSelectGroupHint();
                    return;
                }

                // Ignores a selection that lies past the current row count, for example one left
                // over after rows were removed.
                if (selectedIndex >= adapter.getCount())
                    return;

                FavoriteStopFolderInfo folderInfo = (FavoriteStopFolderInfo) adapter.getItem(selectedIndex);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                LayoutInflater inflater = mActivity.getLayoutInflater();
                dialogViewRename = inflater.inflate(R.layout.activity_iconlist, null);
                builder.setView(dialogViewRename);

                ListView lvIcon = (ListView) dialogViewRename.findViewById(R.id.lvIconList);
                // The icon list receives the group's display name in the current UI language.
                lvIcon.setAdapter(new AdaptorIconList(mActivity, mContext, Translation.translation(mLanguage, folderInfo.getChinese(), folderInfo.getEnglish())));
                lvIcon.setOnItemClickListener(lvClickIcon);

                dialogRename = builder.show();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Applies the picked icon to the selected group and closes the picker.
     */
    AdapterView.OnItemClickListener lvClickIcon = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dialogRename.dismiss();

            int selectedIndex = adapter.getSelectedIndex();
            if (selectedIndex < 0)
                return;

            FavoriteStopFolderInfo folderInfo = (FavoriteStopFolderInfo) adapter.getItem(selectedIndex);

            // The list position indexes FavoriteStop.iconPool, and the position itself is saved as
            // text. For example, row 3 saves "3" and the adapter shows iconPool[3], so the saved
            // value depends on the order of iconPool.
            int iconId = FavoriteStop.iconPool[position];
            FavoriteStop.setFavoriteStopIcon(folderInfo.getFolder(), position + "");
            adapter.setItemIcon(selectedIndex, iconId);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Toggles whether the "All" pseudo-group is used. It updates the checkbox image and the "All"
     * header row, then persists the setting.
     */
    View.OnClickListener clickUseAllGroup = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderUseGroupAll);
            TextView tv = (TextView) dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);

            // The flag is static on FavoriteStop, so other code that reads it sees the change at
            // once; the write at the end makes it persistent.
            FavoriteStop.bShowAllFavoriteStops = !FavoriteStop.bShowAllFavoriteStops;
            if (FavoriteStop.bShowAllFavoriteStops) {
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
                tv.setVisibility(View.VISIBLE);
            } else {
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
                tv.setVisibility(View.GONE);
            }
            // Reapplies the icon placement, because the header has just been shown again.
            showAllGroupIcon(tv);
            FavoriteStop.writeUseAllGroup(FavoriteStop.bShowAllFavoriteStops);
        }
    };

    /**
     * Toggles whether group icons sit left of the name or above it, and applies the change to the
     * header and to every row.
     */
    View.OnClickListener clickIconPosition = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIconPosition);

            FavoriteStop.bShowIconOnLeft = !FavoriteStop.bShowIconOnLeft;
            if (FavoriteStop.bShowIconOnLeft)
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
            else
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);

            TextView tv = (TextView) dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
            showAllGroupIcon(tv);
            FavoriteStop.writeIconPosition(FavoriteStop.bShowIconOnLeft);
            // Rows only need to be redrawn, because the flag changes their layout but not their
            // content.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Toggles the display of the predefined groups and persists the choice.
     */
    View.OnClickListener clickShowDefaultGroup = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Button btn = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderShowDefaultGroup);

            FavoriteStop.bShowDefaultGroup = !FavoriteStop.bShowDefaultGroup;
            if (FavoriteStop.bShowDefaultGroup)
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
            else
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);

            FavoriteStop.writeDefaultGroup(FavoriteStop.bShowDefaultGroup);
            // A full refresh is needed because predefined groups join or leave the list; a redraw
            // alone would keep the old rows.
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Convenience overload that opens the dialog in add-to-group mode (0).
     */
    public void showFavoriteStopFolder(Activity act, Context con, String language, String stopIdRouteId, String stopLocationId, DialogInterface.OnDismissListener onDismissListener) {
        showFavoriteStopFolder(act, con, language, stopIdRouteId, stopLocationId, onDismissListener, 0);
    }

    /**
     * Builds and shows the group dialog for the given mode. The fields must be assigned before any
     * view work, because every listener wired below reads them. Any exception aborts silently, and
     * then no dialog appears.
     */
    public void showFavoriteStopFolder(Activity act, Context con, String language, String stopIdRouteId, String stopLocationId, DialogInterface.OnDismissListener onDismissListener, int deleteGroup) {
        try {
            mLanguage = language;
            mStopIdRouteId = stopIdRouteId;
            mStopLocationId = stopLocationId;
            mDeleteGroup = deleteGroup;
            mActivity = act;
            mContext = con;

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            dialogView = inflater.inflate(R.layout.activity_favoritestopfolderlist, null);
            builder.setView(dialogView);

            // 設定路線去回程選項
            LinearLayout llRouteDirection = (LinearLayout) dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderRouteDirection);
            // Only route ids carry the "ROUTENAME" prefix; for stops the direction row is hidden
            // and the radio group is not consulted later.
            boolean isRoute = this.mStopIdRouteId.startsWith("ROUTENAME");
            if (!isRoute)
                llRouteDirection.setVisibility(View.GONE);

            mRouteDirectionRg = (RadioGroup) dialogView.findViewById(R.id.rgFavoriteStopFolderRouteDirection);
            RadioButton bt0 = (RadioButton) dialogView.findViewById(R.id.rbFavoriteStopFolderRouteDirection0);
            bt0.setText(Translation.translation(this.mLanguage, "去程", "Go"));
            RadioButton bt1 = (RadioButton) dialogView.findViewById(R.id.rbFavoriteStopFolderRouteDirection1);
            bt1.setText(Translation.translation(this.mLanguage, "返程", "Back"));
            try {
                if (isRoute) {
                    // tmp[1] is the route id. If the id has no colon, indexing throws and the
                    // inner catch leaves both options labelled "Go" and "Back".
                    String[] tmp = this.mStopIdRouteId.split(":");
                    ReadBusInfoDB.getRouteInfo(tmp[1]);
                    // getRouteDirections also returns 0 when a route has no stops, so such a route
                    // offers only the go option.
                    int dir = getRouteDirections(this.mStopIdRouteId);
                    // Only go stops: the back option is hidden and the go option shows its final
                    // destination.
                    if (dir == 0) {
                        bt1.setVisibility(View.GONE);
                        String dstFinal = ShowDetailInfo.getRouteDestinationFinal(tmp[1], "0", false);
                        bt0.setText(dstFinal);
                    } else if (dir == 1) {
                        bt0.setVisibility(View.GONE);
                        // Only back stops: the back option is checked explicitly, because the
                        // hidden go option must not stay the selected one.
                        mRouteDirectionRg.check(R.id.rbFavoriteStopFolderRouteDirection1);
                        String dstFinal = ShowDetailInfo.getRouteDestinationFinal(tmp[1], "1", false);
                        bt1.setText(dstFinal);
                    } else {
                        // Both directions exist, so each option is labelled with its own final
                        // destination.
                        String dstFinal = ShowDetailInfo.getRouteDestinationFinal(tmp[1], "0", false);
                        bt0.setText(dstFinal);
                        dstFinal = ShowDetailInfo.getRouteDestinationFinal(tmp[1], "1", false);
                        bt1.setText(dstFinal);
                    }
                }
            } catch (Exception e) {
            }

            TextView tvHeaderFolder = (TextView) dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderFolder);
            // Import and export list files rather than groups, so the column header changes.
            if (mDeleteGroup == 2 || mDeleteGroup == 3)
                tvHeaderFolder.setText(Translation.translation(mLanguage, "現有檔案", "Existing Files"));
            else
                tvHeaderFolder.setText(Translation.translation(mLanguage, "群組名稱", "Group Name"));

            TextView tvHeaderDelete = (TextView) dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderDelete);
            // In manage mode this column holds the row functions; otherwise it is labelled for
            // deletion.
            if (mDeleteGroup == 1)
                tvHeaderDelete.setText(Translation.translation(mLanguage, "功能", "Func."));
            else
                tvHeaderDelete.setText(Translation.translation(mLanguage, "刪除", "Del"));

            ListView lvFolderList = (ListView) dialogView.findViewById(R.id.lvFavoriteStopFolderList);
            // The adapter receives the mode as well, so it can build rows to match.
            adapter = new AdaptorFavoriteStopFolderList(mActivity, mContext, mLanguage, mDeleteGroup);
            lvFolderList.setAdapter(adapter);
            lvFolderList.setOnItemClickListener(lvClickAddFavoriteStop);

            Button btnNew = (Button) dialogView.findViewById(R.id.btnFavoriteStopFolderListNew);
            // Both import and export modes label this button "Export"; in mode 3 clickNewFolder
            // exports to the typed name.
            if (mDeleteGroup == 2 || mDeleteGroup == 3)
                btnNew.setText(Translation.translation(mLanguage, "匯出", "Export"));
            else
                btnNew.setText(Translation.translation(mLanguage, "新增群組", "New Group"));
            btnNew.setOnClickListener(clickNewFolder);

            Button btnBack = (Button) dialogView.findViewById(R.id.btnFavoriteStopFolderListBack);
            btnBack.setText(Translation.translation(mLanguage, "返回", "Back"));
            btnBack.setOnClickListener(clickBack);

            LinearLayout llExtras = (LinearLayout) dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderButtons);
            // The management button bar starts hidden and is shown again below only in manage
            // mode.
            llExtras.setVisibility(View.GONE);

            Button btnDelete = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderDelete);
            btnDelete.setText(Translation.translation(mLanguage, "刪除", "Del"));
            btnDelete.setOnClickListener(clickDelete);
            Button btnMoveUp = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderMoveUp);
            btnMoveUp.setText(Translation.translation(mLanguage, "上移", "Up"));
            btnMoveUp.setOnClickListener(clickMoveUp);
            Button btnMoveDown = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderMoveDown);
            btnMoveDown.setText(Translation.translation(mLanguage, "下移", "Down"));
            btnMoveDown.setOnClickListener(clickMoveDown);
            Button btnRename = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderRename);
            btnRename.setText(Translation.translation(mLanguage, "重新命名", "Rename"));
            btnRename.setOnClickListener(clickRename);
            Button btnAdd = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderNew);
            btnAdd.setText(Translation.translation(mLanguage, "新增", "New"));
            btnAdd.setOnClickListener(clickNew);
            Button btnIcon = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIcon);
            btnIcon.setText(Translation.translation(mLanguage, "圖示", "Icon"));
            btnIcon.setOnClickListener(clickIcon);
            Button btnUseGroupAll = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderUseGroupAll);
            btnUseGroupAll.setText(Translation.translation(mLanguage, "顯示「全部」\n群組", "Show 'All'\nGroup"));
            btnUseGroupAll.setOnClickListener(clickUseAllGroup);
            if (FavoriteStop.bShowAllFavoriteStops)
                btnUseGroupAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
            else
                btnUseGroupAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
            // When the first configured city is "any", the "All" group option is not offered.
            if (Config.cityId.size() > 0 && Config.cityId.get(0).equals("any"))
                btnUseGroupAll.setVisibility(View.GONE);
            Button btnIconPosition = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderIconPosition);
            btnIconPosition.setText(Translation.translation(mLanguage, "顯示「圖示」\n在左方", "Show Icon\non left"));
            btnIconPosition.setOnClickListener(clickIconPosition);
            if (FavoriteStop.bShowIconOnLeft)
                btnIconPosition.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
            else
                btnIconPosition.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
            Button btnShowDefaultGroup = (Button) dialogView.findViewById(R.id.btnAdaptorFavoriteStopFolderShowDefaultGroup);
            btnShowDefaultGroup.setText(Translation.translation(mLanguage, "顯示「預設」\n群組", "Pre-defined\nGroup"));
            btnShowDefaultGroup.setOnClickListener(clickShowDefaultGroup);
            if (FavoriteStop.bShowDefaultGroup)
                btnShowDefaultGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24checked, 0, 0, 0);
            else
                btnShowDefaultGroup.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox24, 0, 0, 0);
            ArrayList<String> groups = Translation.getFavoriteStopGroups();
            // The predefined-group toggle appears only when Translation supplies at least one
            // predefined group.
            if (groups == null || groups.size() == 0)
                btnShowDefaultGroup.setVisibility(View.GONE);

            TextView tvUseAll = (TextView) dialogView.findViewById(R.id.tvAdaptorFavoriteStopFolderHeaderUseAll);
            tvUseAll.setText(Translation.translation(mLanguage, "全部", "All"));
            showAllGroupIcon(tvUseAll);
            // The "All" header row stays visible only when three conditions all hold: manage mode,
            // the "All" flag on, and a first city that is not "any".
            if (mDeleteGroup != 1 || !FavoriteStop.bShowAllFavoriteStops || (Config.cityId.size() > 0 && Config.cityId.get(0).equals("any")))
                tvUseAll.setVisibility(View.GONE);

            // Manage mode swaps the back and extra rows for the management buttons. Other modes
            // hide the back row and the delete header; import mode then shows the delete header
            // again and hides the extra row.
            if (mDeleteGroup == 1) {
                LinearLayout llBack = (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
                llBack.setVisibility(View.GONE);
                LinearLayout llExtra = (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListExtra);
                llExtra.setVisibility(View.GONE);
                llExtras.setVisibility(View.VISIBLE);
            } else {
                LinearLayout llBack = (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListBack);
                llBack.setVisibility(View.GONE);
                LinearLayout llDeleteHeader = (LinearLayout) dialogView.findViewById(R.id.llAdaptorFavoriteStopFolderHeaderDelete);  //功能
                llDeleteHeader.setVisibility(View.GONE);
                if (mDeleteGroup == 2) {  //匯入時顯示刪除欄，隱藏額外選項
                    llDeleteHeader.setVisibility(View.VISIBLE);
                    LinearLayout llExtra = (LinearLayout) dialogView.findViewById(R.id.llFavoriteStopFolderListExtra);
                    llExtra.setVisibility(View.GONE);
                }
            }

            LayoutInflater inflater1 = mActivity.getLayoutInflater();
            View titleView = inflater1.inflate(R.layout.custom_title_busschedule, null);
            LinearLayout layoutCustomDialogTitle = (LinearLayout) titleView.findViewById(R.id.layoutCustomDialogTitle);
            layoutCustomDialogTitle.setBackgroundColor(Color.parseColor("#398AFC"));
            TextView tv = (TextView) titleView.findViewById(R.id.tvCustomTitle);
            // The title is chosen by mode first; only in add mode does it depend on whether the
            // item is a route or a stop.
            if (mDeleteGroup == 2)
                tv.setText(Translation.translation(mLanguage, "匯入常用路線/站牌", "Import Favorite Stops"));
            else if (mDeleteGroup == 3)
                tv.setText(Translation.translation(mLanguage, "匯出常用路線/站牌", "Export Favorite Stops"));
            else if (mDeleteGroup == 1)
                tv.setText(Translation.translation(mLanguage, "管理常用路線/站牌群組", "Favorite Route/Stop Group"));
            else if (isRoute)
                tv.setText(Translation.translation(mLanguage, "請選擇常用路線群組", "Select Favorite Route Group"));
            else
                tv.setText(Translation.translation(mLanguage, "請選擇常用站牌群組", "Select Favorite Stop Group"));

            try {
                TextView tvHeaderPath = (TextView) dialogView.findViewById(R.id.tvAdaptorFavoriteStopHeaderPath);
                // The export directory is shown only for import or export on API levels below 29,
                // and it is looked up for the first configured city.
                if ((mDeleteGroup == 2 || mDeleteGroup == 3) && Build.VERSION.SDK_INT < 29) {
                    String path = FavoriteStop.getExportDirectory(Config.cityId.get(0));
                    tvHeaderPath.setText(Translation.translation(mLanguage, "儲存路徑: 內部儲存空間", "Path: Internal Storage") + path);
                } else
                    tvHeaderPath.setVisibility(View.GONE);
            } catch (Exception e) {
            }

            builder.setCustomTitle(titleView);

            // The dismiss listener is attached after show(); it runs whenever the dialog closes,
            // whether by a button or after an add, import or export.
            dialog = builder.show();
            if (onDismissListener != null)
                dialog.setOnDismissListener(onDismissListener);
        } catch (Exception e) {
        }
    }

    /**
     * Classifies a route by counting its stops per direction: 2 means both directions exist, 0
     * means go only and 1 means back only. For example, 12 go stops and 0 back stops give 0, and 5
     * and 7 give 2. Non-route ids, routes with no stops and any exception also give 0.
     */
    public int getRouteDirections(String stopIdRouteId)
    {
        try {
            if (stopIdRouteId.startsWith("ROUTENAME")) {
                String tmp[] = stopIdRouteId.split(":");
                Iterator siIterator = ReadStopInfo.getStopInfoByRouteId(tmp[1]).iterator();
                int go = 0;
                int back = 0;
                while (siIterator.hasNext()) {
                    StopInfo si = (StopInfo) siIterator.next();
                    // A goBack value other than "0" or "1" is counted in neither direction.
                    if (si.goBack.equals("0"))
                        go++;
                    if (si.goBack.equals("1"))
                        back++;
                }
                if (go > 0 && back > 0)
                    return 2;
                else if (go > 0)
                    return 0;
                else if (back > 0)
                    return 1;
            }
        }
        catch (Exception e)  {  }
        return 0;
    }

    /**
     * Saves the current stop or route into the given group, closes the dialog and confirms with
     * the group's display name.
     */
    public void addToFavoriteStop(String folderName, String folderShowName) {
        try {
            boolean isRoute = this.mStopIdRouteId.startsWith("ROUTENAME");
            // 新增到常用站牌
            if (isRoute) {
                // The go option appends ":0". Any other state, including no checked option (id
                // -1), appends ":1".
                int rb = mRouteDirectionRg.getCheckedRadioButtonId();
                if (rb == R.id.rbFavoriteStopFolderRouteDirection0)
                    FavoriteStop.add(folderName, this.mStopIdRouteId, this.mStopLocationId + ":0");
                else
                    FavoriteStop.add(folderName, this.mStopIdRouteId, this.mStopLocationId + ":1");
            } else
                FavoriteStop.add(folderName, this.mStopIdRouteId, this.mStopLocationId);
            // Dismissal comes after the add, so if FavoriteStop.add throws, the dialog stays open
            // and no toast is shown.
            dialog.dismiss();

            if (isRoute)
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "已將常用路線加入 " + folderShowName + " 群組", "Add Favorite route to group " + folderShowName), Toast.LENGTH_SHORT).show();
            else
                ToastCompat.makeText(mContext, Translation.translation(mLanguage, "已將常用站牌加入 " + folderShowName + " 群組", "Add Favorite stop to group " + folderShowName), Toast.LENGTH_SHORT).show();
        } catch (Exception ex){}
    }

    /**
     * Imports from or exports to the named file depending on the mode. Any other mode only closes
     * the dialog. The toast is shown whenever the FavoriteStop call returns without throwing.
     */
    public void importExportFavoriteStop(String folderName) {
        if (mDeleteGroup == 2) {
            FavoriteStop.importFavoriteStop(folderName);
            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "已匯入檔案 " + folderName, "Import file " + folderName), Toast.LENGTH_SHORT).show();
        } else if (mDeleteGroup == 3) {
            FavoriteStop.exportFavoriteStop(folderName);
            ToastCompat.makeText(mContext, Translation.translation(mLanguage, "已匯出常用站牌到檔案 " + folderName, "Export favorite stops to " + folderName), Toast.LENGTH_SHORT).show();
        }
        dialog.dismiss();
    }

    /**
     * Shared by every management button that needs a selected row when none is selected.
     */
    public void showSelectGroupHint() {
        ToastCompat.makeText(mContext, Translation.translation(mLanguage, "請先選擇一個群組", "Please select a group item"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Places the favorite icon either left of the text with left alignment, or above it with the
     * text centered, following FavoriteStop.bShowIconOnLeft. Any failure is ignored.
     */
    public void showAllGroupIcon(TextView tv) {
        try {
            tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            if (FavoriteStop.bShowIconOnLeft)
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favorite48, 0, 0, 0);
            else {
                // The left alignment set above is overridden here, because an icon on top needs
                // centering.
                tv.setGravity(Gravity.CENTER);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.favorite48, 0, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tests the group's Chinese name against Translation's predefined groups, whatever the UI
     * language. When it matches, it shows the toast for the given code and returns true. A code
     * other than 0 or 1 returns true without a toast. Any exception returns false, so the group is
     * then treated as user-made.
     */
    public boolean checkIsDefaultGroup(int selectedIndex, int errorCode) // 0: 重新命名、1: 刪除
    {
        try {
            FavoriteStopFolderInfo folderInfo = (FavoriteStopFolderInfo) adapter.getItem(selectedIndex);
            if (Translation.isDefaultGroup(folderInfo.getChinese()))
            {
                if (errorCode == 0)
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "無法重新命名預設群組", "Default group can't be renamed."), Toast.LENGTH_SHORT).show();
                else if (errorCode == 1)
                    ToastCompat.makeText(mContext, Translation.translation(mLanguage, "無法刪除預設群組", "Default group can't be deleted."), Toast.LENGTH_SHORT).show();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
