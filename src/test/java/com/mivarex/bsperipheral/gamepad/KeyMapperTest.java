/*
 * Robolectric tests of BsGamePadMapper on its own, outside the engine. Each test writes the
 * downloaded or user key-map XML into the app's files dir and builds a fresh mapper for a
 * 1080×2340 screen and both pads. It loads an app and checks the key map, the rotations per
 * product and the right pad's mouse setting through their string forms. Saves run on AsyncTask's
 * serial executor, so tests wait on awaitWrites() before reading files back. EngineJobsTest reuses
 * the fixtures, rewriting their screen size.
 */
package com.mivarex.bsperipheral.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.util.ArrayMap;

import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.AdvancedMouseSetting;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPad;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPadMap;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPadMapList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The key-map store (BsGamePadMapper): which file a key map, rotation and mouse setting come from,
 * and what a save or reset leaves in files/bsgamepadmapper_user.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyMapperTest {
    /**
     * The two pad names joined by '-', which is the element name under the app in both fixtures.
     */
    static final String PADS = "MIVAREX_H66L-MIVAREX_H66R";

    /** A downloaded key map in the format of the config server (engine notes, Appendix A). */
    static final String DOWNLOADED = "<W1080H2340 version=\"3.0\">"
            + "<keytest><MIVAREX_H66L-MIVAREX_H66R rotation=\"0-270\">"
            + "<map key=\"258:96+258:97\" value=\"300.0-400.0-0.0-0+500.0-400.0-0.0-0\" mode=\"1\"/>"
            + "<map key=\"258:-3\" value=\"300.0-700.0-200.0-0\"/>"
            + "<adv key=\"259:-4\" sensitivity=\"2.0-1.5-6-2\" gamemouse=\"+259:103+:3\"/>"
            + "</MIVAREX_H66L-MIVAREX_H66R></keytest></W1080H2340>";

    /** The user's own key map: one map and a rotation, no mouse setting. */
    static final String USER = "<W1080H2340 version=\"3.0\">"
            + "<keytest><MIVAREX_H66L-MIVAREX_H66R rotation=\"270-0\">"
            + "<map key=\"259:99\" value=\"800.0-200.0-0.0-0\"/>"
            + "</MIVAREX_H66L-MIVAREX_H66R></keytest></W1080H2340>";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void userFileWinsOverDownloadedFileOverDefaults() throws Exception {
        // With no files, the built-in defaults apply: rotation 0 for both products and 14 map
        // entries.
        BsGamePadMapper mapper = load("keytest");
        assertEquals("{258=0, 259=0}", mapper.getGameDeviceRotationMapper().toString());
        List<String> defaults = keyMap(mapper);
        assertEquals(14, defaults.size());
        assertTrue(defaults.contains("258:96 -> 300.0,400.0,0.0 mode 0"));
        assertTrue(defaults.contains("259:-4 -> 800.0,700.0,200.0 mode 0"));
        // In mouse() form: sensitivities 1.0 and 1.0, chirality 5, stability 3, game mouse off,
        // switch key 259:105.
        assertEquals("1.0-1.0-5-3 off 259:105 swift false 0", mouse(mapper));

        write(Constant.GAMEPAD_KEYMAP_FILE, DOWNLOADED);
        mapper = load("keytest");
        // rotation="0-270" gives the first value to product 258 and the second to 259.
        assertEquals("{258=0, 259=270}", mapper.getGameDeviceRotationMapper().toString());
        assertEquals(Arrays.asList(
                "258:-3 -> 300.0,700.0,200.0 mode 0",
                "258:96+258:97 -> 300.0,400.0,0.0 500.0,400.0,0.0 mode 1"), keyMap(mapper));
        // sensitivity="2.0-1.5-6-2" appears in the same order as horizontal, vertical, chirality
        // and stability. The gamemouse attribute turns game mouse on with switch key 259:103,
        // swift true and sensitivity 3.
        assertEquals("2.0-1.5-6-2 on 259:103 swift true 3", mouse(mapper));

        // Each part falls back on its own: the user file has no mouse setting.
        write(Constant.GAMEPAD_USER_KEYMAP_FILE, USER);
        // The user file wins for rotation ("270-0") and for the key map, which shrinks to its
        // single entry.
        mapper = load("keytest");
        assertEquals("{258=270, 259=0}", mapper.getGameDeviceRotationMapper().toString());
        assertEquals(Collections.singletonList("259:99 -> 800.0,200.0,0.0 mode 0"), keyMap(mapper));
        assertEquals("2.0-1.5-6-2 on 259:103 swift true 3", mouse(mapper));

        // An app in neither file, or files for another screen size, get the defaults.
        assertEquals(defaults, keyMap(load("com.example.other")));
        // A 720×1280 mapper matches neither file's root, so it gets the defaults too.
        assertEquals(defaults, keyMap(load("keytest", 720, 1280)));
    }

    @Test
    public void savedKeyMapReadsBackAndResetReturnsToTheDownloadedOne() throws Exception {
        write(Constant.GAMEPAD_KEYMAP_FILE, DOWNLOADED);
        BsGamePadMapper mapper = load("keytest");

        // What the editor and the advanced settings do on Save.
        mapper.cleanGamePadKeyMapper();
        // The editor's save: clear, then one set per entry. Here that is a two-key boost entry and
        // a single key in normal mode; the boost mode is written as mode="2".
        mapper.setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(259, 96), new ButtonPad(259, 97))),
                new ButtonPadMapList(new ArrayList<>(Arrays.asList(new ButtonPadMap(700, 300, 0, 0),
                        new ButtonPadMap(900, 300, 0, 0))), ButtonPadMapList.MODE_BOOST));
        mapper.setGamePadKeyMapper(new ArrayList<>(Collections.singletonList(new ButtonPad(258, -3))),
                new ButtonPadMapList(new ArrayList<>(Collections.singletonList(new ButtonPadMap(350, 650, 250, 0))),
                        ButtonPadMapList.MODE_NORMAL));
        // The map part is saved here and the advanced part after the rotation and mouse changes;
        // both writes queue on the serial executor.
        mapper.syncGamePadMapper(BsGamePadMapper.SAVE_MAP_SETTING);
        // Only the left pad's rotation changes; the right pad keeps 270 from the downloaded file,
        // hence "270-270" below.
        mapper.setGamePadRotation("MIVAREX_H66L", 270);
        // The setting object is changed in place and then written by SAVE_ADVANCE_SETTING.
        AdvancedMouseSetting setting = mapper.getAdvancedMouseSetting(new ButtonPad(259, ButtonPad.MOUSE_TRACKER));
        setting.setMouseHorizontalSensitivity(3.5f);
        setting.setMouseChirality(7);
        setting.setGameMouse(true, new ButtonPad(259, 102), false);
        setting.setGameMouseSensitivity(-2);
        mapper.syncGamePadMapper(BsGamePadMapper.SAVE_ADVANCE_SETTING);
        awaitWrites();

        String xml = read(Constant.GAMEPAD_USER_KEYMAP_FILE);
        assertTrue(xml, xml.contains("<W1080H2340 version=\"3.0\"><keytest><MIVAREX_H66L-MIVAREX_H66R"));
        assertTrue(xml, xml.contains("rotation=\"270-270\""));
        assertTrue(xml, xml.contains("key=\"259:96+259:97\""));
        assertTrue(xml, xml.contains("value=\"700.0-300.0-0.0-0+900.0-300.0-0.0-0\""));
        assertTrue(xml, xml.contains("mode=\"2\""));
        BsGamePadMapper reread = load("keytest");
        assertEquals("{258=270, 259=270}", reread.getGameDeviceRotationMapper().toString());
        assertEquals(keyMap(mapper), keyMap(reread));
        // On read-back, horizontal 3.5 replaces 2.0 and chirality becomes 7, with switch key
        // 259:102, swift false and sensitivity -2. Vertical 1.5 and stability 2 are unchanged from
        // the downloaded file.
        assertEquals("3.5-1.5-7-2 on 259:102 swift false -2", mouse(reread));

        // Resetting the map part returns to the downloaded file's two entries; the rotation and
        // the mouse setting stay as saved, as the checks below show.
        reread.resetGamePadMapper(BsGamePadMapper.RESET_MAP_SETTING);
        assertEquals(2, keyMap(reread).size());
        assertTrue(keyMap(reread).contains("258:-3 -> 300.0,700.0,200.0 mode 0"));
        awaitWrites();
        // After the reset, the user file holds no map entries.
        assertFalse(read(Constant.GAMEPAD_USER_KEYMAP_FILE).contains("<map"));
        BsGamePadMapper afterReset = load("keytest");
        assertEquals(keyMap(reread), keyMap(afterReset));
        assertEquals("{258=270, 259=270}", afterReset.getGameDeviceRotationMapper().toString());
        assertEquals("3.5-1.5-7-2 on 259:102 swift false -2", mouse(afterReset));
    }

    @Test
    public void saveQueuedBeforeALoadFromTheDownloadedFileStillWritesTheUserFile() throws Exception {
        write(Constant.GAMEPAD_KEYMAP_FILE, DOWNLOADED);
        BsGamePadMapper mapper = load("keytest");
        // This task holds the serial executor until the latch opens, so the save queued by
        // setGamePadRotation cannot run before the load below.
        CountDownLatch saving = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                saving.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });

        mapper.setGamePadRotation("MIVAREX_H66L", 90);
        // Before the save runs, the game comes back: there is no user file yet, so the load falls
        // back on the downloaded one.
        mapper.loadXml("keytest", PADS);
        saving.countDown();
        awaitWrites();

        // The pending save must go to the user file, leaving the downloaded file exactly as
        // written.
        assertEquals(DOWNLOADED, read(Constant.GAMEPAD_KEYMAP_FILE));
        assertTrue(new File(context.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE).exists());
    }

    @Test
    public void saveOverAUserFileForAnotherScreenSizeWritesThisScreenSize() throws Exception {
        // A user file written for 720×1280 doesn't match this mapper's screen, so the load gives
        // rotations {258=0, 259=0}.
        write(Constant.GAMEPAD_USER_KEYMAP_FILE, USER.replace("W1080H2340", "W720H1280"));
        BsGamePadMapper mapper = load("keytest");

        // Setting the left pad to 90 must produce {258=90, 259=0} on reload, which a file section
        // for 720×1280 could not supply.
        mapper.setGamePadRotation("MIVAREX_H66L", 90);
        awaitWrites();

        assertEquals("{258=90, 259=0}", load("keytest").getGameDeviceRotationMapper().toString());
    }

    @Test
    public void rotationReadsFromAVersion2FileWhoseDeviceHasMaps() throws Exception {
        // The root's version becomes 2.0; rotation is still read, and the device element keeps its
        // map.
        write(Constant.GAMEPAD_USER_KEYMAP_FILE, USER.replace("3.0", "2.0"));

        BsGamePadMapper mapper = load("keytest");

        assertEquals("{258=270, 259=0}", mapper.getGameDeviceRotationMapper().toString());
        assertEquals(Collections.singletonList("259:99 -> 800.0,200.0,0.0 mode 0"), keyMap(mapper));
    }

    private BsGamePadMapper load(String app) {
        // 1080×2340 matches the fixtures' W1080H2340 root.
        return load(app, 1080, 2340);
    }

    private BsGamePadMapper load(String app, int width, int height) {
        // A new mapper per call means nothing carries over between loads except the files.
        BsGamePadMapper mapper = new BsGamePadMapper(context,
                new File(context.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE), width, height);
        mapper.loadXml(app, PADS);
        return mapper;
    }

    private void write(String name, String xml) throws Exception {
        Files.write(new File(context.getFilesDir(), name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** Saves run one after another on AsyncTask's serial executor; this waits for those queued. */
    private static void awaitWrites() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The executor runs tasks one at a time in order, so this task runs only after every save
        // queued before it; the wait gives up after 10 s.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Each entry as "keys -> x,y,r ... mode m", sorted. */
    static List<String> keyMap(BsGamePadMapper mapper) {
        List<String> entries = new ArrayList<>();
        ArrayMap<ArrayList<ButtonPad>, ButtonPadMapList> map = mapper.getGamePadKeyMapper();
        for (int i = 0; i < map.size(); i++) {
            StringBuilder entry = new StringBuilder();
            for (ButtonPad pad : map.keyAt(i)) {
                // Keys are joined by '+' as productId:keyCode, e.g. "258:96+258:97".
                entry.append(entry.length() == 0 ? "" : "+").append(pad.getProductId()).append(':').append(pad.getKeyCode());
            }
            entry.append(" ->");
            ButtonPadMapList list = map.valueAt(i);
            for (int j = 0; j < list.size(); j++) {
                entry.append(' ').append(list.get(j).getCenterX()).append(',').append(list.get(j).getCenterY())
                        .append(',').append(list.get(j).getRadius());
            }
            entries.add(entry.append(" mode ").append(list.getMode()).toString());
        }
        // Sorted so that comparisons don't depend on the map's internal order.
        Collections.sort(entries);
        return entries;
    }

    /** The right pad's mouse setting as "h-v-chirality-stability on|off switchKey swift s sensitivity". */
    private static String mouse(BsGamePadMapper mapper) {
        // Always reads the mouse-tracker entry of product 259, the right pad.
        AdvancedMouseSetting s = mapper.getAdvancedMouseSetting(new ButtonPad(259, ButtonPad.MOUSE_TRACKER));
        return s.getMouseHorizontalSensitivity() + "-" + s.getMouseVerticalSensitivity() + "-"
                + s.getMouseChirality() + "-" + s.getMouseStability()
                + (s.getGameMouseEnabled() ? " on " : " off ")
                + s.getSwitchKey().getProductId() + ":" + s.getSwitchKey().getKeyCode()
                + " swift " + s.getSwiftSwitch() + " " + s.getGameMouseSensitivity();
    }
}
