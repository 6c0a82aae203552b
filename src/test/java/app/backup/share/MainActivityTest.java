/*
 * Robolectric tests that drive MainActivity through its UI and check the visible results. setUp
 * installs fake packages whose APK files have chosen sizes and contents, and launch starts the
 * activity with or without storage access. Each interaction is followed by draining the main
 * looper, so async results, dialogs and toasts are in place before the assertions. The tests then
 * check list rows, permission requests, backup files under external storage, toasts, and started
 * intents.
 */
package app.backup.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept in READ, WRITE order because requested arrays are compared against it; STORAGE[1] is
     * the write permission.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Gives each test a new folder for APK files, so backups compared in one test cannot come from
     * another.
     */
    @Rule
    public TemporaryFolder apkFolder = new TemporaryFolder();

    private Application application;
    private MainActivity activity;
    private File alphaApk;
    private File betaApk;

    @Before
    public void setUp() throws IOException {
        application = RuntimeEnvironment.getApplication();
        // runs each AsyncTask's doInBackground at once; onPostExecute still goes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 2 * 1024 * 1024 = 2097152 bytes is expected to appear as "2 MB"; the system package is
        // expected to be left out of the list.
        alphaApk = install("com.example.alpha", "alpha", 2 * 1024 * 1024, false);
        betaApk = install("com.example.beta", "Beta", 1024 * 1024, false);
        install("com.example.system", "System", 1024, true);
    }

    @After
    public void tearDown() {
        // Undoes the executor override so it does not carry into the next test.
        ShadowPausedAsyncTask.reset();
    }

    /**
     * The length is set first and the package name is then written at offset 0, so each APK has
     * its exact size but distinct bytes for assertCopied.
     */
    private File install(String packageName, String label, int apkBytes, boolean system) throws IOException {
        File apk = apkFolder.newFile(packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(apkBytes);
            file.write(packageName.getBytes());
        }
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);
        return apk;
    }

    /**
     * Permissions must be granted before setupActivity because the activity asks for them during
     * launch; setupActivity runs the lifecycle up to resume.
     */
    private void launch(boolean storageGranted) {
        if (storageGranted) {
            shadowOf(application).grantPermissions(STORAGE);
        }
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
    }

    private void idle() {
        // Runs everything posted to the main looper, including AsyncTask results, which the
        // executor override does not deliver directly.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.appRecyclerView);
    }

    /** "name size" of each row that the list shows. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads only the attached child views, so it reflects what is laid out, not every adapter
        // item.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txtAppName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txtAppSize)).getText());
        }
        return rows;
    }

    private void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Backups are named by the app's label, not its package, so "Beta" yields Beta.apk.
     */
    private File backupOf(String appName) {
        return new File(Environment.getExternalStorageDirectory(), "AppBackupFolder/" + appName + ".apk");
    }

    private void assertCopied(File apk, String appName) throws IOException {
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(backupOf(appName).toPath()));
    }

    /** Taps the row, which opens its menu, and chooses the menu's item with that title. */
    private void chooseFromRowMenu(int row, String title) {
        // The click opens a popup, and its items are matched by title so tests do not depend on
        // item order.
        click(list().getChildAt(row).findViewById(R.id.relRowMain));
        ListView menu = (ListView) shadowOf(application).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void launchListsUserAppsSortedByNameIgnoringCaseWithTheirSizes() {
        launch(true);

        List<String> rows = rows();
        System.out.println("Rows of the app list: " + rows);
        // Three rows are expected: alpha, the app under test, and Beta. Ignoring case, "alpha"
        // sorts before "App…"; a case-sensitive sort would put it last, because 'a' is 0x61 and
        // 'B' is 0x42.
        assertEquals(3, rows.size());
        assertEquals("alpha 2 MB", rows.get(0));
        // Only the prefix is checked because the app's own APK size is not set here.
        assertTrue(rows.get(1).startsWith("App Backup & Share "));
        assertEquals("Beta 1 MB", rows.get(2));
    }

    @Test
    public void launchAsksForStorageAndAsksAgainWhenOneIsDeniedUnlessDeniedForGood() {
        launch(false);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The launch request uses code 10000, not SystemPermissions' 10001 or 10002.
        assertEquals(10000, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // the system still shows its prompt for a permission that was denied once
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        int[] oneDenied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // A true rationale flag marks a permission as denied once, so a new request object is
        // expected.
        activity.onRequestPermissionsResult(request.requestCode, STORAGE, oneDenied);

        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(request, again);
        assertArrayEquals(STORAGE, again.requestedPermissions);

        // denied for good: the system answers at once, so asking again would never end
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], false);
        activity.onRequestPermissionsResult(again.requestCode, STORAGE, oneDenied);

        // With the rationale flag false, the last request must be the same object, meaning no
        // further prompt was made.
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void backupWithoutStorageWritesNothingAndAsksForIt() {
        launch(false);
        // Saved so the assertions below can show that the backup click made a new request of its
        // own.
        ShadowActivity.PermissionsRequest atLaunch = shadowOf(activity).getLastRequestedPermission();

        click(activity.findViewById(R.id.imgDownloadAllApk));
        confirm("Do you want to create backup of all application ?");

        assertFalse(backupOf("alpha").exists());
        assertNotSame(atLaunch, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refreshShowsTheAppsInstalledAndRemovedAfterLaunchEvenWhileTheListScrolls() throws IOException {
        // Six extra apps make the list longer than the screen, so the scroll below really moves
        // it.
        for (int i = 0; i < 6; i++) {
            install("com.example.more" + i, "More " + i, 1024, false);
        }
        launch(true);
        for (int i = 0; i < 6; i++) {
            shadowOf(application.getPackageManager()).removePackage("com.example.more" + i);
        }
        install("com.example.gamma", "Gamma", 1024, false);

        // the user scrolls the list while the apps load
        activity.findViewById(R.id.imgRefreshList).performClick();
        list().scrollBy(0, 2000);
        idle();

        List<String> rows = rows();
        assertEquals(4, rows.size());
        assertEquals("Beta 1 MB", rows.get(2));
        // Gamma's 1024 bytes round down to "0 MB"; the four rows are alpha, the app under test,
        // Beta and Gamma.
        assertEquals("Gamma 0 MB", rows.get(3));
    }

    @Test
    public void backupAllCopiesEveryListedApk() throws IOException {
        launch(true);

        click(activity.findViewById(R.id.imgDownloadAllApk));
        confirm("Do you want to create backup of all application ?");

        assertCopied(alphaApk, "alpha");
        assertCopied(betaApk, "Beta");
        assertEquals("Backup created successfully!", ShadowToast.getTextOfLatestToast());

        // an app updated or removed since the list was loaded has no APK at its path any more
        assertTrue(betaApk.delete());
        click(activity.findViewById(R.id.imgDownloadAllApk));
        confirm("Do you want to create backup of all application ?");

        assertEquals("Backup failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupTickedCopiesOnlyTheTickedApp() throws IOException {
        launch(true);
        // Select-all puts the rows into selection mode; with nothing ticked, the backup button
        // shows a toast and no dialog.
        click(activity.findViewById(R.id.checkboxSelectAll));
        View firstRow = list().getChildAt(0);
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.relSelectSingleCheckbox).getVisibility());

        click(activity.findViewById(R.id.imgDownloadAllApk));
        assertEquals("Please select at least one application", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        click(firstRow.findViewById(R.id.checkboxSelectSingle));
        click(activity.findViewById(R.id.imgDownloadAllApk));
        confirm("Do you want to create backup of selected application ?");

        assertCopied(alphaApk, "alpha");
        assertFalse(backupOf("Beta").exists());
        // Ticks are expected to be cleared after a selected backup completes.
        assertFalse(((CheckBox) list().getChildAt(0).findViewById(R.id.checkboxSelectSingle)).isChecked());
    }

    @Test
    public void rowMenuCreateBackupCopiesThatApp() throws IOException {
        launch(true);

        chooseFromRowMenu(0, "Create backup");
        // The confirmation message quotes the label of the row's app.
        confirm("Do you want to create backup of \"alpha\" ?");

        assertCopied(alphaApk, "alpha");
        assertFalse(backupOf("Beta").exists());
    }

    @Test
    public void rowMenuShareSendsTheCopiedApk() throws IOException {
        launch(true);

        // Share copies the APK first and then opens a chooser, with no confirmation dialog in
        // between.
        chooseFromRowMenu(0, "Share");

        assertCopied(alphaApk, "alpha");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(backupOf("alpha")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        assertTrue(alphaApk.delete());
        chooseFromRowMenu(0, "Share");

        // Once the source APK is gone, no chooser is started and a failure toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Backup failed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuUninstallReloadsTheListWhenItReturns() {
        launch(true);

        chooseFromRowMenu(0, "Uninstall");

        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), uninstall.intent.getData());
        // The package is removed before the result arrives, as after a real uninstall, so the
        // reload no longer lists it.
        shadowOf(application.getPackageManager()).removePackage("com.example.alpha");
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(rows().contains("alpha 2 MB"));
        assertTrue(rows().contains("Beta 1 MB"));
    }

    @Test
    public void rowMenuSettingsOpensTheAppsDetails() {
        launch(true);

        chooseFromRowMenu(0, "Settings");

        // Settings is started with a plain startActivity, not for a result.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.example.alpha"), settings.getData());
    }
}
