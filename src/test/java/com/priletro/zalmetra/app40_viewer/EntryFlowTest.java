/*
 * Drives the entry screens through Robolectric against a Backend server that setUp starts for each
 * test and tearDown stops after it. The screens covered are LoadDemoActivity (checking an app ID,
 * the demo button), PrepareDemoActivity downloading an app, DevLoadActivity and LaunchURIActivity.
 * The tests and the app share one settings preferences object, so a test sets up state by writing
 * those preferences before it builds an activity, and it checks results by reading them back.
 * Service calls finish on background threads, so every assertion on their outcome goes through
 * waitFor or waitForStart. Those helpers idle the main looper until the condition holds or twenty
 * seconds pass.
 */
package com.priletro.zalmetra.app40_viewer;

import static com.priletro.zalmetra.app40_viewer.Backend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import zalmetra.sec.mta5405.R;

/** The entry screen, verifying an app ID, the demo, preparing an app, the developer loader, LaunchURI. */
@RunWith(RobolectricTestRunner.class)
public class EntryFlowTest {
    /**
     * A new server per test gives each test its own copy of the data; some tests stop it early to
     * make the service unreachable.
     */
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the activities read and write, so a commit here is what
     * the next activity sees.
     */
    private final SharedPreferences settings = Utils.getSettingsPrefs(app);

    @Before
    public void setUp() throws Exception {
        // The constructor copies the stub data, starts the server and writes its URL to wsURL, so
        // the app calls this server from the start.
        backend = new Backend();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String messagePage(LoadDemoActivity a) {
        // The entry screen shows its verify, invalid-app and not-crawled pages as asset URLs in
        // this WebView, so the last loaded URL tells which message is up.
        return shadowOf((WebView) a.findViewById(R.id.webViewMessage)).getLastLoadedUrl();
    }

    private static Intent waitForStart(Activity a) throws Exception {
        // A one-element array lets the lambda keep the intent it took, because
        // getNextStartedActivity removes it from the queue and a second call would not return it.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void launcherIsTheEntryFormWithItsFieldsAndButtons() {
        // Resolves the launcher intent the way the system does and takes the first match, which
        // must be the entry form.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(LoadDemoActivity.class.getName(), found.get(0).activityInfo.name);

        LoadDemoActivity a = Robolectric.buildActivity(LoadDemoActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.txtEmail).isEnabled());
        assertTrue(a.findViewById(R.id.txtAppId).isEnabled());
        assertEquals("Load", ((android.widget.Button) a.findViewById(R.id.btnLoadApp)).getText().toString());
        assertEquals("Load demo", ((android.widget.Button) a.findViewById(R.id.btnLoadDemo)).getText().toString());
    }

