/*
 * Lists the device's non-system installed apps in a RecyclerView and copies their APK files into a
 * folder on external storage, one app or all of them, and can share a copied APK.
 * GetInstalledAPKList reads the package manager off the main thread, refills the shared allAppList
 * and calls setAdapter, which sorts it by label and binds it to AppListAdapter. Row popup menus
 * and the toolbar buttons lead to confirmation dialogs that, once the storage permission check
 * passes, start CreateSingleAPKBackupAsync or CreateAllAPKBackupAsync, which copy files with the
 * copy helpers and report by toast. The three background tasks share one progressDialog field, and
 * the isShareAPK flag tells the single-copy task whether to open a share chooser after copying.
 * Uninstall opens the system delete screen with request code 100, and its result triggers a
 * reload.
 */
package app.backup.share.permission;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.backup.share.APKBean;
import app.backup.share.R;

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

/**
 * Extends SupportActivity_Permissions, so it must implement onResultOfRequestPermission and gets
 * getSystemObject for runtime storage checks; as the click listener it handles the refresh,
 * backup-all and select-all views.
 */
public class MainActivity extends SupportActivity_Permissions implements View.OnClickListener {

    private ImageView imgRefreshList, imgDownloadAllApk;
    private RelativeLayout relSelectAllCheckbox;
    private CheckBox checkboxSelectAll;
    private RecyclerView appRecyclerView;
    private LinearLayoutManager appLayoutManager;
    private AppListAdapter appListAdapter;
    /**
     * Handed to AppListAdapter by reference once setAdapter creates it; later code refills it with
     * clear and addAll instead of reassigning it, so the adapter keeps seeing the current list.
     */
    private ArrayList<APKBean> allAppList = new ArrayList<>();
    /**
     * One dialog shared by all three AsyncTasks: each onPreExecute creates it if null and shows
     * it, and each onPostExecute dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog;
    /**
     * uninstallpos holds the row last sent to the uninstall screen and is read back in
     * onActivityResult; STORAGE_PERMISSION_CODE is the request code for every storage check;
     * permissionList is declared in this same int statement, so it holds the SystemPermissions int
     * codes for read and write storage.
     */
    private int uninstallpos = 0, STORAGE_PERMISSION_CODE = 10000, permissionList[] = {SystemPermissions.READ_EXTERNAL_STORAGE, SystemPermissions.WRITE_EXTERNAL_STORAGE};
    /**
     * Each copy is written to FILE_PATH/<app label>.apk, the same path shareApplication rebuilds
     * from the label.
     */
    private String FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/AppBackupFolder";
    /**
     * Set true only by the Share menu item; CreateSingleAPKBackupAsync reads it for its dialog
     * text and to choose between sharing and a toast, and clears it once a copy finishes.
     */
    private boolean isShareAPK = false;
    AdView adViewBottom;

    /**
     * Wires the views, loads the bottom banner ad, checks storage permission and starts the first
     * background load of the app list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imgRefreshList = (ImageView) findViewById(R.id.imgRefreshList);
        imgDownloadAllApk = (ImageView) findViewById(R.id.imgDownloadAllApk);
        relSelectAllCheckbox = (RelativeLayout) findViewById(R.id.relSelectAllCheckbox);
        checkboxSelectAll = (CheckBox) findViewById(R.id.checkboxSelectAll);
        // onBindViewHolder reads this box's checked state to switch every row between its menu
        // icon and its own checkbox.
        checkboxSelectAll.setVisibility(View.GONE);
        appRecyclerView = (RecyclerView) findViewById(R.id.appRecyclerView);

        adViewBottom = newAdViewAdBottom();
        loadAdViewBottom();

        appRecyclerView.setHasFixedSize(true);
        appLayoutManager = new LinearLayoutManager(this);
        appRecyclerView.setLayoutManager(appLayoutManager);
        allAppList = new ArrayList<>();
        // The outcome is only logged; the app list is loaded below whether or not the check
        // passes.
        if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
            System.out.println("=======Grant==========");

        } else {
            System.out.println("=======deny==========");
        }
        // Its onPostExecute fills allAppList and creates or refreshes the adapter.
        new GetInstalledAPKList().execute();
        imgRefreshList.setOnClickListener(this);
        imgDownloadAllApk.setOnClickListener(this);
        checkboxSelectAll.setOnClickListener(this);
    }

    private AdView newAdViewAdBottom() {
        return (AdView) findViewById(R.id.adView_bottom);
    }

    private void loadAdViewBottom() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adViewBottom.loadAd(adRequest);
    }

    @Override
    public void onResultOfRequestPermission(int requestCode, boolean isSingleRequest, boolean isAccept, SparseBooleanArray permissionsDetails) {

    }

    /**
     * Refresh empties the list and notifies the adapter before reloading, so old rows vanish while
     * the task runs; backup-all asks only when the list has entries; select-all just re-binds the
     * rows so they pick up the box's state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgRefreshList:
                if (allAppList != null && allAppList.size() > 0) {
                    allAppList.clear();
                }
                if (appListAdapter != null) {
                    appListAdapter.notifyDataSetChanged();
                }
                new GetInstalledAPKList().execute();
                break;
            case R.id.imgDownloadAllApk:
                //Create Backup
                if (allAppList != null && allAppList.size() > 0) {
                    showCreateAllAPKBackupDialog("Alert", "Do you want to create backup of all application ?");
                }

                break;
            case R.id.checkboxSelectAll:
                System.out.println("=======checkboxSelectAll==========");
                if (appListAdapter != null) {
                    appListAdapter.notifyDataSetChanged();
                }
                break;
        }

    }

    /**
     * FLAG_SYSTEM is one bit of flags, so any nonzero masked result marks an app installed in the
     * system image; such apps are left out of the list.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Shows the list it is given as row_app_list rows; it keeps the reference, so changes made to
     * that list appear after notifyDataSetChanged.
     */
    private class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {

