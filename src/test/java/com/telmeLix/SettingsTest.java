/*
 * Checks AppSettings, the settings singleton the app fills from its settings asset through
 * SettingsParser. Before every test the instance is dropped and rebuilt from the shipped asset, so
 * each test starts from the shipped values. The first test reads those values: the feature
 * switches, aspects, colours and fonts, and the static icon lists of (drawable id, order) pairs
 * sorted by order. The second test feeds a hand-written XML text to a new SettingsParser, which
 * writes into that same instance.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.parser.SettingsParser;
import com.telmeLix.settings.AppSettings;
import com.telmeLix.settings.FontEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserAdapter;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** Settings: the shipped settings asset read through AppSettings, and a faulty file through the same parser. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;

    @Before
    public void loadShippedSettings() {
        context = RuntimeEnvironment.getApplication();
        // as StartActivity does at every start: drop the instance, then read the asset again
        AppSettings.reset();
        // Reading the asset again here means each test sees the shipped values, whatever an
        // earlier test fed in.
        AppSettings.getInstance(context);
    }

    @Test
    public void shippedFileGivesSwitchesAspectsFontsAndIconListsSortedByOrder() {
        AppSettings s = AppSettings.getInstance(context);
        // A static flag, read directly, that reports the asset was found and read.
        assertTrue(AppSettings.settingsFound);
        // Every feature switch in the shipped file is on; singlePhoto, checked next, is the one
        // that is off.
        for (boolean on : new boolean[]{s.isCollage(), s.isBlender(), s.isMirror(), s.isPip(), s.isFaceSwap(), s.isSplash(),
                s.isCollageNew(), s.isBackgroundEraser(), s.isBackground(), s.isFrame(), s.isPhoto(), s.isStickers(),
                s.isText(), s.isDraw(), s.isFlip(), s.isDuplicate()}) {
            assertTrue(on);
        }
        assertFalse(s.isSinglePhoto());
        // Aspect names come back as strings, in the order the file gives them.
        assertEquals(Arrays.asList("1:1", "3:4", "4:3", "9:16", "16:9"), s.getAspects());
        assertEquals(8, s.getColors().size());
        // getSetting gives the raw text of an element by its tag name, here a colour written
        // without a leading #.
        assertEquals("FFFFFF", s.getSetting("nativeAdsTextColor"));
        FontEntry font = s.getFonts().get(0);
        // In the shipped file the first font's display name and its file name are the same string.
        assertEquals(3, s.getFonts().size());
        assertEquals("DejaVuSerifCondensed-Bold.ttf", font.getName());
        assertEquals("DejaVuSerifCondensed-Bold.ttf", font.getFile());

        // background and frame come before the aspects in the file; sorting puts the aspect icon (100) first
        assertEquals(Arrays.asList(100, 101, 102), orders(AppSettings.backgroundIcons));
        // After sorting, the ids follow the orders: the aspect icon at 100 first, then the
        // background and frame icons.
        assertEquals(Arrays.asList(R.drawable.icon_aspect_1_1, R.drawable.icon_bgd, R.drawable.icon_frame), ids(AppSettings.backgroundIcons));
        // backgroundCount matches the three entries in backgroundIcons.
        assertEquals(3, s.backgroundCount);
        assertEquals(Arrays.asList(2, 3, 4, 5), orders(AppSettings.photoIcons));
        // singlePhoto off: add, trash and filter, then the two flips and duplicate
        assertEquals(Arrays.asList(103, 105, 106, 107, 108, 109), orders(AppSettings.singlePhotoIcons));
        // menuCount matches the six single-photo icons. That list and the toolbar share 103, 105,
        // 107, 108 and 109; only the toolbar has 104, and only the single-photo list has 106.
        assertEquals(6, s.menuCount);
        // the trash icon is added while reading singlePhoto, before add and edit
        assertEquals(Arrays.asList(103, 104, 105, 107, 108, 109), orders(AppSettings.toolbarIcons));
        assertEquals(Arrays.asList(110, 111, 112, 113, 114, 115), orders(AppSettings.drawIcons));
    }

    @Test
    public void switchNotExactlyYesIsOffAndLockedCountThatIsNoNumberIsOne() throws Exception {
        // The text is parsed on top of the shipped settings loaded in setUp, and only the elements
        // it names change.
        feed("<settings><mirror>yes</mirror><pip> YES</pip><splash>NO</splash>"
                + "<lockedFrames>many</lockedFrames><lockedStickers>5</lockedStickers><dailyUnlock></dailyUnlock></settings>");
        AppSettings s = AppSettings.getInstance(context);
        // Only the exact text YES turns a switch on: lower-case yes, YES with a leading space and
        // NO all read as off.
        assertFalse(s.isMirror());
        assertFalse(s.isPip());
        assertFalse(s.isSplash());
        // blender is not in the fed text, so it keeps the shipped value, on.
        assertTrue(s.isBlender());
        // A locked count that does not read as a whole number, such as many or empty text, becomes
        // 1; 5 is taken as written.
        assertEquals(1, locked("lockedFrames"));
        assertEquals(5, locked("lockedStickers"));
        assertEquals(1, locked("dailyUnlock"));
        // the raw text is kept as written
        assertEquals("many", s.getSetting("lockedFrames"));
    }

    /** Reads an XML text with the parser as SettingsParser.parseSettingsXml reads the asset. */
    private void feed(String xml) throws Exception {
        // getParser gives the older SAX1 Parser interface, and ParserAdapter wraps it as an
        // XMLReader so a SAX2 ContentHandler such as SettingsParser can be set on it.
        XMLReader reader = new ParserAdapter(SAXParserFactory.newInstance().newSAXParser().getParser());
        reader.setContentHandler(new SettingsParser(context));
        // parse runs synchronously, so the settings are written when it returns.
        reader.parse(new InputSource(new StringReader(xml)));
    }

    /** The locked counts have setters only; nothing in the app reads them back. */
    private int locked(String name) throws Exception {
        // getDeclaredField finds only fields declared on AppSettings itself and throws
        // NoSuchFieldException if the field is renamed; setAccessible lets getInt read it whatever
        // its access.
        Field field = AppSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(AppSettings.getInstance(context));
    }

    /**
     * Takes the order (Pair.second) of each icon and keeps list order, so the assertions see how
     * the list was sorted.
     */
    private static List<Integer> orders(ArrayList<Pair<Integer, Integer>> icons) {
        List<Integer> orders = new ArrayList<Integer>();
        for (Pair<Integer, Integer> icon : icons) {
            orders.add(icon.second);
        }
        return orders;
    }

    /**
     * Takes the drawable id (Pair.first) of each icon, in list order, to pair with the orders
     * above.
     */
    private static List<Integer> ids(ArrayList<Pair<Integer, Integer>> icons) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Pair<Integer, Integer> icon : icons) {
            ids.add(icon.first);
        }
        return ids;
    }
}