    @Test
    public void loadVerifiesANewIdResetsAndPreparesItThenOpensTheShellForTheSameId() throws Exception {
        // An old app ID, an unrelated key and a stale cache file are set up to show that a
        // different ID resets settings and cache.
        settings.edit().putString("aid", "old0001").putString("leftover", "x").commit();
        File stale = new File(Utils.getAppCache(app), "stale.html");
        Files.write(stale.toPath(), "old".getBytes());

        ActivityController<LoadDemoActivity> c = Robolectric.buildActivity(LoadDemoActivity.class).setup();
        LoadDemoActivity a = c.get();
        // The trailing space and capitals are kept, so the later check proves the field gives back
        // exactly what was typed.
        type(a, R.id.txtEmail, "Dev@Example.com ");
        type(a, R.id.txtAppId, "trv2024");
        a.findViewById(R.id.btnLoadApp).performClick();
        // The verify page appears as soon as the button is clicked, before the service has
        // answered.
        assertEquals("file:///android_asset/errors/verify.html", messagePage(a));

        Intent next = waitForStart(a);
        assertEquals(PrepareDemoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("trv2024", settings.getString("aid", null));
        assertFalse(settings.contains("leftover"));
        // lastUpdate is -1 here, the same value the prepare test sets up before a full download.
        assertEquals(-1L, settings.getLong("lastUpdate", 0));
        // copyFiles is false because the new app's files come from the service, unlike the demo,
        // which sets it true.
        assertFalse(settings.getBoolean("copyFiles", true));
        assertFalse(stale.exists());
        assertTrue(a.findViewById(R.id.btnLoadApp).isEnabled());

        // The email comes back after a pause; the reset wiped wsURL, so the test points the app again.
        c.pause().resume();
        // After pause and resume, both fields show what was entered, so the next click sends the
        // same ID.
        assertEquals("trv2024", ((EditText) a.findViewById(R.id.txtAppId)).getText().toString());
        assertEquals("Dev@Example.com ", ((EditText) a.findViewById(R.id.txtEmail)).getText().toString());
        backend.pointApp();
        a.findViewById(R.id.btnLoadApp).performClick();
        // The stored aid now equals the typed ID, so this time the click opens the shell instead
        // of the prepare screen.
        assertEquals(WebShellActivity.class.getName(), waitForStart(a).getComponent().getClassName());
    }

    @Test
    public void loadToastsForEmptyIdBlankEmailAndNoNetwork() {
        LoadDemoActivity a = Robolectric.buildActivity(LoadDemoActivity.class).setup().get();
        type(a, R.id.txtEmail, "demo@example.com");
        a.findViewById(R.id.btnLoadApp).performClick();
        // The empty ID is reported first, even though an email is filled in.
        assertEquals("Please enter an ID", ShadowToast.getTextOfLatestToast());

        type(a, R.id.txtAppId, "anm0012");
        // An email of spaces only counts as blank.
        type(a, R.id.txtEmail, "   ");
        a.findViewById(R.id.btnLoadApp).performClick();
        assertEquals("Please enter your account email address.", ShadowToast.getTextOfLatestToast());

        type(a, R.id.txtEmail, "demo@example.com");
        // With no active network the click stops at a toast, and no screen is started.
        Backend.network(false);
        a.findViewById(R.id.btnLoadApp).performClick();
        assertEquals(a.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void leavingWhileTheCheckRunsGivesTheFormBackOnReturn() throws Exception {
        ActivityController<LoadDemoActivity> c = Robolectric.buildActivity(LoadDemoActivity.class).setup();
        LoadDemoActivity a = c.get();
        type(a, R.id.txtEmail, "dev@example.com");
        type(a, R.id.txtAppId, "trv2024");
        a.findViewById(R.id.btnLoadApp).performClick();
        // While the check runs, the form is disabled so it cannot be sent twice.
        assertFalse(a.findViewById(R.id.txtAppId).isEnabled());
        c.pause().stop(); // Home pressed while the service is asked
        backend.stop();
        // On return the form must be usable again, even though the check never finished because
        // its server was stopped.
        c.restart().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int id : new int[] {R.id.txtEmail, R.id.txtAppId, R.id.btnLoadApp, R.id.btnLoadDemo}) {
            assertTrue(a.findViewById(id).isEnabled());
        }
        // The message view is cleared to an empty page instead of keeping the verify page.
        assertEquals("<html><body></body></html>", shadowOf((WebView) a.findViewById(R.id.webViewMessage)).getLastLoadData().data);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loadShowsInvalidNotCrawledAndServerErrorFromTheService() throws Exception {
        // An app folder with an info file naming its owner but an empty content folder is what the
        // service reports as not crawled.
        new File(backend.data, "empty01/content").mkdirs();
        Files.write(new File(backend.data, "empty01/info.properties").toPath(), "Owner=demo@example.com\n".getBytes());
        LoadDemoActivity a = Robolectric.buildActivity(LoadDemoActivity.class).setup().get();

        // An email that is not the owner of anm0012 is expected to give the invalid-app page.
        type(a, R.id.txtEmail, "someone@example.com");
        type(a, R.id.txtAppId, "anm0012");
        a.findViewById(R.id.btnLoadApp).performClick();
        waitFor(() -> "file:///android_asset/errors/invalidapp.html".equals(messagePage(a)));

        type(a, R.id.txtEmail, "demo@example.com");
        type(a, R.id.txtAppId, "empty01");
        a.findViewById(R.id.btnLoadApp).performClick();
        waitFor(() -> "file:///android_asset/errors/notcrawled.html".equals(messagePage(a)));

        backend.stop();
        // With the server stopped, the same click ends in the server-error toast.
        a.findViewById(R.id.btnLoadApp).performClick();
        waitFor(() -> a.getString(R.string.serverError).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        // None of the three checks succeeded, so no aid was ever stored.
        assertNull(settings.getString("aid", null));
    }

    @Test
    public void loadDemoWipesAnotherAppsSettingsAndOpensTheShellToCopyTheBundledContent() {
        // Settings from another app are set up, and the demo button must clear them.
        settings.edit().putString("aid", "trv2024").putString("leftover", "x").commit();
        LoadDemoActivity a = Robolectric.buildActivity(LoadDemoActivity.class).setup().get();
        a.findViewById(R.id.btnLoadDemo).performClick();
        assertEquals(WebShellActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("anm0012", settings.getString("aid", null));
        assertFalse(settings.contains("leftover"));
        // copyFiles true tells the shell to copy the bundled demo content instead of downloading
        // it.
        assertTrue(settings.getBoolean("copyFiles", false));

        // Opening the demo again keeps the settings.
        settings.edit().putString("leftover", "kept").commit();
        // This time aid is already the demo's ID, so the button opens the shell again without
        // wiping.
        a.findViewById(R.id.btnLoadDemo).performClick();
        assertEquals("kept", settings.getString("leftover", null));
    }

    @Test
    public void prepareDownloadsEveryFileStoresTheInfoAndOpensTheShell() throws Exception {
        // The aid together with lastUpdate -1 is the state the entry screen leaves before
        // PrepareDemoActivity runs.
        settings.edit().putString("aid", "trv2024").putLong("lastUpdate", -1L).commit();
        PrepareDemoActivity a = Robolectric.buildActivity(PrepareDemoActivity.class).setup().get();
        // The activity finishes once the download is done, so isFinishing serves as the completion
        // signal.
        waitFor(a::isFinishing);
        assertEquals(WebShellActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(Utils.getAppCache(app), "home.html").exists());
        assertTrue(new File(Utils.getAppCache(app), "home.xml").exists());
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.pbarFilesDownloaded);
        // The server lists two files for trv2024 (home.html, home.xml), so the bar's maximum and
        // its final progress are both 2.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        assertEquals("Travel Guide", settings.getString("AppName", null));
        assertEquals("home.html", settings.getString("indexPage", null));
        assertTrue(settings.getLong("lastUpdate", -1) > 0);
    }

    @Test
    public void prepareToastsOnFailureAndForgetsTheAppWhenLeftMidway() throws Exception {
        // An ID the server does not know makes the download fail.
        settings.edit().putString("aid", "unknown").commit();
        PrepareDemoActivity failed = Robolectric.buildActivity(PrepareDemoActivity.class).setup().get();
        waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.errorUpdating), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failed).getNextStartedActivity());

        settings.edit().putString("aid", "trv2024").commit();
        // Only create and start are run, not resume, so the load task is still running when the
        // screen changes.
        ActivityController<PrepareDemoActivity> c = Robolectric.buildActivity(PrepareDemoActivity.class).create().start();
        BaseUpdateTask task = c.get().loadTask;
        android.content.res.Configuration land = new android.content.res.Configuration(app.getResources().getConfiguration());
        land.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land); // rotation lays the screen out again, without restarting the load
        // The same task object after the configuration change shows that the load kept going
        // instead of restarting.
        assertSame(task, c.get().loadTask);
        // Leaving the screen midway cancels the task, closes the screen and removes aid, so the
        // half-loaded app is forgotten.
        c.stop();
        assertTrue(task.isCancelled());
        assertTrue(c.get().isFinishing());
        assertFalse(settings.contains("aid"));
    }