        private ArrayList<APKBean> appList;

        public class Holder extends RecyclerView.ViewHolder {
            RelativeLayout relSelectSingleCheckbox;
            CheckBox checkboxSelectSingle;
            ImageView imgAppIcon, imgMenuIcon;
            TextView txtAppName, txtAppSize;

            public Holder(View itemView) {
                super(itemView);
                relSelectSingleCheckbox = (RelativeLayout) itemView.findViewById(R.id.relSelectSingleCheckbox);
                checkboxSelectSingle = (CheckBox) itemView.findViewById(R.id.checkboxSelectSingle);
                imgAppIcon = (ImageView) itemView.findViewById(R.id.imgAppIcon);
                txtAppName = (TextView) itemView.findViewById(R.id.txtAppName);
                txtAppSize = (TextView) itemView.findViewById(R.id.txtAppSize);
                imgMenuIcon = (ImageView) itemView.findViewById(R.id.imgMenuIcon);
            }
        }

        public AppListAdapter(ArrayList<APKBean> list) {
            appList = list;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when the list is sorted or reloaded.
            return position;
        }

        @Override
        public int getItemCount() {
            return appList.size();
        }

        @Override
        public void onBindViewHolder(final Holder holder, final int position) {
            // While the select-all box is checked each row shows its own checkbox in place of the
            // popup menu icon.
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
            // The pattern keeps at most two decimals and drops trailing zeros: 5.0 shows as "5
            // MB", 2.5 as "2.5 MB".
            holder.txtAppSize.setText(new DecimalFormat("##.##").format(appList.get(position).apkSizeInMB) + " MB");
            // The listener captures the position from this bind, so the menu acts on whatever item
            // sat at that index when the row was bound.
            holder.imgMenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(MainActivity.this, holder.imgMenuIcon);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.txt_create_backup:
                                    //Create Backup
                                    showCreateSingleBackupDialog("Alert", "Do you want to create backup of \"" + appList.get(position).appName + "\" ?", appList.get(position).appName, appList.get(position).appPath);
                                    break;
                                // Sharing first copies the APK into the backup folder; with
                                // isShareAPK set, the copy task then opens the share chooser
                                // instead of showing the success toast.
                                case R.id.txt_share:
                                    //Share APK
                                    isShareAPK = true;
                                    // Runtime permissions start at Android 6.0 (API 23), so only
                                    // there the storage check must pass before copying; older
                                    // versions copy directly.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        //Ask user for Permission
                                        if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
                                            new CreateSingleAPKBackupAsync().execute(appList.get(position).appName, appList.get(position).appPath);
                                        }
                                    } else {
                                        //OS Version is less than Marshmallow
                                        new CreateSingleAPKBackupAsync().execute(appList.get(position).appName, appList.get(position).appPath);
                                    }
                                    break;
                                case R.id.txt_unistall:
                                    // Remembered so onActivityResult can scroll back near this row
                                    // after the list reloads.
                                    uninstallpos = position;
                                    Intent intent = new Intent(Intent.ACTION_DELETE);
                                    intent.setData(Uri.parse("package:" + appList.get(position).packageName));
                                    // Request code 100 is what onActivityResult matches to reload
                                    // the list once the uninstall screen closes.
                                    startActivityForResult(intent, 100);
                                    break;
                            }
                            return true;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }
            });
        }

        @Override
        public void onViewDetachedFromWindow(Holder holder) {
            super.onViewDetachedFromWindow(holder);
            // Cancels any animation still attached to a row as it leaves the window.
            holder.itemView.clearAnimation();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so layout_ attributes on the row's root are not applied
            // from the RecyclerView.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_app_list, null);
            return new Holder(v);
        }
    }

    /**
     * Sorts allAppList by label ignoring case, e.g. "alpha" before "Beta", then creates and
     * attaches the adapter on the first call or notifies it on later ones; with an empty list it
     * neither sorts nor notifies.
     */
    private void setAdapter() {
        if (allAppList != null) {
            System.out.println("=======allAppList.size()==========" + allAppList.size());
        }
        if (allAppList != null && allAppList.size() > 0) {
            Collections.sort(allAppList, new Comparator<APKBean>() {
                @Override
                public int compare(APKBean obj1, APKBean obj2) {
                    return obj1.appName.compareToIgnoreCase(obj2.appName);
                }
            });
            if (appListAdapter == null) {
                appListAdapter = new AppListAdapter(allAppList);
                appRecyclerView.setAdapter(appListAdapter);
            } else {
                appListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Collects non-system apps into its own list in the background and moves them into allAppList
     * only in onPostExecute on the main thread, so the list the adapter reads is not changed from
     * the worker thread.
     */
    private class GetInstalledAPKList extends AsyncTask<Void, Void, Void> {
        private ArrayList<APKBean> installedAppList = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Loading...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Flags 0 asks for basic PackageInfo; its applicationInfo supplies the label, icon
                // and APK path used below.
                List<PackageInfo> packageInfoList = getPackageManager().getInstalledPackages(0);
                if (packageInfoList.size() > 0) {
                    for (int i = 0; i < packageInfoList.size(); i++) {
                        PackageInfo packageInfo = packageInfoList.get(i);
                        if (isSystemPackage(packageInfo)) {

                        } else {
                            // sourceDir is the installed APK file; File.length gives 0 when that
                            // file cannot be found.
                            File apkSizeFile = new File(packageInfo.applicationInfo.sourceDir);
                            float fileSizeInBytes = apkSizeFile.length();
                            // Divided in float: 5,242,880 bytes gives 5120 KB and then 5 MB.
                            float fileSizeInKB = fileSizeInBytes / 1024;
                            float fileSizeInMB = fileSizeInKB / 1024;
                            APKBean apkBean = new APKBean();
                            apkBean.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                            apkBean.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                            apkBean.packageName = packageInfo.packageName;
                            apkBean.appPath = packageInfo.applicationInfo.sourceDir;
                            apkBean.apkSizeInKB = fileSizeInKB;
                            apkBean.apkSizeInMB = fileSizeInMB;
                            if (allAppList != null) {
                                installedAppList.add(apkBean);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the scan; apps collected before it are still shown by
                // onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // dismiss the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Refills the existing list instead of replacing it, so an adapter created earlier
            // keeps pointing at the current data.
            allAppList.clear();
            allAppList.addAll(installedAppList);
            //Set Adapter
            setAdapter();
        }
    }

    /**
     * Copies each listed APK into FILE_PATH named by its app label and returns false if any single
     * copy threw; a failed app does not stop the loop, so the rest are still tried.
     */
    private boolean copyAllInstalledAPK() {
        boolean isAllCopied = true;
        System.out.println("---copyAllInstalledAPK : allAppList.size()--: " + allAppList.size());
        if (allAppList != null && allAppList.size() > 0) {
            for (int i = 0; i < allAppList.size(); i++) {
                File f1 = new File(allAppList.get(i).appPath);
                System.out.println("file------: " + allAppList.get(i).appPath);
                try {
                    String file_name = allAppList.get(i).appName;
                    System.out.println("file_name--: " + file_name);
                    File f2 = new File(FILE_PATH);
                    // mkdirs also returns false when the folder already exists; the result is
                    // ignored, and a folder that cannot be made shows up as FileNotFoundException
                    // from the output stream.
                    f2.mkdirs();
                    // An app labelled Notes goes to FILE_PATH/Notes.apk; FileOutputStream
                    // truncates an existing file, so a repeated backup replaces it.
                    File f21 = new File(f2.getPath() + "/" + file_name + ".apk");
                    try {
                        // A createNewFile failure is only logged; whether the copy works is
                        // decided when the output stream is opened next.
                        f21.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    InputStream in = new FileInputStream(f1);
                    OutputStream out = new FileOutputStream(f21);

                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of file, ending the loop; each pass writes only the
                    // len bytes just read, so a last partial buffer is not padded.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                    System.out.println("File copied.");
                } catch (FileNotFoundException ex) {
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

    /**
     * Runs copyAllInstalledAPK off the main thread behind the shared progress dialog and reports
     * the combined result as one toast.
     */
    public class CreateAllAPKBackupAsync extends AsyncTask<Void, Integer, Void> {
        boolean isCopied = false;

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            progressDialog.setMessage("Creating backup...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An unexpected exception leaves isCopied false, which is reported as failure.
                isCopied = copyAllInstalledAPK();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // dismiss the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Toast.makeText(MainActivity.this, isCopied ? "Backup created successfully!" : "Backup failed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes two parameters in order, the app label used as the file name and the APK path, copies
     * that one APK, then shares it or shows a toast depending on isShareAPK.
     */
    public class CreateSingleAPKBackupAsync extends AsyncTask<String, Integer, Void> {
        String fileName = "";
        boolean isCopied = false;

        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(MainActivity.this);
            }
            if (isShareAPK) {
                progressDialog.setMessage("Share app via...");
            } else {
                progressDialog.setMessage("Creating backup...");
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Kept so onPostExecute can hand the same name to shareApplication, which rebuilds
                // the copy's path from it.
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
            // dismiss the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The failure and share paths both clear isShareAPK, so a later plain backup gets the
            // backup dialog text and toast.
            if (!isCopied) {
                isShareAPK = false;
                Toast.makeText(MainActivity.this, "Backup failed!", Toast.LENGTH_SHORT).show();
            } else if (isShareAPK) {
                isShareAPK = false;
                shareApplication(fileName);
            } else {
                Toast.makeText(MainActivity.this, "Backup created successfully!", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Does the same copy as one pass of copyAllInstalledAPK; returns true only after the whole
     * file is written and both streams are closed, and false on FileNotFoundException or
     * IOException.
     */
    private boolean copySingleAPK(String file_name, String file_path) {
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
     * Opens the same system uninstall screen as the row menu, with request code 100, but leaves
     * uninstallpos unchanged.
     */
    public synchronized void uninstallPackage(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        startActivityForResult(intent, 100);
    }

    /**
     * Same steps as the refresh button: empties the list, notifies the adapter so no old rows
     * remain, and reloads in the background.
     */
    public synchronized void refreshAPKList() {
        if (allAppList != null && allAppList.size() > 0) {
            allAppList.clear();
        }
        if (appListAdapter != null) {
            appListAdapter.notifyDataSetChanged();
        }
        new GetInstalledAPKList().execute();
    }

    //Called when returned Activity is Finished
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Code 100 comes only from the uninstall intents; resultCode is not checked, so the list
        // reloads whether or not the app was removed.
        if (requestCode == 100) {
            new GetInstalledAPKList().execute();
            if (allAppList != null && allAppList.size() > 0) {
                // Scrolls to the remembered row while it is within the size, e.g. size 10 and
                // uninstallpos 4 goes to row 4; otherwise to the last row.
                if (allAppList.size() >= uninstallpos) {
                    appRecyclerView.smoothScrollToPosition(uninstallpos);
                } else {
                    appRecyclerView.smoothScrollToPosition(allAppList.size() - 1);
                }
            }

        }
    }

    /**
     * OK starts CreateSingleAPKBackupAsync with the label and path; CANCEL only closes the dialog.
     */
    private void showCreateSingleBackupDialog(String title, String msg, final String file_name, final String app_path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set Dialog Title
        builder.setTitle(title);
        // set Dialog Message
        builder.setMessage(msg);
        // positive "yes" button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // On Android 6.0 and later the copy starts only when getMultiplePermissions
                // returns true; on earlier versions it starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Ask user for Permission
                    if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
                        new CreateSingleAPKBackupAsync().execute(file_name, app_path);
                    }
                } else {
                    //OS Version is less than Marshmallow
                    new CreateSingleAPKBackupAsync().execute(file_name, app_path);
                }
            }
        });
        // set "no" Button
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // create a Alert Dialog from AlertDialog.Builder
        AlertDialog alertDialog = builder.create();
        // show the alert message
        alertDialog.show();
    }

    /**
     * Confirms backing up every listed app; OK checks again that the list is non-empty before
     * starting CreateAllAPKBackupAsync, with the same API-level permission split as the single
     * dialog.
     */
    private void showCreateAllAPKBackupDialog(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set Dialog Title
        builder.setTitle(title);
        // set Dialog Message
        builder.setMessage(msg);
        // positive "yes" button
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //Ask user for Permission
                    if (getSystemObject().getMultiplePermissions(permissionList, STORAGE_PERMISSION_CODE, true)) {
                        if (allAppList != null && allAppList.size() > 0) {
                            new CreateAllAPKBackupAsync().execute();
                        }
                    }
                } else {
                    //OS Version is less than Marshmallow
                    if (allAppList != null && allAppList.size() > 0) {
                        new CreateAllAPKBackupAsync().execute();
                    }
                }
            }
        });
        // set "no" Button
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // create a Alert Dialog from AlertDialog.Builder
        AlertDialog alertDialog = builder.create();
        // show the alert message
        alertDialog.show();
    }

    private void shareApplication(String file_name) {
        String filePath = FILE_PATH + "/" + file_name + ".apk";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, file_name + ".apk");
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        startActivity(Intent.createChooser(intent, "Share app via"));
    }

}
