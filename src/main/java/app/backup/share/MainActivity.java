/*
 * Lists user-installed apps (packages without the system flag) in a sorted RecyclerView and copies
 * their APK files into a folder on external storage. Apps can be copied one at a time, as a set of
 * checked rows, or all at once, and a single copy can be handed to a share chooser. onCreate
 * checks storage permissions and starts GetInstalledAPKList, whose background scan fills a private
 * list; its onPostExecute appends that list to allAppList, and setAdapter then sorts it and builds
 * AppListAdapter. Row menus, the select-all checkbox and the download icon lead through
 * confirmation dialogs to one of three copy tasks, which share the single progressDialog field and
 * report through toasts. Returning from the uninstall screen clears the list and rescans.
 */
package app.backup.share;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.share.permission.SupportActivity_Permissions;
import app.backup.share.permission.SystemPermissions;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends SupportActivity_Permissions implements View.OnClickListener {

    /**
     * Shared by every AsyncTask here: each onPreExecute creates it if it is null and shows it, and
     * each onPostExecute dismisses it and sets it back to null, so the next task builds a fresh
     * dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Backing list for the adapter, which keeps this same reference, so clearing it and calling
     * notifyDataSetChanged empties the visible list before a rescan refills it.
     */
    private ArrayList<APKBean> allAppList;
    /**
     * Holds copies of the checked rows; each AppListAdapter constructor replaces it with an empty
     * list, and each entry's id is the adapter position it was checked at, which is how unchecking
     * finds it again.
     */
    private ArrayList<APKBean> selectedAppList;

    /**
     * Per-position checked state that onBindViewHolder reads to restore each row's checkbox when a
     * row view is reused for another position.
     */
    private ArrayList<Boolean> itemCheckedList = new ArrayList<>();

    private RecyclerView appRecyclerView;
    private LinearLayoutManager appLayoutManager;
    private AppListAdapter appListAdapter;

    /**
     * Request code sent with every storage permission check here; onResultOfRequestPermission
     * receives it but its body is empty.
     */
    private int STORAGE_PERMISSION_CODE = 10000;

    //Permission include all required permission...add new permission if need
    private int[] permissionList = new int[]{SystemPermissions.READ_EXTERNAL_STORAGE, SystemPermissions.WRITE_EXTERNAL_STORAGE};

    private ImageView imgDownloadAllApk;
    private ImageView imgRefreshList;

    private Intent intent;
    /**
     * Destination folder for every copied APK; each copy is written as FILE_PATH + "/" + appName +
     * ".apk", and shareApplication rebuilds that same path from the name, so the two must keep the
     * same naming.
     */
    private String FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/" + "AppBackupFolder";

    /**
     * Tells CreateSingleAPKBackupAsync whether to open a share chooser after copying; the row
     * menu's share item sets it, and that task's onPostExecute resets it to false on success and
     * on failure.
     */
    private boolean isShareAPK = false;

    /**
     * Its checked state switches the list into multi-select mode: rows show their own checkbox
     * instead of the menu icon, and the download icon backs up only selectedAppList rather than
     * allAppList.
     */
    private CheckBox checkboxSelectAll;

    //-----------------------ADS---------------------------------
    AdView adViewBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imgRefreshList = (ImageView) findViewById(R.id.imgRefreshList);
        imgDownloadAllApk = (ImageView) findViewById(R.id.imgDownloadAllApk);

        checkboxSelectAll = (CheckBox) findViewById(R.id.checkboxSelectAll);

        appRecyclerView = (RecyclerView) findViewById(R.id.appRecyclerView);
        appRecyclerView.setHasFixedSize(true);
        appLayoutManager = new LinearLayoutManager(this);
        appRecyclerView.setLayoutManager(appLayoutManager);

        allAppList = new ArrayList<>();

        // Only the log line depends on the returned boolean; the app scan below starts either way,
        // and every backup path repeats the same check on Marshmallow and later before copying.
        if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
            System.out.println("=======Grant==========");
        } else {
            System.out.println("=======deny==========");
        }

        // Binds the ad view from the layout, then sends it a plain ad request.
        adViewBottom = newAdViewAdBottom();
        loadAdViewBottom();

        // First scan; it runs off the UI thread and calls setAdapter when done.
        new GetInstalledAPKList().execute();

        imgRefreshList.setOnClickListener(this);
        imgDownloadAllApk.setOnClickListener(this);
        checkboxSelectAll.setOnClickListener(this);
    }

    //-----------------------------ADS-------------------------
    private AdView newAdViewAdBottom() {
        return (AdView) findViewById(R.id.adView_bottom);
    }

    private void loadAdViewBottom() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adViewBottom.loadAd(adRequest);
    }

    //---------------------METHOD : OVERRIDE : (SupportActivity_Permissions) onResultOfRequestPermission----------------
    @Override
    public void onResultOfRequestPermission(int requestCode, boolean isSingleRequest, boolean isGrantOverall, SparseBooleanArray permissionsDetails) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgRefreshList:
                // Clears the shared list and notifies the adapter before rescanning, so the old
                // rows vanish while the progress dialog shows; the scan appends with addAll, so
                // without the clear every app would appear twice.
                if (allAppList != null && allAppList.size() > 0) {
                    allAppList.clear();
                }
                if (appListAdapter != null) {
                    appListAdapter.notifyDataSetChanged();
                }
                new GetInstalledAPKList().execute();

                break;

            case R.id.imgDownloadAllApk:

                // In multi-select mode only checked apps are offered and an empty selection gets a
                // toast; otherwise the whole list is offered, and an empty list does nothing.
                if (checkboxSelectAll.isChecked()) {
                    if (selectedAppList != null && selectedAppList.size() > 0) {
                        showCreateAllAPKBackupDialog(getResources().getString(R.string.txt_alert), getResources().getString(R.string.alert_create_backup_selected_app));
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.alert_plz_select_app), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (allAppList != null && allAppList.size() > 0) {
                        showCreateAllAPKBackupDialog(getResources().getString(R.string.txt_alert), getResources().getString(R.string.alert_create_backup_all_app));
                    }
                }

                break;

            case R.id.checkboxSelectAll:

                // Runs whenever the checkbox is toggled either way. Inserting n false values at
                // indexes 0 to n-1 makes every visible position read unchecked; the selection is
                // emptied, and a full rebind lets onBindViewHolder swap each row between checkbox
                // and menu icon.
                for (int i = 0; i < allAppList.size(); i++) {
                    itemCheckedList.add(i, false);
                }

                if (selectedAppList != null && selectedAppList.size() > 0) {
                    selectedAppList.clear();
                }

                if (appListAdapter != null) {
                    appListAdapter.notifyDataSetChanged();
                }

                break;
        }
    }

    /**
     * Scans installed packages off the UI thread into its own list and touches allAppList only in
     * onPostExecute, on the UI thread, so the adapter's list is never changed during the
     * background scan.
     */
    private class GetInstalledAPKList extends AsyncTask<Void, Void, Void> {

        private ArrayList<APKBean> installedAppList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses a dialog that is still set, otherwise builds one; it cannot be dismissed by
            // touching outside it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }

            progressDialog.setMessage(getResources().getString(R.string.txt_loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Flags 0 asks for no extra package details; each entry's applicationInfo is
                // enough for the label, icon, flags and source path used below.
                List<PackageInfo> packageInfoList = getPackageManager().getInstalledPackages(0);

                if (packageInfoList.size() > 0) {
                    for (int i = 0; i < packageInfoList.size(); i++) {

                        PackageInfo packageInfo = packageInfoList.get(i);
                        // Keeps only packages whose FLAG_SYSTEM bit is clear.
                        if (!isSystemPackage(packageInfo)) {

                            File apkSizeFile = new File(packageInfo.applicationInfo.sourceDir);

                            // Size comes from the APK file at sourceDir; for example 5,242,880
                            // bytes gives 5120 KB and 5 MB.
                            float fileSizeInBytes = apkSizeFile.length();
                            float fileSizeInKB = fileSizeInBytes / 1024;
                            float fileSizeInMB = fileSizeInKB / 1024;

                            APKBean apkBean = new APKBean();

                            apkBean.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                            apkBean.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                            apkBean.packageName = packageInfo.packageName;
                            apkBean.appPath = packageInfo.applicationInfo.sourceDir;
                            apkBean.apkSizeInKB = fileSizeInKB;
                            apkBean.apkSizeInMB = fileSizeInMB;

                            // The bean goes into the task's own list, but only while allAppList is
                            // non-null.
                            if (allAppList != null) {
                                installedAppList.add(apkBean);
                            }
                        }
                    }

                }

            } catch (Exception e) {
                // Any exception ends the scan early; apps collected before it are still appended
                // in onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Appends rather than replaces, which is why every caller that rescans clears
            // allAppList first.
            allAppList.addAll(installedAppList);
            setAdapter();
        }
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // Masks the FLAG_SYSTEM bit out of the application flags; any nonzero result means the
        // package carries the system flag.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private void setAdapter() {

        if (allAppList != null) {
            System.out.println("=======allAppList.size()==========" + allAppList.size());
        }

        // With an empty list no adapter is built, so the RecyclerView keeps whatever adapter it
        // already had.
        if (allAppList != null && allAppList.size() > 0) {

            // Sorts by label ignoring case, so "camera" comes before "Drive".
            Collections.sort(allAppList, new Comparator<APKBean>() {
                @Override
                public int compare(APKBean obj1, APKBean obj2) {
                    return obj1.appName.compareToIgnoreCase(obj2.appName);
                }
            });

            // A new adapter on every non-empty scan, which also gives selectedAppList a fresh
            // empty list.
            appListAdapter = new AppListAdapter(allAppList);
            appRecyclerView.setAdapter(appListAdapter);
        }
    }

    //----------TAKE ARRAY LIST AS PARAMETER AND COPY ALL INSTALLED APK-------------

    private boolean copyInstalledAPK(ArrayList<APKBean> apkList) {
        // Starts true and turns false on any failed copy; the loop keeps going, so later apps are
        // still copied, but one failure makes the whole result report failure.
        boolean isAllCopied = true;
        System.out.println("---copyAllInstalledAPK : apkList.size()--: " + apkList.size());
        if (apkList != null && apkList.size() > 0) {
            for (int i = 0; i < apkList.size(); i++) {
                File f1 = new File(apkList.get(i).appPath);
                System.out.println("file------: " + apkList.get(i).appPath);
                try {
                    // The app label becomes the file name, so two apps with the same label write
                    // to the same file and the later copy replaces the earlier.
                    String file_name = apkList.get(i).appName;

                    System.out.println("file_name--: " + file_name);

                    File f2 = new File(FILE_PATH);
                    // mkdirs returns false when the folder already exists; the result is not
                    // checked.
                    f2.mkdirs();

                    File f21 = new File(f2.getPath() + "/" + file_name + ".apk");
                    try {
                        // A failure here is only logged; FileOutputStream below creates the file
                        // anyway, or truncates one left from an earlier backup.
                        f21.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    InputStream in = new FileInputStream(f1);

                    OutputStream out = new FileOutputStream(f21);

                    // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                    System.out.println("File copied.");
                } catch (FileNotFoundException ex) {
                    // Thrown when the source APK or the destination file cannot be opened; the app
                    // is counted as failed and the loop moves on.
                    System.out.println(ex.getMessage() + " in the specified directory.");
                    isAllCopied = false;
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    isAllCopied = false;
                }
            }
        }
        return isAllCopied;
    }

    //-------------------COPY SINGLE APK-----------------------------
    private boolean copySingleAPK(String file_name, String file_path) {
        // Same copy steps as copyInstalledAPK for one file; it returns true only after the whole
        // file is written, and false if opening or copying throws.
        File f1 = new File(file_path);
        System.out.println("file_path------: " + file_path);
        try {
            System.out.println("file_name--: " + file_name);

            File f2 = new File(FILE_PATH);
            f2.mkdirs();

            File f21 = new File(f2.getPath() + "/" + file_name + ".apk");
            try {
                f21.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            InputStream in = new FileInputStream(f1);

            OutputStream out = new FileOutputStream(f21);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            System.out.println("File copied.");
            return true;
        } catch (FileNotFoundException ex) {
            System.out.println(ex.getMessage() + " in the specified directory.");
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Binds allAppList rows, switching each row between menu mode and checkbox mode by
     * checkboxSelectAll, and keeps checkbox state in the activity's itemCheckedList and
     * selectedAppList.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {

        /**
         * Looks up a row's child views once, when the row is inflated, so binds can reuse them.
         */
        public class Holder extends RecyclerView.ViewHolder {
            RelativeLayout relRowMain;
            RelativeLayout relSelectSingleCheckbox;
            ImageView imgAppIcon;
            TextView txtAppName;
            TextView txtAppSize;
            ImageView imgMenuIcon;
            CheckBox checkboxSelectSingle;

            public Holder(View itemView) {
                super(itemView);

                relRowMain = (RelativeLayout) itemView.findViewById(R.id.relRowMain);

                relSelectSingleCheckbox = (RelativeLayout) itemView.findViewById(R.id.relSelectSingleCheckbox);
                checkboxSelectSingle = (CheckBox) itemView.findViewById(R.id.checkboxSelectSingle);

                imgAppIcon = (ImageView) itemView.findViewById(R.id.imgAppIcon);
                txtAppName = (TextView) itemView.findViewById(R.id.txtAppName);
                txtAppSize = (TextView) itemView.findViewById(R.id.txtAppSize);
                imgMenuIcon = (ImageView) itemView.findViewById(R.id.imgMenuIcon);
            }
        }

        private ArrayList<APKBean> appList;
        /**
         * Last position bound; compared with the next one to pick the row animation's direction.
         */
        int lastPosition = -1;

        public AppListAdapter(ArrayList<APKBean> list) {
            this.appList = list;

            // Each new adapter starts with an empty selection.
            selectedAppList = new ArrayList<>();

            for (int i = 0; i < appList.size(); i++) {
                itemCheckedList.add(i, false);
            }

        }

        @Override
        public long getItemId(int position) {
            // Uses the position itself as the item id.
            return position;
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        @Override
        public void onBindViewHolder(final Holder holder, final int position) {
            // Selection mode hides the menu icon and shows the row checkbox; normal mode does the
            // reverse.
            if (checkboxSelectAll.isChecked()) {
                holder.imgMenuIcon.setVisibility(View.GONE);
                holder.relSelectSingleCheckbox.setVisibility(View.VISIBLE);
            } else {
                holder.relSelectSingleCheckbox.setVisibility(View.GONE);
                holder.imgMenuIcon.setVisibility(View.VISIBLE);
            }

            if (!appList.get(position).appIcon.equals("")) {
                holder.imgAppIcon.setImageDrawable(appList.get(position).appIcon);
            }

            holder.txtAppName.setText(appList.get(position).appName);
            // Formats the size with up to two decimals and no forced leading zero: 5.126 becomes
            // "5.13 MB", and 0.5 becomes ".5 MB".
            holder.txtAppSize.setText(new DecimalFormat("##.##").format(appList.get(position).apkSizeInMB) + " MB");

            // A new listener on each bind captures this bind's final position, so menu actions act
            // on the app now shown in the row.
            holder.imgMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(MainActivity.this, holder.imgMenuIcon);
                    popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {

                                case R.id.txt_create_backup:

                                    // Asks for confirmation first; the copy starts from that
                                    // dialog's OK button.
                                    showCreateSingleBackupDialog(getResources().getString(R.string.txt_alert), getResources().getString(R.string.alert_create_backup_single_app, appList.get(position).appName), appList.get(position).appName, appList.get(position).appPath);

                                    break;

                                case R.id.txt_share:
                                    // Set before the task starts, so its onPreExecute shows the
                                    // share message and its onPostExecute opens the chooser
                                    // instead of a toast.
                                    isShareAPK = true;

                                    // On Marshmallow and later the copy starts only when the
                                    // permission check returns true; older versions copy directly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {

                                            new CreateSingleAPKBackupAsync().execute(appList.get(position).appName, appList.get(position).appPath);
                                        }
                                    } else {
                                        new CreateSingleAPKBackupAsync().execute(appList.get(position).appName, appList.get(position).appPath);
                                    }

                                    break;

                                case R.id.txt_unistall:

                                    // ACTION_DELETE with a package: URI opens the system uninstall
                                    // screen; it is started for result with 555 so
                                    // onActivityResult rescans afterwards.
                                    intent = new Intent(Intent.ACTION_DELETE);
                                    intent.setData(Uri.parse("package:" + appList.get(position).packageName));
                                    startActivityForResult(intent, 555);

                                    break;

                                case R.id.txt_settings:

                                    intent = new Intent();
                                    // Opens the system app-details screen for this package; no
                                    // result is awaited.
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", appList.get(position).packageName, null);
                                    intent.setData(uri);
                                    startActivity(intent);

                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // In normal mode, tapping anywhere on the row opens the same popup by clicking the
            // menu icon; in selection mode the listener is removed, so only the checkbox reacts.
            if (!checkboxSelectAll.isChecked()) {
                holder.relRowMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.imgMenuIcon.performClick();
                    }
                });
            } else {
                holder.relRowMain.setOnClickListener(null);
            }

            // A click listener rather than a checked-change listener, so the setChecked call
            // below, made while binding, does not add to or remove from the selection.
            holder.checkboxSelectSingle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (((CheckBox) v).isChecked()) {

                        // Copies the row into a new bean tagged with its position; the size fields
                        // are not copied.
                        APKBean selectedApkBean = new APKBean();

                        selectedApkBean.id = position;
                        selectedApkBean.appName = appList.get(position).appName;
                        selectedApkBean.appIcon = appList.get(position).appIcon;
                        selectedApkBean.packageName = appList.get(position).packageName;
                        selectedApkBean.appPath = appList.get(position).appPath;

                        if (selectedAppList != null) {
                            selectedAppList.add(selectedApkBean);
                        }

                        itemCheckedList.set(position, true);

                    } else {

                        if (selectedAppList != null && selectedAppList.size() > 0) {

                            // Removes entries whose id equals this row's position.
                            for (int i = 0; i < selectedAppList.size(); i++) {
                                if (selectedAppList.get(i).id == position) {
                                    selectedAppList.remove(i);
                                }
                            }
                        }
                        itemCheckedList.set(position, false);
                    }
                }
            });

            // Restores the stored state after the listener is set; the click listener does not
            // fire on setChecked.
            holder.checkboxSelectSingle.setChecked(itemCheckedList.get(position));

            //----------------ANIMATION------------------------
            Animation animation = AnimationUtils.loadAnimation(MainActivity.this, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            // Recording the position after each bind means binding 7 after 6 slides the row up
            // from the bottom, while binding 5 after 6 slides it down from the top.
            lastPosition = position;
        }

        @Override
        public void onViewDetachedFromWindow(final Holder holder) {
            super.onViewDetachedFromWindow(holder);
            // Stops any running animation on a detached row so a reused view does not start its
            // next bind mid-animation.
            holder.itemView.clearAnimation();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_list, null);
            return new Holder(v);
        }

    }

    /**
     * Copies every app in allAppList; isCopied stays false if copyInstalledAPK throws before
     * returning.
     */
    public class CreateAllAPKBackupAsync extends AsyncTask<Void, Integer, Void> {

        boolean isCopied = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }

            progressDialog.setMessage(getResources().getString(R.string.txt_creating_backup));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                isCopied = copyInstalledAPK(allAppList);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // One toast reports the combined result; a single failed app shows the failure
            // message.
            Toast.makeText(MainActivity.this, getResources().getString(isCopied ? R.string.txt_backup_created_successfully : R.string.txt_backup_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies only the checked apps, then clears the selection while leaving selection mode on.
     */
    public class CreateSelectedAPKBackupAsync extends AsyncTask<Void, Integer, Void> {

        boolean isCopied = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }

            progressDialog.setMessage(getResources().getString(R.string.txt_creating_backup));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                isCopied = copyInstalledAPK(selectedAppList);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Same reset as toggling the select-all checkbox: every visible position reads
            // unchecked, the selection empties, and all rows rebind.
            for (int i = 0; i < allAppList.size(); i++) {
                itemCheckedList.add(i, false);
            }

            if (selectedAppList != null && selectedAppList.size() > 0) {
                selectedAppList.clear();
            }

            if (appListAdapter != null) {
                appListAdapter.notifyDataSetChanged();
            }

            Toast.makeText(MainActivity.this, getResources().getString(isCopied ? R.string.txt_backup_created_successfully : R.string.txt_backup_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects two string parameters: params[0] is the app label used as the file name and
     * params[1] is the source APK path.
     */
    public class CreateSingleAPKBackupAsync extends AsyncTask<String, Integer, Void> {

        String fileName = "";
        boolean isCopied = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            if (isShareAPK) {
                progressDialog.setMessage(getResources().getString(R.string.txt_share_app_via));
            } else {
                progressDialog.setMessage(getResources().getString(R.string.txt_creating_backup));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Kept in a field so onPostExecute can rebuild the copied file's path for sharing.
                fileName = params[0];
                isCopied = copySingleAPK(params[0], params[1]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Three outcomes: a failed copy clears the share flag and shows a failure toast, a
            // successful share request opens the chooser, and a plain backup shows a success
            // toast.
            if (!isCopied) {
                isShareAPK = false;
                Toast.makeText(MainActivity.this, getResources().getString(R.string.txt_backup_failed), Toast.LENGTH_SHORT).show();
            } else if (isShareAPK) {
                isShareAPK = false;
                shareApplication(fileName);
            } else {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.txt_backup_created_successfully), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The OK button starts CreateSingleAPKBackupAsync with the captured name and path; Cancel only
     * closes the dialog.
     */
    private void showCreateSingleBackupDialog(String title, String msg, final String file_name, final String app_path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
                        new CreateSingleAPKBackupAsync().execute(file_name, app_path);
                    }
                } else {
                    new CreateSingleAPKBackupAsync().execute(file_name, app_path);
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * OK re-tests the mode and list sizes at the moment it is pressed, then starts the selected or
     * the all-apps task; the two outer branches differ only in the permission check on Marshmallow
     * and later.
     */
    private void showCreateAllAPKBackupDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
                        if (checkboxSelectAll.isChecked()) {
                            if (selectedAppList != null && selectedAppList.size() > 0) {
                                new CreateSelectedAPKBackupAsync().execute();
                            }
                        } else {
                            if (allAppList != null && allAppList.size() > 0) {
                                new CreateAllAPKBackupAsync().execute();
                            }
                        }
                    }
                } else {
                    if (checkboxSelectAll.isChecked()) {
                        if (selectedAppList != null && selectedAppList.size() > 0) {
                            new CreateSelectedAPKBackupAsync().execute();
                        }
                    } else {
                        if (allAppList != null && allAppList.size() > 0) {
                            new CreateAllAPKBackupAsync().execute();
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void shareApplication(String file_name) {
        String filePath = FILE_PATH + "/" + file_name + ".apk";

        intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, file_name + ".apk");
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        // Wraps the send intent in a chooser titled with the share string.
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.txt_share_app_via)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the uninstall request code; the result code is not checked, so a cancelled
        // uninstall also clears the list and rescans.
        if (requestCode == 555) {
            if (allAppList != null && allAppList.size() > 0) {
                allAppList.clear();
            }
            if (appListAdapter != null) {
                appListAdapter.notifyDataSetChanged();
            }
            new GetInstalledAPKList().execute();
        }
    }
}