    @Test
    public void devLoaderSetsTheSiteFetchesTheAppKeepsRecentAppsAndOpensPrepareOrShell() throws Exception {
        ActivityController<DevLoadActivity> c = Robolectric.buildActivity(DevLoadActivity.class).setup();
        DevLoadActivity a = c.get();
        String[] urls = a.getResources().getStringArray(R.array.WebServiceUrls);
        // DevLoadActivity writes the first entry of WebServiceUrls to wsURL on its own; the test
        // waits for that and only then points the app back at its server, because pointing it
        // earlier would be overwritten.
        waitFor(() -> urls[0].equals(settings.getString("wsURL", null)));
        backend.pointApp();

        type(a, R.id.editDevAppCode, "trv2024");
        a.findViewById(R.id.btnDevLoad).performClick();
        // The button stays disabled while the app info is fetched.
        assertFalse(a.findViewById(R.id.btnDevLoad).isEnabled());
        Intent next = waitForStart(a);
        assertEquals(PrepareDemoActivity.class.getName(), next.getComponent().getClassName());
        // EXTRA_FORCE is sent as false, as the default of true shows.
        assertFalse(next.getBooleanExtra(PrepareDemoActivity.EXTRA_FORCE, true));
        assertEquals("trv2024", settings.getString("aid", null));
        assertEquals(backend.url(), settings.getString("wsURL", null));
        // A new code resets lastUpdate to -1, as on the entry screen.
        assertEquals(-1L, settings.getLong("lastUpdate", 0));
        ListView list = (ListView) a.findViewById(R.id.listRecentApps);
        // The fetched app is listed at the top of the recent apps, as this one formatted line.
        assertEquals("trv2024 (24) Travel Guide (dev@example.com)", list.getItemAtPosition(0));

        // The same code again, sent with the keyboard's Go: the shell, and the code stays listed once.
        ((EditText) a.findViewById(R.id.editDevAppCode)).onEditorAction(EditorInfo.IME_ACTION_GO);
        // The code is already the stored aid, so the Go action opens the shell directly.
        assertEquals(WebShellActivity.class.getName(), waitForStart(a).getComponent().getClassName());
        // The recent-app entries are saved in the dev settings file, and the first line of slot 0
        // is the entry just shown.
        assertEquals("trv2024 (24) Travel Guide (dev@example.com)",
                a.getSharedPreferences(DevLoadActivity.DEV_SETTINGS_DATAFILE, 0).getString(DevLoadActivity.getWSValSettingKey(0), null).split("\n")[0]);
        // Loading the same code twice keeps one list entry, not two.
        assertEquals(1, list.getCount());

        type(a, R.id.editDevAppCode, "");
        // Clicking a recent entry puts its code back into the empty field.
        shadowOf(list).performItemClick(0);
        assertEquals("trv2024", ((EditText) a.findViewById(R.id.editDevAppCode)).getText().toString());
    }

