/*
 * Checks pure rules without starting screens: CacheHandler working out which cached files have
 * expired, HeaderParser and FooterButton reading page XML, FileExtensions mapping names to types,
 * WebService comparing update dates, and Utils.parseColor. Most tests build their input in memory
 * or in temporary files. The update-date test needs the service, so it starts its own Backend and
 * stops it in a finally block.
 */
package com.priletro.zalmetra.app40_viewer;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the screens rest on: cache expiry, page XML, file types, update dates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Element xml(String s) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(s.getBytes("UTF-8"))).getDocumentElement();
    }

    /**
     * Writes the file's own name as its content and sets its modification time, which is what
     * CacheHandler compares.
     */
    private static File file(File dir, String name, long time) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
        f.setLastModified(time);
        return f;
    }

    @Test
    public void expiredFilesListsNewerAndRemoteOnlyFilesAndMarksLocalOnlyFilesForDeletion() throws Exception {
        File root = Files.createTempDirectory("cache").toFile();
        file(root, "a.html", 1000);
        file(root, "b.html", 1000);
        file(root, "sub/c.html", 1000);
        CacheHandler ch = new CacheHandler(root);
        // With no remote entries, nothing expires; local files are not marked for deletion until
        // some remote entry exists.
        assertTrue(ch.expiredFiles().isEmpty()); // nothing known remotely: nothing expires

        ch.setRemoteLog("http://h/a.html", "/Date(2000)/", "/a.html");
        ch.setRemoteLog("http://h/b.html", "/Date(1000)/", "/b.html");
        ch.setRemoteLog("http://h/d.html", "/Date(500)/", "/d.html");
        // Worked case: a.html is newer remotely (2000 against 1000), b.html has the same time and
        // is left out, sub/c.html exists only locally and maps to null, and d.html exists only
        // remotely and is kept with its URL: three entries in all.
        HashMap<String, CacheHandler.RemoteLog> expired = ch.expiredFiles();
        assertEquals(3, expired.size());
        assertEquals(2000, expired.get("/a.html").date);
        assertFalse(expired.containsKey("/b.html"));
        assertTrue(expired.containsKey("/sub/c.html"));
        assertNull(expired.get("/sub/c.html"));
        assertEquals("http://h/d.html", expired.get("/d.html").url);

        // Only the "/Date(n)/" form is read as a time; a bare number gives 0.
        ch.setRemoteLog("http://h/e.html", "2000", "/e.html");
        assertEquals(0, ch.getRemoteLogs().get("/e.html").date);
        ch.setRemoteLog("http://h/f.html", "/Date(2000+0100)/", "/f.html"); // a time-zone offset: not a plain timestamp
        assertEquals(0, ch.getRemoteLogs().get("/f.html").date);
    }

    @Test
    public void headerXmlReadsTitleIconsScalesAndPanelAndABadSizeStopsTheRest() throws Exception {
        // The title's background colour is given with spaces and a short hex, and the back icon's
        // clicked image is the literal NULL.
        HeaderParser h = new HeaderParser(xml("<header size='56'>"
                + "<title bgimg='NULL' bgcolor=' #0a0 '><text size='22' color='#123456'>Shop</text><img loc='logo.png'/></title>"
                + "<backIcon img='b.png' clickImg='NULL' scale='FitXY'/>"
                + "<homeIcon img='h.png' clickImg='h2.png' scale='center_crop'/>"
                + "<panel id='side'/></header>"));
        assertEquals(56, h.getHeaderSize());
        // The colour is trimmed and widened, so " #0a0 " becomes rgb(0, 0xaa, 0).
        assertEquals(Integer.valueOf(Color.rgb(0, 0xaa, 0)), h.getBkgColor());
        assertNull(h.getBkgImage());
        assertEquals("Shop", h.getTitle());
        assertEquals(22f, h.getTitleSize(), 0);
        assertEquals(Integer.valueOf(0xFF123456), h.getTitleColor());
        assertEquals("logo.png", h.getTitleImage());
        assertEquals("b.png", h.getBackIcon());
        assertNull(h.getBackPressedIcon());
        // Scale names are matched regardless of case and underscores, so FitXY and center_crop
        // both resolve; an unknown name falls back to FIT_CENTER.
        assertEquals(ImageView.ScaleType.FIT_XY, h.getBackScale());
        assertEquals("h2.png", h.getHomePressedIcon());
        assertEquals(ImageView.ScaleType.CENTER_CROP, h.getHomeScale());
        assertEquals("side", h.getSliderId());
        assertEquals(ImageView.ScaleType.FIT_CENTER, HeaderParser.parseScale("sideways"));

        // The size "big" cannot be parsed, which stops the parse there: the default height 48
        // stays, what was read before it is kept, and the panel after it is never read.
        HeaderParser bad = new HeaderParser(xml("<header><title bgimg='top.png'><text size='big'>T</text></title><panel id='p'/></header>"));
        assertEquals(48, bad.getHeaderSize());
        assertEquals("top.png", bad.getBkgImage());
        assertEquals("T", bad.getTitle());
        assertNull(bad.getSliderId());
    }

    @Test
    public void footerButtonXmlReadsColorsTargetTextAndUrl() throws Exception {
        FooterButton b = new FooterButton(app);
        // The url has spaces around it, the target is upper case, the clicked colour is invalid
        // and the TEXT tag is upper case, to show how each is handled.
        b.parseXML(xml("<button url=' page.html ' target='_BLANK' defaultcolor='#fff' clicked='oops'>"
                + "<TEXT size='15' defaultcolor='#000' clickedcolor='#f00'> Hi <b/> there </TEXT><img defaulturl='i.png'/></button>"));
        assertEquals("page.html", b.getUrlPath());
        assertTrue(b.isNewWindow());
        assertEquals(Integer.valueOf(Color.WHITE), b.bkgColor);
        // An invalid colour leaves the clicked background null instead of failing the whole
        // button.
        assertNull(b.bkgClickColor);
        // Text pieces are trimmed and joined without a space, so " Hi " and " there " around the
        // element become "Hithere".
        assertEquals("Hithere", b.getText().toString());
        assertEquals(15f, b.getSize(), 0);
        // The selected state uses the clicked text colour and the enabled state the default one.
        assertEquals(Color.RED, b.getTextColors().getColorForState(new int[] {android.R.attr.state_selected}, 0));
        assertEquals(Color.BLACK, b.getTextColors().getColorForState(new int[] {android.R.attr.state_enabled}, 0));
        assertEquals("i.png", b.getImgPath());

        FooterButton none = new FooterButton(app);
        none.parseXML(xml("<button url='null' target='_self'><text/></button>"));
        // A url of the literal "null" gives no URL, and _self does not open a new window.
        assertNull(none.getUrlPath());
        assertFalse(none.isNewWindow());
        assertEquals("", none.getText().toString());
    }

    @Test
    public void fileExtensionsMatchTheEndOfTheNameAndMakeViewIntents() throws Exception {
        FileExtensions ext = new FileExtensions();
        File f = Files.createTempFile("fileext", ".xml").toFile();
        // One type has an upper-case MIME type and the other an empty one.
        Files.write(f.toPath(), "<types><type ext='.pdf' name='PDF' mime='Application/PDF'/><type ext='.txt' name='Text' mime=''/></types>".getBytes());
        ext.parseFileInfo(f);
        assertEquals("PDF", ext.getExtInfo("guide.pdf").typeName);
        // The extension match is case-sensitive and anchored to the end of the name.
        assertNull(ext.getExtInfo("guide.PDF"));
        assertNull(ext.getExtInfo("guide.pdf.html"));
        assertNull(ext.getExtInfo((String) null));
        assertNull(ext.getExtInfo(Uri.parse("http://localhost:8085")));
        // The query string is ignored when matching, and the MIME type comes back in lower case.
        Intent pdf = ext.getIntentForUri(Uri.parse("http://localhost:8085/docs/guide.pdf?x=1"));
        assertEquals("application/pdf", pdf.getType());
        Intent txt = ext.getIntentForUri(Uri.parse("file:///sdcard/notes.txt"));
        // An empty MIME type gives a VIEW intent with the data but no type.
        assertNull(txt.getType());
        assertEquals(Uri.parse("file:///sdcard/notes.txt"), txt.getData());

        // Parsing a file that does not exist keeps the types already loaded.
        ext.parseFileInfo(new File(f.getParentFile(), "missing.xml"));
        assertNotNull(ext.getExtInfo("guide.pdf"));
    }

    @Test
    public void lastUpdateFlagsCompareWithTheStoredDatesAndAFailedCallGivesNoFlags() throws Exception {
        Backend backend = new Backend();
        try {
            // Every server file of the app gets time 5000: lastUpdate 5000 equals it, so flags[0]
            // is false, and lastInfoUpdate 4999 is older, so flags[1] is true and 5000 is stored
            // as newUpdateInfo.
            backend.stamp("anm0012", 5000);
            Utils.getSettingsPrefs(app).edit().putString("aid", "anm0012")
                    .putLong("lastUpdate", 5000).putLong("lastInfoUpdate", 4999).commit();
            boolean[] flags = WebService.getAppLastUpdate(app);
            assertFalse(flags[0]);
            assertTrue(flags[1]);
            assertEquals(5000, Utils.getSettingsPrefs(app).getLong("newUpdateInfo", 0));
            assertFalse(Utils.getSettingsPrefs(app).contains("newUpdate"));

            Utils.getSettingsPrefs(app).edit().putString("aid", "unknown").commit();
            // A failed call returns an empty array, so callers get no flags instead of false ones.
            assertEquals(0, WebService.getAppLastUpdate(app).length);
            // parseDate gives -1 for any other format, an offset included, whereas setRemoteLog
            // stores 0 for the same input.
            assertEquals(-1, WebService.parseDate("2024-01-01"));
            assertEquals(-1, WebService.parseDate("/Date(5000+0100)/"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void shortColorsAreWidenedAndOtherBadColorsThrow() {
        // Each digit of a three-digit colour is doubled, so "#F0A" is ff00aa.
        assertEquals(Color.rgb(0xff, 0x00, 0xaa), Utils.parseColor("#F0A"));
        try {
            Utils.parseColor("#12345");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            Utils.parseColor("#12g");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
