package com.priletro.zalmetra.app40_viewer;

import static com.priletro.zalmetra.app40_viewer.Backend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import zalmetra.sec.mta5405.R;

/** The web shell, with the stand-in as its back end and the test playing the WebView. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * File times in epoch milliseconds. NEWER is the larger value, so a service copy stamped with
     * it counts as newer than the bundled one and an update has files to fetch.
     */
    static final long BUNDLED = 1700000000000L;
    static final long NEWER = 1750000000000L;

    /**
     * Built fresh in setUp and stopped in tearDown. Tests reach into its data folder and its
     * server to change what the service offers.
     */
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the shell reads when it starts. Tests commit their keys here before calling
     * start, so the shell sees them at creation.
     */
    private final SharedPreferences settings = Utils.getSettingsPrefs(app);
    /**
     * The app cache folder that bundled and downloaded pages land in. page() builds its file URIs
     * under it.
     */
    private final File cache = Utils.getAppCache(app);
    /**
     * Kept so a test can pause, stop, restart or destroy the same activity, or apply a
     * configuration change to it.
     */
    private ActivityController<WebShellActivity> controller;
    private WebShellActivity shell;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        backend.stamp("anm0012", BUNDLED); // the service has nothing newer than the bundled copy
        // copyFiles set to true makes the start copy the bundled content into the cache. The first
        // test checks that the flag is cleared afterwards.
        settings.edit().putString("aid", "anm0012").putBoolean("copyFiles", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // One test stops the service early to force a failed update; here it is stopped after
        // every test.
        backend.stop();
    }

    /** Starts the shell as the app does and waits until it has decided what to load. */
    private WebShellActivity start(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the shell's start work has already begun when
        // the wait below starts.
        controller = Robolectric.buildActivity(WebShellActivity.class, intent).setup();
        shell = controller.get();
        // Any one of the three conditions ends the wait: a URL handed to the WebView, an update
        // task that has been created, or a dialog such as the update offer.
        waitFor(() -> last() != null || shell.updateTask != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return shell;
    }

    private WebShellActivity start() throws Exception {
        return start(new Intent(app, WebShellActivity.class));
    }

    private String last() {
        // Returns what the shell last passed to loadUrl, including javascript: URLs, which is how
        // tests observe injected script.
        return shadowOf(shell.webview).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(shell.webview).getWebViewClient();
    }

    private String page(String name) {
        // File.toURI gives the single-slash form, such as file:/a/index.html, which finish widens
        // before it reports a page.
        return new File(cache, name).toURI().toString();
    }

    /** Plays the WebView: reports a page as finished, in the file:/// form a device reports. */
    private void finish(String url) {
        client().onPageFinished(shell.webview, url.replaceFirst("^file:/(?!/)", "file:///"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForUpdate() throws Exception {
        // The task object exists before its work is done, so the wait also requires FINISHED
        // status. Checking only that the task is non-null would return while files are still being
        // moved.
        waitFor(() -> shell.updateTask != null && shell.updateTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** Presses and releases the Back key, as a device sends it. */
    private void back() {
        // The down event starts the key press, and the up event carries FLAG_TRACKING, as the
        // platform sets it on the release of a tracked key. Tests that only need the down path
        // call onKeyDown directly.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
    }

    /** Whether the audio player's controls are on screen, in a window of their own. */
    private boolean audioControlsShown() {
        // The controls sit in a window of their own, so this walks every view the window manager
        // holds. It looks for one whose content frame has a MediaController as its first child.
        return ((ShadowWindowManagerImpl) Shadow.extract(shell.getWindowManager())).getViews().stream()
                .map(v -> (ViewGroup) v.findViewById(android.R.id.content))
                .anyMatch(c -> c != null && c.getChildCount() > 0 && c.getChildAt(0) instanceof MediaController);
    }

    private boolean shown(int id) {
        // Looks only at this view's own visibility and not at its parents', unlike isShown.
        return shell.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsTheSplashCopiesTheBundledContentAndLoadsTheStartPage() throws Exception {
        // With the network off the shell cannot reach the service, so it loads the start page from
        // the copied bundle and offers no update.
        Backend.network(false);
        start();
        assertTrue(shown(R.id.splashLayout));
        assertTrue(shown(R.id.imgSplash));
        assertTrue(shown(R.id.imgSplashPrileTro));
        assertEquals(app.getString(R.string.loadingPage), ((TextView) shell.findViewById(R.id.txtProgress)).getText().toString());
        assertEquals(0xFF1F4E79, ((ColorDrawable) shell.findViewById(R.id.splashLayout).getBackground()).getColor());

        // The copied files keep the bundled time as their modified time, and lastUpdate records
        // that time. copyFiles is cleared so that the next start skips the copy.
        assertEquals(page("index.html"), last());
        assertTrue(shown(R.id.linLoadWeb));
        assertEquals(BUNDLED, new File(cache, "about.xml").lastModified());
        assertEquals(BUNDLED, settings.getLong("lastUpdate", 0));
        assertFalse(settings.getBoolean("copyFiles", true));
        // The extension table maps a file name to a MIME type. Links later use it to decide what
        // opens in another app.
        assertEquals("application/pdf", shell.fileExtensions.getExtInfo("guide.pdf").mimeType);

        // Reporting the start page as finished is what hides the splash and the loading overlay
        // and shows the web view.
        finish(page("index.html"));
        assertFalse(shown(R.id.splashLayout));
        assertFalse(shown(R.id.linLoadWeb));
        assertTrue(shown(R.id.linWebView));
    }

    @Test
    public void slowPageTimesOutAfterTwentySecondsAndNotificationPagesMustStayInTheCache() throws Exception {
        // The showpage extra names a page under the cache to open in place of the start page.
        start(new Intent(app, WebShellActivity.class).putExtra("showpage", "about.html"));
        assertEquals(page("about.html"), last());
        // One second short of TIMEOUT the splash is still up. The final second lets the timeout
        // fire, which hides the splash and shows a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebShellActivity.TIMEOUT - 1000));
        assertTrue(shell.showingSplash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shell.showingSplash);
        assertEquals(app.getString(R.string.urlTimedOut), ShadowToast.getTextOfLatestToast());
        // Destroyed before the next start, so the second activity is the only one running.
        controller.pause().stop().destroy();

        // A showpage path that climbs out of the cache with .. is ignored, and the start page
        // loads instead.
        start(new Intent(app, WebShellActivity.class).putExtra("showpage", "../shared_prefs/app_settings.xml"));
        assertEquals(page("index.html"), last());

        // Left with Back while the start page still loads: the timeout must not run on the destroyed shell.
        back();
        // Back with no history finishes the activity. Idling past TIMEOUT after destroy must then
        // pass without an error from the pending timeout.
        assertTrue(shell.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebShellActivity.TIMEOUT));
    }

    @Test
    public void newContentIsOfferedAndYesDownloadsItStoresTheInfoAndReloadsTheHomePage() throws Exception {
        // Appends Orientation and Url keys to the service's info file, so the update carries them
        // into the settings.
        Files.write(new File(backend.data, "anm0012/info.properties").toPath(),
                (new String(Files.readAllBytes(new File(backend.data, "anm0012/info.properties").toPath()))
                        + "Orientation=1\nUrl=http://localhost:8085/apps/demo\n").getBytes("UTF-8"));
        // Deleting about.xml on the service side makes the update remove the cached copy.
        new File(backend.data, "anm0012/content/about.xml").delete();
        backend.stamp("anm0012", NEWER);
        start();
        // The offer dialog is up while the start page has already been loaded from the cache
        // behind it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page("index.html"), last());

        // Yes starts the update task, and waitForUpdate blocks until that task is finished.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForUpdate();
        assertEquals(NEWER, new File(cache, "news.html").lastModified());
        assertEquals(NEWER, new File(cache, "index.html").lastModified());
        assertFalse(new File(cache, "about.xml").exists());
        assertEquals(7, ((ProgressBar) shell.findViewById(R.id.pbarDownload)).getMax()); // six newer files, one to delete
        assertEquals(NEWER, settings.getLong("lastUpdate", 0));
        assertEquals(NEWER, settings.getLong("lastInfoUpdate", 0));
        assertEquals("http://localhost:8085/apps/demo", settings.getString("hosturl", null));
        assertEquals("owner@example.com", settings.getString("email", null));
        assertEquals("ZalmeTra demo", settings.getString("shareSubject", null));
        assertEquals("Loading the demo…", settings.getString("loadingText", null));
        assertEquals(1, settings.getInt("orientation", 0));
        // Once the content has changed, the WebView history is cleared and the home page is loaded
        // again.
        assertTrue(shadowOf(shell.webview).wasClearHistoryCalled());
        assertEquals(page("index.html"), last());

        // The orientation from the info applies once the splash hides.
        finish(page("index.html"));
        // Orientation=1 from the info file maps to sensor landscape, and the shell applies it only
        // after the splash has gone.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, shell.getRequestedOrientation());
    }

    @Test
    public void updateRunsAtOnceOnStartWhenSetAndMenuUpdateAfterLockoutSaysAlreadyUpdated() throws Exception {
        // With updateStart set there is no offer: the update runs as soon as newer content is
        // found.
        settings.edit().putBoolean("updateStart", true).commit();
        backend.stamp("anm0012", NEWER);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitForUpdate();
        assertTrue(new File(cache, "news.html").exists());

        // Waits past UPDATE_CHECK_LOCKOUT so that the menu's Update begins a new check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebShellActivity.UPDATE_CHECK_LOCKOUT + 1000));
        shadowOf(shell).clickMenuItem(R.id.menu_update);
        assertTrue(shell.showingSplash); // the new check runs off the UI thread, behind the splash
        waitFor(() -> !shell.showingSplash);
        // The content is already at NEWER, so the check ends with the alreadyUpdated toast and no
        // dialog.
        assertEquals(app.getString(R.string.alreadyUpdated), ShadowToast.getTextOfLatestToast());
        // Nothing to update: the next page that finishes drops the overlay and gets its header.
        finish(page("about.html"));
        assertFalse(shown(R.id.linLoadWeb));
        assertEquals("About", ((TextView) shell.findViewById(R.id.txtHeader)).getText().toString());
    }

    @Test
    public void returningAfterFiveMinutesChecksAgainNoKeepsThePageAndAFailedUpdateToasts() throws Exception {
        // The service and the bundle share the same time, so no offer appears.
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        finish(page("index.html"));
        // The activity is stopped before the service moves on to NEWER, so the change can only be
        // seen on return.
        controller.pause().stop();
        backend.stamp("anm0012", NEWER);
        // Advances the clock one second past UPDATE_CHECK_LOCKOUT, so the restart counts as a late
        // return and a new check runs.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + WebShellActivity.UPDATE_CHECK_LOCKOUT + 1000);
        controller.restart().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // No drops the pending task and leaves the shell on its home page, with startUrl still
        // equal to homeUrl.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shell.updateTask);
        assertEquals(shell.homeUrl, shell.startUrl);

        backend.stop(); // the service goes away before the menu's Update
        shadowOf(shell).clickMenuItem(R.id.menu_update);
        waitForUpdate();
        // A failed update shows errorUpdating, fetches nothing and keeps the current page loaded.
        assertEquals(app.getString(R.string.errorUpdating), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache, "news.html").exists());
        assertEquals(page("index.html"), last());
    }

    @Test
    public void aFileTheServiceCannotServeKeepsItsCopyPathsOutOfTheCacheAreSkippedAndABadUrlAbortsTheUpdate() throws Exception {
        // about.html is listed, but the service refuses to serve it: it links out of the app's folder.
        File listed = new File(backend.data, "anm0012/content/about.html");
        // about.html becomes a symbolic link to a file outside the app's folder. Moving the file
        // first keeps its content, so the link still resolves.
        File outside = new File(backend.data, "outside.html");
        Files.move(listed.toPath(), outside.toPath());
        Files.createSymbolicLink(listed.toPath(), outside.toPath());
        backend.stamp("anm0012", NEWER);
        start();
        // The prefix under which the service serves this app's files. The second entry's local
        // path starts with /../, so written unchecked it would land one folder above the cache.
        String files = backend.server.baseUrl() + "/files/anm0012/";
        // Entries as the service's list would add them to the shell's cache handler.
        shell.cacheTask.get().setRemoteLog(files + "news.html", "/Date(" + NEWER + ")/", "/../escaped.html");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes on the offer runs the update with the two added entries alongside the service's own
        // list.
        waitForUpdate();
        // One refused file makes the whole update count as failed: the toast shows and lastUpdate
        // stays at BUNDLED. Even so, news.html, which did download, already has the NEWER time,
        // and about.html keeps its bundled copy.
        assertEquals(app.getString(R.string.errorUpdating), ShadowToast.getTextOfLatestToast());
        assertEquals(BUNDLED, new File(cache, "about.html").lastModified());
        assertEquals(NEWER, new File(cache, "news.html").lastModified());
        assertEquals(BUNDLED, settings.getLong("lastUpdate", 0));
        // The /../ entry wrote nothing above the cache, nor in the activity's cache dir.
        assertFalse(new File(cache.getParentFile(), "escaped.html").exists());
        assertFalse(new File(shell.getCacheDir(), "escaped.html").exists());

        // The service serves about.html again, but a malformed url in the list stops the update before anything moves.
        Files.delete(listed.toPath());
        // Puts the real file back in place of the link.
        Files.move(outside.toPath(), listed.toPath());
        // A URL with no scheme cannot be fetched. about.html keeping its BUNDLED time shows that
        // no file was moved.
        shell.cacheTask.get().setRemoteLog("no-scheme/extra.html", "/Date(" + NEWER + ")/", "/extra.html");
        // Clears earlier toasts so that the next assertion sees only the one from this run.
        ShadowToast.reset();
        shadowOf(shell).clickMenuItem(R.id.menu_update);
        waitForUpdate();
        assertEquals(app.getString(R.string.errorUpdating), ShadowToast.getTextOfLatestToast());
        assertEquals(BUNDLED, new File(cache, "about.html").lastModified());
    }

    @Test
    public void inactiveAppShowsTheInactivePageAndTheSplashTakesAFileBackgroundAndNoImage() throws Exception {
        // active set to false selects the inactive page from the assets. An empty splashImage
        // hides the splash image, and a file name for the background is loaded as a bitmap.
        settings.edit().putBoolean("active", false).putString("splashImage", "")
                .putString("splashImageBkg", "splash.png").commit();
        start();
        assertEquals("file:///android_asset/errors/inactive.html", last());
        assertFalse(shown(R.id.imgSplash));
        assertTrue(shell.findViewById(R.id.splashLayout).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
    }

    @Test
    public void pageXmlSetsHeaderAndFooterAndBackAndHomeFollowTheHistoryRules() throws Exception {
        start();
        // Finishing a page makes the shell read the XML file that shares its name. For the start
        // page that gives the title Demo and selects the first footer button.
        finish(page("index.html"));
        assertTrue(shown(R.id.linHeader));
        TextView title = (TextView) shell.findViewById(R.id.txtHeader);
        assertEquals("Demo", title.getText().toString());
        assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
        assertEquals(0xFF1F4E79, ((ColorDrawable) shell.findViewById(R.id.linHeader).getBackground()).getColor());
        // With no history only the slide icon shows, and the back and home icons stay hidden.
        assertTrue(shown(R.id.imgMenuSlide));
        assertFalse(shown(R.id.imgHdrBackIcon));
        assertFalse(shown(R.id.imgHdrHomeIcon));
        assertTrue(shown(R.id.linFooter));
        FooterButton home = (FooterButton) shell.findViewById(R.id.btnFooter1);
        FooterButton about = (FooterButton) shell.findViewById(R.id.btnFooter2);
        assertEquals("Home", home.getText().toString());
        assertTrue(home.isSelected());
        assertFalse(about.isSelected());
        // Footer buttons beyond those the page defines are hidden.
        assertFalse(shown(R.id.btnFooter3));

        // The slide icon runs script in the page rather than loading a page URL.
        shell.findViewById(R.id.imgMenuSlide).performClick();
        assertEquals("javascript:TogglePanel('menuPanel')", last());

        about.performClick();
        assertEquals(page("about.html"), last());
        // Telling the WebView it can go back makes the next finished page show the back and home
        // icons in place of the slide icon.
        shadowOf(shell.webview).setCanGoBack(true);
        finish(page("about.html"));
        assertEquals("About", title.getText().toString());
        assertTrue(about.isSelected());
        assertTrue(shown(R.id.imgHdrBackIcon));
        assertTrue(shown(R.id.imgHdrHomeIcon));
        assertFalse(shown(R.id.imgMenuSlide));
        // The back icon calls goBack on the WebView exactly once.
        shell.findViewById(R.id.imgHdrBackIcon).performClick();
        assertEquals(1, shadowOf(shell.webview).getGoBackInvocations());

        // Rotation lays the header and footer out again.
        Configuration land = new Configuration(shell.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The header and footer stay visible after rotation, and the footer is laid out at 44 dp:
        // at density 2, for example, that is 88 px.
        controller.configurationChange(land);
        assertTrue(shown(R.id.linHeader));
        assertTrue(shown(R.id.linFooter));
        float density = shell.getResources().getDisplayMetrics().density;
        assertEquals((int) (44 * density), shell.findViewById(R.id.linFooter).getLayoutParams().height);

        // The home icon loads the start page.
        shell.findViewById(R.id.imgHdrHomeIcon).performClick();
        assertEquals(page("index.html"), last());
    }

    @Test
    public void headerIconsFromThePageShowTheirPressedImageWhilePressed() throws Exception {
        start();
        // Written after start, this gives icons.html its own back and home images, each with a
        // separate pressed image.
        Files.write(new File(cache, "icons.xml").toPath(), ("<page><header><title><text>Icons</text></title>"
                + "<backIcon img='splash.png' clickImg='splash.png'/><homeIcon img='splash.png' clickImg='splash.png'/>"
                + "</header></page>").getBytes());
        shadowOf(shell.webview).setCanGoBack(true);
        finish(page("icons.html"));
        for (int id : new int[] {R.id.imgHdrBack, R.id.imgHdrHome}) {
            ImageView icon = (ImageView) shell.findViewById(id);
            assertTrue(icon.isShown());
            // A down touch at (1, 1) with no release leaves the icon pressed.
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(icon.isPressed());
            StateListDrawable states = (StateListDrawable) icon.getDrawable();
            int pressed = 0;
            while (IntStream.of(states.getStateSet(pressed)).noneMatch(state -> state == android.R.attr.state_pressed)) pressed++;
            assertSame(states.getStateDrawable(pressed), states.getCurrent());
        }
    }

    @Test
    public void footerButtonsLoadHttpInTheShellAndSendOtherSchemesAndNewWindowsOut() throws Exception {
        // The page file exists before start, while the XML files are written later: only finishing
        // a page makes the shell read them.
        Files.write(new File(cache, "nav.html").toPath(), "<p>nav</p>".getBytes());
        start();
        Files.write(new File(cache, "nav.xml").toPath(), ("<page><footer>"
                + "<button url='http://localhost:8085/news.html'><text>Web</text></button>"
                + "<button url='mailto:owner@example.com'><text>Mail</text></button>"
                + "<button url='http://localhost:8085/shop.html' target='_BLANK'><text>Shop</text></button>"
                + "<button><text>None</text></button>"
                + "</footer></page>").getBytes());
        Files.write(new File(cache, "nav2.xml").toPath(), ("<page><footer>"
                + "<button><text>None</text></button><button url='about.html'><text>About</text></button>"
                + "<button url='http://localhost:8085/shop.html'><text>Shop</text></button>"
                + "</footer></page>").getBytes());
        // nav.xml defines no header, so the header bar is hidden.
        finish(page("nav.html"));
        assertFalse(shown(R.id.linHeader));

        // An http URL with no target loads in the shell itself.
        shell.findViewById(R.id.btnFooter1).performClick();
        assertEquals("http://localhost:8085/news.html", last());
        // A mailto URL goes out as an Intent for another app.
        shell.findViewById(R.id.btnFooter2).performClick();
        assertEquals(Uri.parse("mailto:owner@example.com"), shadowOf(shell).getNextStartedActivity().getData());
        // target _BLANK sends even an http URL out to another app.
        shell.findViewById(R.id.btnFooter3).performClick();
        assertEquals(Uri.parse("http://localhost:8085/shop.html"), shadowOf(shell).getNextStartedActivity().getData());
        // A button with no url starts nothing and leaves the loaded URL unchanged.
        shell.findViewById(R.id.btnFooter4).performClick();
        assertNull(shadowOf(shell).getNextStartedActivity());
        assertEquals("http://localhost:8085/news.html", last());

        // The next page's buttons keep nothing of these: no url, no new window.
        finish(page("nav2.html"));
        // Here the same shop URL has no target, so it loads in the shell.
        shell.findViewById(R.id.btnFooter3).performClick();
        assertNull(shadowOf(shell).getNextStartedActivity());
        assertEquals("http://localhost:8085/shop.html", last());
        // This page's first button has no url, so the click leaves the last URL as it was.
        shell.findViewById(R.id.btnFooter1).performClick();
        assertEquals("http://localhost:8085/shop.html", last());
        assertEquals("None", ((TextView) shell.findViewById(R.id.btnFooter1)).getText().toString());
    }

    @Test
    public void nativeCommandsRunPickersSettingsYouTubeWindowsAndScriptInjection() throws Exception {
        start();
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/datepicker"));
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerFragment date = (DatePickerFragment) shell.getSupportFragmentManager().findFragmentByTag("datePicker");
        // The month argument is zero-based, so 11 is sent as 12, and the day is padded to two
        // digits.
        date.onDateSet(null, 2026, 11, 6);
        assertEquals("javascript:an_updateFocusInput('2026-12-06')", last());
        // Dismissing the picker after a date was set sends nothing more.
        date.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:an_updateFocusInput('2026-12-06')", last());

        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/timepicker");
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerFragment time = (TimePickerFragment) shell.getSupportFragmentManager().findFragmentByTag("timePicker");
        // Dismissing without choosing a time sends an empty value to the page.
        time.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:an_updateFocusInput('')", last());

        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/pageload");
        // pageload injects script that fetches androidJQuery.js from the assets through the page's
        // $.ajax.
        assertTrue(last().startsWith("javascript:$.ajax({url:'file:///android_asset/androidJQuery.js'"));

        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/showSettings");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(shell).getNextStartedActivity().getComponent().getClassName());

        // The video commands start an outside activity, and the playlist command asks for full
        // screen.
        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/playYTvideo/dQw4w9WgXcQ");
        assertNotNull(shadowOf(shell).getNextStartedActivity());
        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/playYTplaylist/PL42");
        assertTrue(shadowOf(shell).getNextStartedActivity().getBooleanExtra("force_fullscreen", false));

        // For an encoded openWindow path under the cache, the shell turns the xml folder into html
        // under the host URL and opens that address in another app.
        String file = Uri.encode("file://" + new File(cache, "content/xml/page.xml").getPath());
        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/openWindow/" + file);
        assertEquals(Uri.parse("http://localhost:8085/content/html/page.xml"), shadowOf(shell).getNextStartedActivity().getData());
        // A file outside the app cache has no web address: a toast, and no window.
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/openWindow/" + Uri.encode("file:///sdcard/page.html")));
        assertEquals("Invalid link specified", ShadowToast.getTextOfLatestToast());

        // Unknown commands and other hosts are still consumed, and nothing is started.
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/unknown"));
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, "native://elsewhere.com/datepicker"));
        assertNull(shadowOf(shell).getNextStartedActivity());
    }

    @Test
    public void timePickerSendsTwelveHourTimes() throws Exception {
        start();
        // Hour 0 is sent as 12 AM, hour 12 as 12 PM and hour 15 as 03 PM, with hours and minutes
        // zero-padded to two digits.
        int[][] times = {{0, 7}, {12, 30}, {15, 5}};
        String[] sent = {"12:07 AM", "12:30 PM", "03:05 PM"};
        for (int i = 0; i < times.length; i++) {
            TimePickerFragment f = new TimePickerFragment();
            // Each picker is shown under its own tag, so the three do not clash.
            f.show(shell.getSupportFragmentManager(), "t" + i);
            shadowOf(Looper.getMainLooper()).idle();
            f.onTimeSet(null, times[i][0], times[i][1]);
            assertEquals("javascript:an_updateFocusInput('" + sent[i] + "')", last());
        }
    }

    @Test
    public void playAudioPlaysALocalFileShowsItsControlsOnTouchAndPausesWithTheShell() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 5000 ms duration so that playback can start, and the create
        // listener collects each player the shell makes.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        finish(page("index.html"));
        File audio = new File(cache, "audio/intro.mp3");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[64]);
        // The path segments form a path that the device resolves from its working folder, "/".
        String rel = Paths.get("").toAbsolutePath().relativize(audio.toPath()).toString();
        client().shouldOverrideUrlLoading(shell.webview, "native://priletro.com/playaudio/" + rel);
        // The command makes one player, starts it and opens its controls in a window.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(audioControlsShown());

        // The controls hide after a while; a touch on the page shows them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After four idle seconds the controls have hidden.
        assertFalse(audioControlsShown());
        shell.webview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(audioControlsShown());
        // Pausing the shell also pauses the player.
        controller.pause();
        assertFalse(players.get(0).isPlaying());
    }

    @Test
    public void linksOpenListedTypesInAppsOtherSchemesInTheSystemAndPagesInTheShell() throws Exception {
        // Setting indexPage to about.html makes it the start page.
        settings.edit().putString("indexPage", "about.html").commit();
        start();
        // A link whose extension is in the table opens in another app with that MIME type.
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, "http://localhost:8085/guide.pdf"));
        Intent pdf = shadowOf(shell).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertEquals(Uri.parse("http://localhost:8085/guide.pdf"), pdf.getData());

        // With external storage mounted, a local pdf is copied to the external cache, and the
        // Intent points at that copy rather than at the cache file.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File local = new File(cache, "docs/manual.pdf");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "%PDF".getBytes());
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, local.toURI().toString()));
        Intent opened = shadowOf(shell).getNextStartedActivity();
        File copy = new File(shell.getExternalCacheDir(), "manual.pdf");
        assertTrue(copy.exists());
        assertEquals(Uri.fromFile(copy), opened.getData());

        // Schemes the shell does not load, such as tel, go to the system.
        assertTrue(client().shouldOverrideUrlLoading(shell.webview, "tel:5550100"));
        assertEquals(Uri.parse("tel:5550100"), shadowOf(shell).getNextStartedActivity().getData());

        finish(page("about.html"));
        // A cached page returns false so the WebView loads it itself, and the loading overlay
        // shows meanwhile.
        assertFalse(client().shouldOverrideUrlLoading(shell.webview, page("index.html")));
        assertTrue(shown(R.id.linLoadWeb));

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. For this remote page the shell reloads
        // the current cached page, about.html.
        client().onReceivedError(shell.webview, -2, "host lookup", "http://localhost:8085/remote.html");
        assertEquals(page("about.html"), last());
        finish(page("about.html"));
        // For a page on another host the shell only hides the overlay.
        client().onReceivedError(shell.webview, -2, "host lookup", "http://other.example/x.html");
        assertFalse(shown(R.id.linLoadWeb));
    }

    @Test
    public void menuButtonPopupOpensSettingsAndAboutUsNeedsTheNetwork() throws Exception {
        // Without a hardware menu key the shell shows its own menu button, which opens a popup
        // menu.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        start();
        finish(page("index.html"));
        assertTrue(shown(R.id.btnMenu));
        shell.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(shell).getNextStartedActivity().getComponent().getClassName());

        // About us opens aboutUsUrl in another app while online. Offline it shows noNetwork and
        // starts nothing.
        shadowOf(shell).clickMenuItem(R.id.menu_aboutUs);
        assertEquals(Uri.parse(app.getString(R.string.aboutUsUrl)), shadowOf(shell).getNextStartedActivity().getData());
        Backend.network(false);
        shadowOf(shell).clickMenuItem(R.id.menu_aboutUs);
        assertEquals(app.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shell).getNextStartedActivity());
    }

    @Test
    public void backClosesAFullScreenViewThenGoesBackInHistoryThenLeaves() throws Exception {
        start();
        finish(page("index.html"));
        WebChromeClient chrome = shadowOf(shell.webview).getWebChromeClient();
        View video = new View(shell);
        boolean[] hidden = new boolean[1];
        // Showing a custom view hides the web view, and the callback sets the flag when the shell
        // asks for the custom view to close.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertFalse(shown(R.id.linWebView));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back first closes the full-screen view: it calls the callback and detaches the view.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(hidden[0]);
        assertTrue(shown(R.id.linWebView));
        assertNull(video.getParent());

        // Leaving while a full-screen view shows closes it: the page is back on return.
        chrome.onShowCustomView(video, () -> {});
        // Pausing and stopping while in full screen closes the view, so the web view is back on
        // resume.
        controller.pause().stop().restart().start().resume();
        assertTrue(shown(R.id.linWebView));
        assertNull(video.getParent());

        shadowOf(shell.webview).setCanGoBack(true);
        // With history, Back goes back once and the activity stays open.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(shell.webview).getGoBackInvocations());
        assertFalse(shell.isFinishing());

        shadowOf(shell.webview).setCanGoBack(false);
        // Without history, a full press and release finishes the activity.
        back();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void consoleMessagesGoToTheLogByLevelAndSourcelessErrorsCountAsErrors() throws Exception {
        start();
        WebChromeClient chrome = shadowOf(shell.webview).getWebChromeClient();
        // Cleared so that the assertions see only these messages.
        Logger.recentErrors = "";
        // onConsoleMessage returns true for each level shown, so the WebView treats the message as
        // handled.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("just a log", "index.html", 3, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("page broke", "index.html", 9, ConsoleMessage.MessageLevel.ERROR)));
        // A source given as the literal string "null" drops the message: it is neither logged nor
        // counted.
        assertTrue(chrome.onConsoleMessage(new ConsoleMessage("dropped", "null", 1, ConsoleMessage.MessageLevel.ERROR)));
        assertEquals("", Logger.recentErrors);
        // A null source counts as an error in recentErrors, with an empty source before the line
        // number.
        chrome.onConsoleMessage(new ConsoleMessage("no source", null, 5, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("JS Console/no source (:5)\n", Logger.recentErrors);
        // Flushed so the log file holds the lines before it is read.
        Logger.flush();
        String log = new String(Files.readAllBytes(Logger.getFile().toPath()));
        // LOG messages are written at V, and ERROR messages with a source are written at W with an
        // <Err> prefix.
        assertTrue(log.contains("V/JS Console : just a log (index.html:3)"));
        assertTrue(log.contains("W/JS Console : <Err> page broke (index.html:9)"));
        assertFalse(log.contains("dropped"));
    }
}