    @Test
    public void devLoaderNewCodeAfterAnotherAppStoresThatAppsInfoAndItsShellOpensItsOwnStartPage() throws Exception {
        backend.stamp("trv2024", 1700000000000L); // its info is older than the app loaded before
        // The current app is anm0012, with an info time later than the stamp on trv2024's files;
        // the test shows the new code's info is stored anyway.
        settings.edit().putString("aid", "anm0012").putString("AppName", "ZalmeTra demo")
                .putString("indexPage", "index.html").putLong("lastInfoUpdate", 1750000000000L).commit();
        app.getSharedPreferences(DevLoadActivity.DEV_SETTINGS_DATAFILE, 0).edit()
                .putString(DevLoadActivity.SETTING_LASTAPPCODE, "anm0012").commit();
        DevLoadActivity a = Robolectric.buildActivity(DevLoadActivity.class).setup().get();
        // As in the previous test, the activity's own wsURL write has to land before the server
        // URL is set.
        waitFor(() -> settings.contains("wsURL"));
        backend.pointApp();
        type(a, R.id.editDevAppCode, "trv2024");
        a.findViewById(R.id.btnDevLoad).performClick();

        // The prepare screen is built from the intent the dev loader started, so it runs with
        // exactly the settings that loader left.
        PrepareDemoActivity prepare = Robolectric.buildActivity(PrepareDemoActivity.class, waitForStart(a)).setup().get();
        waitFor(prepare::isFinishing);
        assertEquals("Travel Guide", settings.getString("AppName", null));
        assertEquals("home.html", settings.getString("indexPage", null));
        // The shell is started from the intent the prepare screen sent.
        WebShellActivity shell = Robolectric.buildActivity(WebShellActivity.class, shadowOf(prepare).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(shell.webview).getLastLoadedUrl() != null);
        // The shell opens the new app's index page from the cache as a file URI, not the previous
        // app's index.html.
        assertEquals(new File(Utils.getAppCache(app), "home.html").toURI().toString(), shadowOf(shell.webview).getLastLoadedUrl());
    }

    @Test
    public void devLoaderToastsForAnUnknownCodeAndEnablesTheScreenAgain() throws Exception {
        DevLoadActivity a = Robolectric.buildActivity(DevLoadActivity.class).setup().get();
        waitFor(() -> settings.contains("wsURL"));
        backend.pointApp();
        type(a, R.id.editDevAppCode, "nope000");
        a.findViewById(R.id.btnDevLoad).performClick();
        // The button is enabled again once the failed lookup ends, which marks when to check the
        // toast.
        waitFor(() -> a.findViewById(R.id.btnDevLoad).isEnabled());
        assertEquals("Could not get App Info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void launchUriOpensItsUriOrGoesBackToTheEntryScreen() {
        Intent withUri = new Intent(app, LaunchURIActivity.class).putExtra("URI", "http://localhost:8085/news.html");
        // With a URI extra, the activity hands it to a VIEW intent and finishes at once.
        LaunchURIActivity a = Robolectric.buildActivity(LaunchURIActivity.class, withUri).create().get();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://localhost:8085/news.html"), view.getData());
        assertTrue(a.isFinishing());

        // With no extra, it toasts and goes back to the entry screen.
        LaunchURIActivity noData = Robolectric.buildActivity(LaunchURIActivity.class).create().get();
        assertEquals("Error: No Data", ShadowToast.getTextOfLatestToast());
        assertEquals(LoadDemoActivity.class.getName(), shadowOf(noData).getNextStartedActivity().getComponent().getClassName());

        // checkActivities(true) makes starting an intent that no activity handles throw, so the
        // unknown scheme below reaches the no-app path.
        shadowOf(app).checkActivities(true);
        LaunchURIActivity noApp = Robolectric.buildActivity(LaunchURIActivity.class,
                new Intent(app, LaunchURIActivity.class).putExtra("URI", "nothing-handles:this")).create().get();
        assertEquals(app.getString(R.string.NoAppForAction), ShadowToast.getTextOfLatestToast());
        assertEquals(LoadDemoActivity.class.getName(), shadowOf(noApp).getNextStartedActivity().getComponent().getClassName());
    }
}
