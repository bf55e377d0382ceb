/*
 * Tests the shell's side screens and push handling against a Backend server, with the demo app
 * anm0012 set up as the current app and copyFiles true before each test. Screens are driven mostly
 * through click, which finds a control by its visible text or description the way a user would.
 * Results are checked through started intents, toasts, shared preferences and files the server
 * writes to its data folder. One test replaces the server midway; the new instance is stored back
 * in the field so tearDown stops that one.
 */
package com.priletro.zalmetra.app40_viewer;

import static com.priletro.zalmetra.app40_viewer.Backend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import java.util.ArrayList;

import zalmetra.sec.mta5405.R;

/** Settings, feedback, error-log upload, push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackPushTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = Utils.getSettingsPrefs(app);
    /**
     * The GCM helper keeps its registration in its own preferences file, apart from the app
     * settings.
     */
    private final SharedPreferences gcm = app.getSharedPreferences(GCMHelper.GCM_PREF_FILE, Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        // Every server file of anm0012 gets the time WebShellTest.BUNDLED before any shell opens.
        backend.stamp("anm0012", WebShellTest.BUNDLED);
        settings.edit().putString("aid", "anm0012").putBoolean("copyFiles", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private static String read(File f) throws Exception {
        // A missing file reads as an empty string, so waitFor conditions can poll before the
        // server has written it.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    private ActivityController<WebShellActivity> shell() throws Exception {
        ActivityController<WebShellActivity> c = Robolectric.buildActivity(WebShellActivity.class).setup();
        // The shell counts as ready once its WebView has loaded some URL.
        waitFor(() -> shadowOf(c.get().webview).getLastLoadedUrl() != null);
        return c;
    }

    /** Clicks the view that shows this text, or has it as its description, as a user does. */
    private static void click(Activity a, int label) {
        String text = a.getString(label);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also returns partial matches, so the next step keeps only views whose
        // text or description equals the label exactly.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(v -> !text.equals(String.valueOf(v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription())));
        assertEquals(1, found.size());
        // performClick returns true only when a click listener is set, so a label with nothing
        // behind it fails here.
        assertTrue(found.get(0).performClick());
    }

    private void fill(Activity a, String name, String email, String subject, String comments) {
        ((EditText) a.findViewById(R.id.txtFrom)).setText(name);
        ((EditText) a.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) a.findViewById(R.id.txtSubject)).setText(subject);
        ((EditText) a.findViewById(R.id.txtComments)).setText(comments);
    }

    @Test
    public void settingsShowAndSaveTheTogglesAndOpenTheirLinks() throws Exception {
        // Toggle values and stored share and more-apps texts are set up to check that the screen
        // shows what is saved.
        settings.edit().putBoolean("updateStart", true).putBoolean("allowZoom", false)
                .putString("moreAppsUrl", "http://localhost:8085/stored-apps.html")
                .putString("shareSubject", "Subject kept").putString("shareContent", "Text kept").commit();
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        ToggleButton updateStart = (ToggleButton) s.findViewById(R.id.tglUpdateStart);
        ToggleButton zoom = (ToggleButton) s.findViewById(R.id.tglAllowZoom);
        assertTrue(updateStart.isChecked());
        assertFalse(zoom.isChecked());
        assertEquals("1.0", ((TextView) s.findViewById(R.id.txtVersionNumber)).getText().toString());
        assertEquals("ZalmeTra Viewer Settings", ((TextView) s.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(s.findViewById(R.id.linViewInBrowser).isShown());

        click(s, R.string.aboutUs);
        assertEquals(Uri.parse(app.getString(R.string.aboutUsUrl)), shadowOf(s).getNextStartedActivity().getData());
        click(s, R.string.onlinemode);
        assertEquals(Uri.parse(app.getString(R.string.appHost)), shadowOf(s).getNextStartedActivity().getData());
        click(s, R.string.more_apps);
        assertEquals(Uri.parse("http://localhost:8085/stored-apps.html"), shadowOf(s).getNextStartedActivity().getData());
        click(s, R.string.app_name); // the logo
        assertEquals(Uri.parse(app.getString(R.string.logoClickURL)), shadowOf(s).getNextStartedActivity().getData());
        click(s, R.string.share);
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject kept", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text kept", share.getStringExtra(Intent.EXTRA_TEXT));
        click(s, R.string.feedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // An error is logged first, so the crash report has a known line to contain.
        Logger.e("SettingsTest", "a line for the crash report");
        click(s, R.string.settings_SendCrash);
        Intent report = shadowOf(s).getNextStartedActivity();
        assertEquals(app.getString(R.string.emailLogTo), report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The report text holds the logged line in the "E/tag : message" form.
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("E/SettingsTest : a line for the crash report"));

        updateStart.performClick();
        zoom.performClick();
        // The toggles are saved when the screen pauses, not when clicked.
        c.pause();
        assertFalse(settings.getBoolean("updateStart", true));
        assertTrue(settings.getBoolean("allowZoom", false));

        // Offline, every link and the reset only toast noNetwork; nothing starts and the screen
        // stays open.
        Backend.network(false);
        for (int label : new int[] {R.string.aboutUs, R.string.onlinemode, R.string.more_apps, R.string.app_name,
                R.string.feedback, R.string.settings_Reset}) {
            ShadowToast.reset();
            click(s, label);
            assertEquals(app.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(s).getNextStartedActivity());
        assertFalse(s.isFinishing());
    }

    @Test
    public void forceUpdateReturnsToTheShellWhichDownloadsEverythingAgainAndAppliesZoom() throws Exception {
        File cache = Utils.getAppCache(app);
        // extra.html exists only in the cache, so a full update has to delete it.
        Files.write(new File(cache, "extra.html").toPath(), "not on the server".getBytes());
        settings.edit().putBoolean("allowZoom", false).commit();
        WebShellActivity shell = shell().get();
        assertFalse(shell.webview.getSettings().getBuiltInZoomControls());
        // about.html is changed locally, so a full update has to replace it with the server's
        // copy.
        Files.write(new File(cache, "about.html").toPath(), "changed here".getBytes());
        // index.html is listed, but the service refuses to serve it: it links out of the app's folder.
        File listed = new File(backend.data, "anm0012/content/index.html");
        File outside = new File(backend.data, "outside.html");
        Files.move(listed.toPath(), outside.toPath());
        Files.createSymbolicLink(listed.toPath(), outside.toPath());
        shadowOf(shell).clickMenuItem(R.id.menu_settings);
        // Settings are opened for a result, so the reset's result code can come back to this
        // shell.
        Intent toSettings = shadowOf(shell).getNextStartedActivityForResult().intent;

        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        SettingsActivity s = c.get();
        s.findViewById(R.id.tglAllowZoom).performClick();
        click(s, R.string.settings_Reset);
        // Reset finishes the settings screen at once with RESULT_FORCE_UPDATE.
        assertTrue(s.isFinishing());
        c.pause();
        assertEquals(SettingsActivity.RESULT_FORCE_UPDATE, shadowOf(s).getResultCode());

        // The result is delivered by hand, since Robolectric does not return it to the shell.
        shadowOf(shell).receiveResult(toSettings, SettingsActivity.RESULT_FORCE_UPDATE, null);
        // The zoom toggle from settings is applied when the shell gets the result.
        assertTrue(shell.webview.getSettings().supportZoom());
        assertTrue(shell.webview.getSettings().getBuiltInZoomControls());
        waitFor(() -> shell.updateTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(read(new File(backend.data, "anm0012/content/about.html")), read(new File(cache, "about.html")));
        assertTrue(new File(cache, "news.html").exists());
        assertFalse(new File(cache, "extra.html").exists());
        // index.html is still in the cache even though the server refused to serve it during the
        // update.
        assertTrue(new File(cache, "index.html").exists());
    }

    @Test
    public void feedbackIsSentToTheServiceAndTheFormCloses() throws Exception {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        fill(f, "Ann", "ann@example.com", "Nice", "Works well");
        click(f, R.string.send);
        waitFor(f::isFinishing);
        assertEquals(app.getString(R.string.feedbackSent), ShadowToast.getTextOfLatestToast());
        String stored = read(new File(backend.data, "anm0012/feedback.txt"));
        assertTrue(stored.contains("sCustomerEmail: ann@example.com"));
        assertTrue(stored.contains("sComments: Works well"));
        // The server writes the feedback to feedback.txt as "name: value" lines, including the
        // owner email from the app's resources.
        assertTrue(stored.contains("sAppOwnerEmail: " + app.getString(R.string.emailTo)));
    }

    @Test
    public void feedbackNeedsEveryFieldKeepsTheFormOnFailureAndCancelCloses() throws Exception {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // A subject of spaces only counts as empty.
        fill(f, "Ann", "ann@example.com", "   ", "Works well");
        click(f, R.string.send);
        assertEquals(app.getString(R.string.fieldsEmpty), ShadowToast.getTextOfLatestToast());

        // An unknown aid makes the send fail; the form stays open with its text kept.
        settings.edit().putString("aid", "unknown").commit();
        fill(f, "Ann", "ann@example.com", "Nice", "Works well");
        click(f, R.string.send);
        waitFor(() -> app.getString(R.string.errorFeedback).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(f.isFinishing());
        assertEquals("Works well", ((EditText) f.findViewById(R.id.txtComments)).getText().toString());

        click(f, R.string.cancel);
        assertTrue(f.isFinishing());
    }

    @Test
    public void errorsLoggedInTheShellAreSentWhenItPausesOnlineAndClearedOnlyAfterSuccess() throws Exception {
        ActivityController<WebShellActivity> c = shell();
        // Clears errors left by earlier code, so only this test's error is looked for.
        Logger.recentErrors = "";
        Backend.network(false);
        Logger.e("Test", "first <failure> & more");
        // Pausing offline keeps the error instead of sending it.
        c.pause();
        assertTrue(Logger.recentErrors.contains("first <failure>"));

        c.resume();
        Backend.network(true);
        // Now online but with no server: the send fails.
        backend.stop();
        c.pause();
        Backend.drain(); // the send has failed
        assertTrue(Logger.recentErrors.contains("first <failure>"));

        // The new server points wsURL at itself, so the next pause sends to it.
        backend = new Backend();
        c.resume().pause();
        File log = new File(backend.data, "errorlog.txt");
        // The server stores the error with <, > and & escaped as XML entities.
        waitFor(() -> read(log).contains("Test/first &lt;failure&gt; &amp; more"));
        assertTrue(read(log).contains("sAppId: anm0012"));
        // The errors are cleared only after the send has succeeded.
        waitFor(() -> Logger.recentErrors.isEmpty());
    }

    @Test
    public void shellStartRegistersForPushAndKeepsTheIdForAWeek() throws Exception {
        gcm.edit().clear().commit();
        long before = System.currentTimeMillis();
        shell();
        waitFor(() -> gcm.contains(GCMHelper.GCM_REG_KEY));
        assertFalse(gcm.getString(GCMHelper.GCM_REG_KEY, "").isEmpty());
        assertEquals(1, gcm.getInt(GCMHelper.LAST_GCM_REG_VER_KEY, 0));
        long expires = gcm.getLong(GCMHelper.LAST_GCM_REG_EXPIRE_KEY, 0);
        // The expiry has to fall between the start and end of the test plus
        // REG_EXPIRATION_TIME_MILLIS, which proves it is set from the time of registering.
        assertTrue(expires >= before + GCMHelper.REG_EXPIRATION_TIME_MILLIS && expires <= System.currentTimeMillis() + GCMHelper.REG_EXPIRATION_TIME_MILLIS);
    }

    @Test
    public void keptRegistrationIsReusedUntilItExpiresOrTheVersionChanges() throws Exception {
        Activity host = Robolectric.buildActivity(LoadDemoActivity.class).setup().get();
        gcm.edit().putString(GCMHelper.GCM_REG_KEY, "kept").putInt(GCMHelper.LAST_GCM_REG_VER_KEY, 1)
                .putLong(GCMHelper.LAST_GCM_REG_EXPIRE_KEY, System.currentTimeMillis() + 60000).commit();
        GCMHelper valid = new GCMHelper(host);
        valid.registerIfNeeded();
        // A valid registration starts no task but still sets up cbhelper.
        assertNull(valid.gcmRegistrationTask);
        assertNotNull(valid.cbhelper);

        gcm.edit().putLong(GCMHelper.LAST_GCM_REG_EXPIRE_KEY, System.currentTimeMillis() - 1).commit();
        GCMHelper expired = new GCMHelper(host);
        // An expired registration reads as empty, and registerIfNeeded replaces it.
        assertEquals("", expired.getRegistrationId());
        expired.registerIfNeeded();
        waitFor(() -> !"kept".equals(gcm.getString(GCMHelper.GCM_REG_KEY, "kept")));

        // A stored version of 0 differs from the current version 1, so the kept ID reads as empty.
        gcm.edit().putInt(GCMHelper.LAST_GCM_REG_VER_KEY, 0).commit();
        assertEquals("", new GCMHelper(host).getRegistrationId());
    }

    @Test
    public void pushMessagePostsANotificationThatOpensItsPageInTheShell() {
        // The broadcast goes through the manifest receiver, and idling the looper lets it post the
        // notification.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "New content is here").putExtra("page", "/news.html"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID);
        assertEquals("New content is here", n.tickerText.toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertEquals("New content is here", shadowOf(n).getContentText().toString());
        assertNotNull(n.extras.get(Notification.EXTRA_LARGE_ICON));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebShellActivity.class.getName(), open.getComponent().getClassName());
        // The page "/news.html" reaches the shell without its leading slash.
        assertEquals("news.html", open.getStringExtra("showpage"));
    }

    @Test
    public void pushMessageWithAUrlOpensLaunchUriBadPagesAreDroppedOtherTypesIgnored() {
        // Calls onReceive directly, so each intent's handling can be checked one at a time.
        GCMBroadcastReceiver receiver = new GCMBroadcastReceiver();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiver.onReceive(app, new Intent().putExtra("contentTitle", "Sale").putExtra("contentText", "Today only")
                .putExtra("tickerText", "Sale!").putExtra("url", "http://localhost:8085/sale.html"));
        Notification n = shadowOf(nm).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID);
        assertEquals("Sale!", n.tickerText.toString());
        assertEquals("Sale", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchURIActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost:8085/sale.html", open.getStringExtra("URI"));

        // A page path with ".." is dropped, so the notification opens the shell with no page.
        receiver.onReceive(app, new Intent().putExtra("message", "x").putExtra("page", "../shared_prefs/x.xml"));
        assertFalse(shadowOf(shadowOf(nm).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID).contentIntent)
                .getSavedIntent().hasExtra("showpage"));

        nm.cancelAll();
        // A deleted_messages type posts nothing, even with a message present.
        receiver.onReceive(app, new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "x"));
        assertEquals(0, shadowOf(nm).size());
    }
}
