/*
 * Keeps gamepad settings for the current app and device combination in memory and saves them to
 * XML files. There are three parts: a rotation per product id, touch-point maps for each key
 * combination, and mouse settings for each tracker pad. Loading goes through loadXml. It tries the
 * user file and then the bundled file, and pull-parses the screen-size root, then the app element,
 * then the device element, picking a parser by the root's version attribute. Any part neither file
 * supplies is filled from built-in defaults. Saves and resets are queued on AsyncTask's serial
 * executor; saveXml merges one part into the user file as a DOM and commits it through AtomicFile.
 * buildBitSet turns key combinations into bit sets over a sorted pad list, and the shared maps are
 * guarded by the instance lock.
 */
package com.mivarex.bsperipheral.gamepad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance serves one screen size, fixed at construction. The current app and device names are
 * static, so every instance reads and writes under the names last set by any of them.
 */
public class BsGamePadMapper {
    /**
     * The type codes are ordered so code can use arithmetic on them. Every reset code is greater
     * than SAVE_ADVANCE_SETTING, and subtracting RESET_ROTATION from a reset code gives the
     * matching load code, e.g. RESET_ADVANCE_SETTING 8 minus 6 is 2, LOAD_ADVANCE_SETTING.
     */
    public static final int LOAD_ROTATION = 0;
    public static final int LOAD_MAP_SETTING = 1;
    public static final int LOAD_ADVANCE_SETTING = 2;

    public static final int SAVE_ROTATION = 3;
    public static final int SAVE_MAP_SETTING = 4;
    public static final int SAVE_ADVANCE_SETTING = 5;

    public static final int RESET_ROTATION = 6;
    public static final int RESET_MAP_SETTING = 7;
    public static final int RESET_ADVANCE_SETTING = 8;

    private static final String TAG = "BsGamePadMapper";
    /**
     * Static and set by loadAppXml. A queued save reads it when it runs, so it writes under
     * whatever name is current at that moment.
     */
    private static String mCurrentAppName;
    /**
     * The full '-' joined device string, which also names the device element in the XML;
     * saveKeyMap replaces null with "default".
     */
    private static String mCurrentDevice;
    private Context mContext;
    /**
     * The device string split on '-', rebuilt by setCurrentDeviceList.
     */
    private ArrayList<String> mCurrentDeviceList = new ArrayList<>();
    /**
     * Product id to rotation value; saveDeviceRotation writes the values in this map's index
     * order.
     */
    private final ArrayMap<Integer, Integer> mGameDeviceRotationMapper = new ArrayMap<>();
    /**
     * Key combination to its touch maps. Keys are list objects whose pads are hashed by identity,
     * so two lists built from separate but equal-looking pads are two entries.
     */
    private final ArrayMap<ArrayList<ButtonPad>, ButtonPadMapList> mGamePadKeyMapper = new ArrayMap<>();
    /**
     * Advanced settings per mouse-tracker pad. getAdvancedMouseSetting searches it by product id
     * and key code rather than by map lookup.
     */
    private final ArrayMap<ButtonPad, AdvancedMouseSetting> mGameMouseSettingMapper=new ArrayMap<>();

    /**
     * Every distinct pad used by any key combination, each listed once. After resortGamePadKey,
     * its order gives the bit positions buildBitSet uses.
     */
    private final Vector<ButtonPad> mGamePadKeyVector = new Vector<>();
    /**
     * Root element name for this screen, e.g. width 1080 and height 2340 give "W1080H2340"; a file
     * whose root has another name is not read as this screen's data.
     */
    private String mScreenSize;
    /**
     * The file loads read from; setFile switches it between the user file and the bundled one.
     */
    private AtomicFile mFile;
    private Handler mHandler = new Handler();

    public BsGamePadMapper(Context context, File file, int width, int height) {
        mContext = context;
        mFile = new AtomicFile(file);
        // Locale.US keeps the digits ASCII, so the tag name does not change with the device locale
        // and stays a valid XML name.
        mScreenSize = String.format(Locale.US, "W%dH%d", width, height);
    }

    /**
     * Runs saveXml off the calling thread. SERIAL_EXECUTOR runs queued tasks one at a time in
     * order, so two saves never merge into the file at once, and a later save parses the output of
     * an earlier one.
     */
    private void addWriteRunner(Integer type) {
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... integers) {
                // The boolean result of saveXml is dropped; failures show only as printed stack
                // traces.
                saveXml(integers[0]);
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, type);
    }

    /**
     * Returns the path loads currently read, which may be the bundled file after loadXml fell back
     * to it.
     */
    public File getFile() {
        return mFile.getBaseFile();
    }

    /**
     * Sets rotation 0 for each known name in the device string, skips unknown names and keeps
     * entries for other products. The device string must be set, since it is split here.
     */
    public void loadDefaultRotation() {
        String[] devices = mCurrentDevice.split("-");
        for (int i = 0; i < devices.length; i++) {
            String device = devices[i];
            switch (device) {
                case Constant.BS_GAMEPAD2_DEVICENAME:
                    mGameDeviceRotationMapper.put(Constant.BS_GAMEPAD2_PRODUCT_ID,0);
                    break;
                case Constant.BS_GAMEPAD3_DEVICENAME:
                    mGameDeviceRotationMapper.put(Constant.BS_GAMEPAD3_PRODUCT_ID,0);
                    break;
                case Constant.BS_GAMEPAD1_DEVICENAME:
                    mGameDeviceRotationMapper.put(Constant.BS_GAMEPAD1_PRODUCT_ID,0);
                    break;
            }
        }
    }
    /**
     * Only the BS_GAMEPAD3 device gets a default: an AdvancedMouseSetting with its field defaults,
     * keyed on that product's MOUSE_TRACKER pad. Other names add nothing.
     */
    public void loadDefaultMouseSetting() {
        String[] devices = mCurrentDevice.split("-");
        for (int i = 0; i < devices.length; i++) {
            String device = devices[i];
            switch (device) {
                case Constant.BS_GAMEPAD3_DEVICENAME:
                    mGameMouseSettingMapper.put(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID,ButtonPad.MOUSE_TRACKER),new AdvancedMouseSetting());
                    break;
            }
        }
    }

    /**
     * Adds one single-key entry per button for every known name in mCurrentDevice, e.g.
     * "MIVAREX_H66L-MIVAREX_H66R" gets both the 258 and the 259 set. Nothing is cleared
     * first, so on a filled map these are added next to the existing entries.
     */
    public void loadDefaultKeyMap() {
        // Logged before splitting; the split below needs mCurrentDevice to be non-null.
        Log.d(TAG, "mCurrentDevice = " + mCurrentDevice);
        String[] devices = mCurrentDevice.split("-");
        for (int i = 0; i < devices.length; i++) {
            String device = devices[i];
            switch (device) {
                case Constant.BS_GAMEPAD2_DEVICENAME:
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_A))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(300, 400, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_B))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(400, 300, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_X))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(200, 300, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_Y))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(300, 200, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_L1))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(100, 200, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_L2))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(100, 400, 0, 0))), ButtonPadMapList.MODE_NORMAL));

                    // The direction pad entry has radius 200, unlike the buttons' 0. The third
                    // ButtonPadMap argument is the radius, which saveKeyMapper writes third in
                    // each value.
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD2_PRODUCT_ID, ButtonPad.DIRECTION_PAD_L))),
                            new ButtonPadMapList(new ArrayList<>(
                                    Arrays.asList(new ButtonPadMap(300, 700, 200, 0))), ButtonPadMapList.MODE_NORMAL));
                    break;
                case Constant.BS_GAMEPAD3_DEVICENAME:
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_A))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(800, 400, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_B))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(900, 300, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_X))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(700, 300, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_Y))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(800, 200, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_R1))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(600, 200, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_R2))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(600, 400, 0, 0))), ButtonPadMapList.MODE_NORMAL));

                    // This product's tracker gets a key-map entry here, and
                    // loadDefaultMouseSetting keys its advanced setting on the same product id and
                    // MOUSE_TRACKER code.
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, ButtonPad.MOUSE_TRACKER))),
                            new ButtonPadMapList(new ArrayList<>(
                                    Arrays.asList(new ButtonPadMap(800, 700, 200, 0))), ButtonPadMapList.MODE_NORMAL));
                    break;
                case Constant.BS_GAMEPAD1_DEVICENAME:
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD1_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_A))),
                            new ButtonPadMapList(new ArrayList<>(
                                    Arrays.asList(new ButtonPadMap(100, 200, 0, 0))), ButtonPadMapList.MODE_NORMAL));
                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD1_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_B))),
                            new ButtonPadMapList(
                                    new ArrayList<>(Arrays.asList(new ButtonPadMap(100, 400, 0, 0))), ButtonPadMapList.MODE_NORMAL));


                    setGamePadKeyMapper(new ArrayList<>(Arrays.asList(new ButtonPad(Constant.BS_GAMEPAD1_PRODUCT_ID, ButtonPad.DIRECTION_PAD_L))),
                            new ButtonPadMapList(new ArrayList<>(
                                    Arrays.asList(new ButtonPadMap(300, 700, 200, 0))), ButtonPadMapList.MODE_NORMAL));
                    break;
            }
        }
    }

    /**
     * Returns the live vector, not a copy, so callers see later sorts and additions.
     */
    public Vector<ButtonPad> getGamePadKeyVector() {
        return mGamePadKeyVector;
    }

    /**
     * Returns the live map; changes through it bypass the pad vector upkeep that
     * setGamePadKeyMapper does.
     */
    public ArrayMap<ArrayList<ButtonPad>, ButtonPadMapList> getGamePadKeyMapper() {
        return mGamePadKeyMapper;
    }
    public ArrayMap<ButtonPad,AdvancedMouseSetting> getGameMouseSettingMapper(){
        return mGameMouseSettingMapper;
    }
    /**
     * Scans by index and compares with ButtonPad.equals(ButtonPad), so a different pad object with
     * the same product id and key code still finds the entry. Returns null when none matches.
     */
    public AdvancedMouseSetting getAdvancedMouseSetting(ButtonPad buttonPad){
        for(int i=0;i<mGameMouseSettingMapper.size();i++){
            if(mGameMouseSettingMapper.keyAt(i).equals(buttonPad))
                return mGameMouseSettingMapper.valueAt(i);
        }
        return null;
    }

    /**
     * Appends each pad not yet in mGamePadKeyVector, matching on product id and key code, then
     * maps the list object to mapList. Mapping [A] and then [A, B] leaves the vector holding A and
     * B once each. New pads go to the end, so the vector is sorted again only at the next
     * buildBitSet.
     */
    public void setGamePadKeyMapper(ArrayList<ButtonPad> buttonPads, ButtonPadMapList mapList) {
        synchronized (this) {
            for (int j = 0; j < buttonPads.size(); j++) {
                boolean hasAdded = false;
                for (int i = 0; i < mGamePadKeyVector.size(); i++) {
                    if (mGamePadKeyVector.get(i).equals(buttonPads.get(j))) {
                        hasAdded = true;
                        break;
                    }
                }
                if (!hasAdded) {
                    mGamePadKeyVector.add(buttonPads.get(j));
                }
            }
            // The list object itself is the key. Passing a new list built from new pad objects
            // adds an entry instead of replacing the one for the same buttons.
            mGamePadKeyMapper.put(buttonPads, mapList);
        }
    }

    /**
     * Clears the combinations and their pad index together, so buildBitSet never meets a
     * combination whose pad is missing. Rotation and mouse settings are kept.
     */
    public void cleanGamePadKeyMapper() {
        synchronized (this) {
            mGamePadKeyVector.clear();
            mGamePadKeyMapper.clear();
        }
    }

    /**
     * Same as setGamePadKeyMapper. An entry keyed by another list holding the same buttons is not
     * removed.
     */
    public void updateGamePadKeyMapper(ArrayList<ButtonPad> buttonPads, ButtonPadMapList mapList) {
        setGamePadKeyMapper(buttonPads, mapList);
    }
    /**
     * Builds the same "productId:keyCode" string joined by '+' that saveKeyMapper and
     * setAdvancedSetting write, e.g. pads (P, 96) and (P, -3) give "P:96+P:-3". Returns the first
     * descendant with that tag whose key attribute equals it, or null. Pad order matters, so the
     * same pads in another order do not match.
     */
    private Element getElementByKeyList(Element appElement, ArrayList<ButtonPad> keys,String tag){
        NodeList mapNodeList = appElement.getElementsByTagName(tag);
        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < keys.size(); j++) {
            builder.append(keys.get(j).getProductId());
            builder.append(":");
            builder.append(keys.get(j).getKeyCode());
            if (j != keys.size() - 1) {
                builder.append("+");
            }
        }
        for (int j = 0; j < mapNodeList.getLength(); j++) {
            Element key = (Element) mapNodeList.item(j);
            String keyString = key.getAttribute("key");
            if (keyString.equals(builder.toString())) {
                return key;
            }
        }
        return null;

    }
    /**
     * Writes one part of memory into the device element: the rotation attribute for SAVE_ROTATION,
     * map elements for SAVE_MAP_SETTING, and adv elements for any other type. Existing elements
     * are found by their key string and overwritten in place. Elements whose key lists are no
     * longer in memory stay in the file.
     */
    private Element deviceElement(Document xmlDoc, Element deviceElement, int type) {

        if (type == SAVE_ROTATION) {
            deviceElement.setAttribute("rotation", saveDeviceRotation());
        } else if (type == SAVE_MAP_SETTING) {
            boolean isCreatedElement = false;
            for (int i = 0; i < mGamePadKeyMapper.size(); i++) {
                ArrayList<ButtonPad> keys = mGamePadKeyMapper.keyAt(i);
                ButtonPadMapList mapList = mGamePadKeyMapper.valueAt(i);
                // Looks for a saved element with the same key string, so repeated saves of one
                // combination update a single element.
                Element mapElement = getElementByKeyList(deviceElement, keys,"map");
                if (mapElement == null) {

                    isCreatedElement = true;
                    mapElement = xmlDoc.createElement("map");
                }
                mapElement = saveKeyMapper(mapElement, keys, mapList, type);
                if (isCreatedElement) {
                    deviceElement.appendChild(mapElement);
                }
            }
        }else{
            boolean isCreatedElement = false;
            for (int i = 0; i < mGameMouseSettingMapper.size(); i++) {
                // Each mouse setting is wrapped in a one-pad key list so the same key-string
                // lookup used for maps applies.
                ArrayList<ButtonPad> keys = new ArrayList<>(Arrays.asList(mGameMouseSettingMapper.keyAt(i)));
                AdvancedMouseSetting setting=mGameMouseSettingMapper.valueAt(i);
                Element mapElement = getElementByKeyList(deviceElement,keys,"adv");
                if(mapElement==null){
                    isCreatedElement= true;
                    mapElement = xmlDoc.createElement("adv");
                }
                mapElement = setAdvancedSetting(mapElement,keys,setting, type);
                if (isCreatedElement) {
                    deviceElement.appendChild(mapElement);
                }
            }
        }
        return deviceElement;
    }

    /**
     * Removes one saved part from the device element: the rotation attribute, or every map or adv
     * descendant. The element itself stays, even when it is left empty.
     */
    private Element resetDeviceElement(Element deviceElement, int type) {
        switch (type) {
            case RESET_ROTATION:
                deviceElement.removeAttribute("rotation");
                break;
            case RESET_MAP_SETTING:
                NodeList list = deviceElement.getElementsByTagName("map");
                // getElementsByTagName returns a live list, so removing from the end keeps the
                // remaining indexes valid. Counting up from 0 would skip every second element.
                for (int i = list.getLength() - 1; i >= 0; i--) {
                    deviceElement.removeChild(list.item(i));
                }
                break;
            case RESET_ADVANCE_SETTING:
                list = deviceElement.getElementsByTagName("adv");
                for (int i = list.getLength() - 1; i >= 0; i--) {
                    deviceElement.removeChild(list.item(i));
                }
                break;
        }
        return deviceElement;
    }

    /**
     * Finds or creates the element named by the device string under appElement, then writes or
     * resets one part. For a reset with no device element there is nothing to remove, so it
     * returns without creating one.
     */
    private Element saveKeyMap(Document xmlDoc, Element appElement, int type) {
        synchronized (this) {
            // The static field itself is changed, so later loads and saves also use "default"
            // until a load sets a device string.
            if (mCurrentDevice == null) {
                mCurrentDevice = "default";
            }

            NodeList deviceList = appElement.getElementsByTagName(mCurrentDevice);
            Element deviceElement;
            boolean isCreatedElement = false;
            if (deviceList.getLength() == 0) {
                // Types above SAVE_ADVANCE_SETTING are the reset codes.
                if (type > SAVE_ADVANCE_SETTING) {
                    return appElement;
                }
                isCreatedElement = true;
                deviceElement = xmlDoc.createElement(mCurrentDevice);
            } else {
                deviceElement = (Element) deviceList.item(0);
                if (type > SAVE_ADVANCE_SETTING) {
                    deviceElement = resetDeviceElement(deviceElement, type);
                    return appElement;
                }
            }
            deviceElement = deviceElement(xmlDoc, deviceElement, type);
            if (isCreatedElement) {
                appElement.appendChild(deviceElement);
            }



        }
        return appElement;
    }

    /**
     * Builds a new document stamped version 3.0 and writes the part the save is for.
     */
    private void firstCreateXml(Document xmlDoc, int type) {
        Element screenElement = xmlDoc.createElement(mScreenSize);
        screenElement.setAttribute("version", Constant.LATEST_KEY_MAP_XML_VERSION);
        // Uses the static app name; saveXml has already returned false when that is null or empty.
        Element appElement = xmlDoc.createElement(mCurrentAppName);
        appElement = saveKeyMap(xmlDoc, appElement, type);
        screenElement.appendChild(appElement);
        xmlDoc.appendChild(screenElement);
    }

    /**
     * Merges one part of the in-memory state into the user file and writes it through AtomicFile.
     * It returns false and writes nothing when there is no app name or the key map is empty,
     * whatever the type.
     */
    private boolean saveXml(int type) {
        Document xmlDoc;
        // Not mFile: a load may have switched that to the bundled file since this save was queued.
        AtomicFile file = new AtomicFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));
        if (mCurrentAppName == null || mCurrentAppName.isEmpty() || mGamePadKeyMapper.size() == 0) {
            return false;
        }

        DocumentBuilder builder;
        // A new factory and builder are made on each call. The builder both parses the existing
        // file and, on FileNotFoundException, creates the empty document.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        }
        // Holds the instance lock from parse to commit, so loads and map edits on other threads
        // cannot change the maps while they are serialized.
        synchronized (this) {

            try {
                // Parses the base file directly. A missing file goes to the FileNotFoundException
                // branch below, which builds a new document.
                xmlDoc = builder.parse(file.getBaseFile());
                NodeList screenNodeList = xmlDoc.getElementsByTagName(mScreenSize);
                Element screenElement;
                boolean isCreatedElement = false;
                if (screenNodeList.getLength() == 0) {
                    // A document has one root, and loads read only a root named for this screen
                    // size, so the new screen element replaces a root for another size.
                    screenElement = xmlDoc.createElement(mScreenSize);
                    screenElement.setAttribute("version", Constant.LATEST_KEY_MAP_XML_VERSION);
                    isCreatedElement = true;
                } else {
                    screenElement = (Element) screenNodeList.item(0);
                    // An existing screen element is stamped with the latest version too; loads
                    // choose their parser from this attribute alone.
                    screenElement.setAttribute("version", Constant.LATEST_KEY_MAP_XML_VERSION);
                }
                NodeList appNodeList = screenElement.getElementsByTagName(mCurrentAppName);
                Element appElement;
                boolean isCreatedElement2 = false;
                if (appNodeList.getLength() == 0) {
                    // A reset with no saved app element has nothing to remove, so nothing is
                    // written.
                    if (type > SAVE_ADVANCE_SETTING)
                        return false;
                    appElement = xmlDoc.createElement(mCurrentAppName);
                    isCreatedElement2 = true;
                } else {
                    appElement = (Element) appNodeList.item(0);
                }
                appElement = saveKeyMap(xmlDoc, appElement, type);
                if (type > SAVE_ADVANCE_SETTING) {
                    // After a reset, an app element with no child nodes left is dropped. A
                    // rotation reset keeps the device element, so its app element stays.
                    if (appElement.getChildNodes().getLength() == 0) {
                        screenElement.removeChild(appElement);
                    }
                } else {
                    if (isCreatedElement2)
                        screenElement.appendChild(appElement);
                    if (isCreatedElement) {
                        xmlDoc.replaceChild(screenElement, xmlDoc.getDocumentElement());
                    }
                }


            } catch (SAXException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                // Only a missing file starts a new document. Any other read error, or a reset
                // against a missing file, ends the save without writing.
                if (e instanceof FileNotFoundException) {
                    if (type > SAVE_ADVANCE_SETTING)
                        return false;
                    xmlDoc = builder.newDocument();
                    firstCreateXml(xmlDoc, type);
                } else
                    return false;
            }
            FileOutputStream bufios;
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;
            try {
                transformer = tf.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
                return false;
            }
            // UTF-8 matches the charset loadAppXml passes to the pull parser.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            try {
                // AtomicFile keeps the previous content recoverable until finishWrite commits.
                // failWrite, called on a transform error, discards the partial output.
                bufios = file.startWrite();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                transformer.transform(new DOMSource(xmlDoc), new StreamResult(bufios));
            } catch (TransformerException e) {
                e.printStackTrace();
                file.failWrite(bufios);
                return false;
            }

            file.finishWrite(bufios);
            return true;
        }
    }


    /**
     * Returns the live map, not a copy.
     */
    public ArrayMap<Integer, Integer> getGameDeviceRotationMapper() {
        return mGameDeviceRotationMapper;
    }

    /**
     * Sets one product's rotation, or with a null name every stored product's rotation, then
     * queues SAVE_ROTATION. An unknown name stores the value under -1, the id
     * getProductIdFromDeviceName returns for it.
     */
    public synchronized void setGamePadRotation(String deviceName, int rotation) {
        if (deviceName != null) {
            int deviceId = getProductIdFromDeviceName(deviceName);
            mGameDeviceRotationMapper.put(deviceId, rotation);
        } else {
            for (int i = 0; i < mGameDeviceRotationMapper.size(); i++) {
                mGameDeviceRotationMapper.setValueAt(i, rotation);
            }
        }
        syncGamePadMapper(SAVE_ROTATION);
    }

    /**
     * "MIVAREX_H66L-MIVAREX_H66R" gives two entries. A null device string leaves the list
     * empty.
     */
    private void setCurrentDeviceList() {
        mCurrentDeviceList.clear();
        if (mCurrentDevice != null) {
            String[] devices = mCurrentDevice.split("-");
            mCurrentDeviceList.addAll(Arrays.asList(devices));
        }
    }

    /**
     * Clears the device list, the key maps and the rotations. The mouse settings and the static
     * names stay.
     */
    public synchronized void cleanGamePadMapper() {
        mCurrentDeviceList.clear();
        mGamePadKeyVector.clear();
        mGamePadKeyMapper.clear();
        mGameDeviceRotationMapper.clear();
    }

    /**
     * Returns the live list rebuilt by setCurrentDeviceList.
     */
    public ArrayList<String> getCurrentDevice() {
        return mCurrentDeviceList;
    }

    /**
     * Points later loads at the user file, then queues a save of one part. The save reads the maps
     * when it runs, not when it is queued.
     */
    public void syncGamePadMapper(int type) {
        setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));
        addWriteRunner(type);
    }

    /**
     * Reloads one part from the bundled file only, using built-in defaults if that fails. It then
     * queues the same reset code, so saveXml removes that part from the user file, and mFile ends
     * on the user file. type minus RESET_ROTATION turns the reset code into a load code, e.g.
     * RESET_MAP_SETTING 7 gives LOAD_MAP_SETTING 1.
     */
    public void resetGamePadMapper(int type) {
        synchronized (this) {
            setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE));
            // loadAppXml clears this part before reading unless the app name is null or empty, so
            // in the usual case the defaults go into an empty part.
            if (!loadAppXml(mCurrentAppName, mCurrentDevice, type - RESET_ROTATION)) {
                switch (type) {
                    case RESET_ROTATION:
                        loadDefaultRotation();
                        break;
                    case RESET_MAP_SETTING:
                        loadDefaultKeyMap();
                        break;
                    case RESET_ADVANCE_SETTING:
                        loadDefaultMouseSetting();
                        break;
                }
            }
            setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));
            addWriteRunner(type);
        }
    }

    /**
     * Called on a START_TAG. Reads events until the END_TAG back at the starting depth, consuming
     * the element and its whole subtree. On a map start tag at depth 3 it stops at that map's end
     * tag, not at the end tag of a depth-4 child. It also stops at END_DOCUMENT.
     */
    private static void skipCurrentTag(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int outerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
        }
    }

    /**
     * Returns true with fewer than two devices. With two or more, returns false when any of them
     * is "MIVAREX_H66".
     */
    public boolean isSameGeneration() {
        if (mCurrentDeviceList.size() < 2) {
            return true;
        }
        for (int i = 0; i < mCurrentDeviceList.size(); i++) {
            if (mCurrentDeviceList.get(i).equals(Constant.BS_GAMEPAD1_DEVICENAME)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 for null or for any name outside the three known devices.
     */
    public int getProductIdFromDeviceName(String deviceName) {
        int productId = -1;
        if (deviceName == null) {
            return productId;
        }
        switch (deviceName) {
            case Constant.BS_GAMEPAD2_DEVICENAME:
                productId = Constant.BS_GAMEPAD2_PRODUCT_ID;
                break;
            case Constant.BS_GAMEPAD3_DEVICENAME:
                productId = Constant.BS_GAMEPAD3_PRODUCT_ID;
                break;
            case Constant.BS_GAMEPAD1_DEVICENAME:
                productId = Constant.BS_GAMEPAD1_PRODUCT_ID;
                break;
        }
        return productId;
    }

    /**
     * The '-' separated rotation attribute is paired by position with the '-' separated device
     * names. "MIVAREX_H66L-MIVAREX_H66R" with "0-1" stores 258 to 0 and 259 to 1. A missing
     * attribute gives every device rotation 0. A count mismatch returns false, and so does an
     * unknown name, possibly after earlier devices were already stored.
     */
    private boolean parserDeviceRotation(XmlPullParser xmlPullParser, String deviceName) {
        String[] devices = deviceName.split("-");
        String[] rotations = null;
        String rotation = xmlPullParser.getAttributeValue(null, "rotation");
        if (rotation != null) {
            rotations = rotation.split("-");
            if (devices.length != rotations.length) {
                Log.d(TAG, "devices length is " + devices.length + ", but rotations is " + rotations.length);
                return false;
            }
        }
        for (int i = 0; i < devices.length; i++) {
            int r = 0;
            if (rotations != null) {
                try {
                    // A number that fails to parse leaves rotation 0 for that device and the loop
                    // goes on.
                    r = Integer.parseInt(rotations[i]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            int deviceId;
            switch (devices[i]) {
                case Constant.BS_GAMEPAD2_DEVICENAME:
                    deviceId = Constant.BS_GAMEPAD2_PRODUCT_ID;
                    break;
                case Constant.BS_GAMEPAD3_DEVICENAME:
                    deviceId = Constant.BS_GAMEPAD3_PRODUCT_ID;
                    break;
                case Constant.BS_GAMEPAD1_DEVICENAME:
                    deviceId = Constant.BS_GAMEPAD1_PRODUCT_ID;
                    break;
                default:
                    return false;
            }
            Log.d(TAG, "device = " + deviceId + " rotation = " + r);
            mGameDeviceRotationMapper.put(deviceId, r);
        }
        return true;
    }

    /**
     * Joins the stored rotations with '-' in the map's index order, e.g. values 0 and 1 give
     * "0-1", and an empty map gives an empty string. parserDeviceRotation pairs the parts with the
     * device names by position.
     */
    private String saveDeviceRotation() {
        String rotations = "";
        for (int i = 0; i < mGameDeviceRotationMapper.size(); i++) {
            int rotation = mGameDeviceRotationMapper.valueAt(i);
            rotations += String.valueOf(rotation);
            if (i != mGameDeviceRotationMapper.size() - 1) {
                rotations += "-";
            }
        }
        return rotations;
    }
    /**
     * Writes an adv element only for SAVE_ADVANCE_SETTING and only when every key is a
     * MOUSE_TRACKER pad; otherwise the element is returned unchanged. sensitivity is
     * "horizontal-vertical-chirality-stability", e.g. "1.0-1.0-5-3" for the field defaults.
     */
    private Element setAdvancedSetting(Element element, ArrayList<ButtonPad> key, AdvancedMouseSetting setting, int type){
        if(type!=SAVE_ADVANCE_SETTING)
            return element;
        StringBuilder stringBuilder= new StringBuilder();
        for(int i=0;i<key.size();i++){
            if(key.get(i).getKeyCode()!=ButtonPad.MOUSE_TRACKER)
                return element;
            stringBuilder.append(key.get(i).getProductId());
            stringBuilder.append(":");
            stringBuilder.append(key.get(i).getKeyCode());
            if(i!=key.size()-1){
                stringBuilder.append("+");
            }
        }
        element.setAttribute("key",stringBuilder.toString());
        element.setAttribute("sensitivity",setting.getMouseHorizontalSensitivity()+"-"+
                setting.getMouseVerticalSensitivity()+"-"+
                setting.getMouseChirality()+"-"+
                setting.getMouseStability());

        // gamemouse is the enable sign, switch product id, ':', switch key code, swift sign, ':',
        // sensitivity. Game mouse off, switch (P, 105), no swift and sensitivity 0 give
        // "-P:105-:0". parserAdvancedSetting splits this on ':' into three parts.
        element.setAttribute("gamemouse",(setting.getGameMouseEnabled()?"+":"-")+setting.getSwitchKey().getProductId()+":"+setting.getSwitchKey().getKeyCode()+
                (setting.getSwiftSwitch()?"+":"-")+":"+setting.getGameMouseSensitivity());
        return element;
    }

    /**
     * Writes key and value for SAVE_MAP_SETTING only. Each map becomes "x-y-radius-extra" joined
     * by '+', e.g. one map (300, 400, 0, 0) gives "300.0-400.0-0.0-0". mode is written only for
     * two or more maps, and the loaders read a missing mode as 0, so a one-map entry reloads with
     * MODE_NORMAL.
     */
    private Element saveKeyMapper(Element element, ArrayList<ButtonPad> key, ButtonPadMapList mapList, int type) {
        if (type != SAVE_MAP_SETTING)
            return element;
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < key.size(); i++) {
            stringBuilder.append(key.get(i).getProductId());
            stringBuilder.append(":");
            stringBuilder.append(key.get(i).getKeyCode());
            if (i != key.size() - 1) {
                stringBuilder.append("+");
            }
        }
        element.setAttribute("key", stringBuilder.toString());
        stringBuilder = new StringBuilder();
        for (int i = 0; i < mapList.size(); i++) {
            stringBuilder.append(mapList.get(i).getCenterX());
            stringBuilder.append("-");
            stringBuilder.append(mapList.get(i).getCenterY());
            stringBuilder.append("-");
            stringBuilder.append(mapList.get(i).getRadius());
            stringBuilder.append("-");
            stringBuilder.append(mapList.get(i).getExtra());
            if (i != mapList.size() - 1) {
                stringBuilder.append("+");
            }
        }
        element.setAttribute("value", stringBuilder.toString());
        if (mapList.size() > 1) {
            element.setAttribute("mode", String.valueOf(mapList.getMode()));
        }
        return element;
    }

    /**
     * Builds a one-key, one-map entry from a 1.0 button. The product id is 258 only for the exact
     * name "MIVAREX_H66L"; any other string, including a '-' joined list, gives 257. An unknown
     * mask returns false, which ends the device load.
     */
    private boolean parserKeyMapperV1(int type, ButtonPadMap map, String deviceName) {

        ArrayList<ButtonPad> keys;
        ArrayList<ButtonPadMap> maps;

        int productId = deviceName.equals(Constant.BS_GAMEPAD2_DEVICENAME) ? Constant.BS_GAMEPAD2_PRODUCT_ID : Constant.BS_GAMEPAD1_PRODUCT_ID;

        // translate the legacy touch mask bit into a key code
        int keycode;
        switch (type) {
            case 0x0004:
                keycode = KeyEvent.KEYCODE_BUTTON_A;
                break;
            case 0x0008:
                keycode = KeyEvent.KEYCODE_BUTTON_B;
                break;
            case 0x0010:
                keycode = KeyEvent.KEYCODE_BUTTON_X;
                break;
            case 0x0020:
                keycode = KeyEvent.KEYCODE_BUTTON_Y;
                break;
            case 0x0040:
                keycode = KeyEvent.KEYCODE_BUTTON_L1;
                break;
            case 0x0100:
                keycode = KeyEvent.KEYCODE_BUTTON_L2;
                break;
            case 0x0400:
                keycode = ButtonPad.DIRECTION_PAD_L;
                break;
            default:
                return false;
        }
        keys = new ArrayList<>(Arrays.asList(new ButtonPad(productId, keycode)));
        maps = new ArrayList<>(Arrays.asList(map));
        setGamePadKeyMapper(keys, new ButtonPadMapList(maps, ButtonPadMapList.MODE_NORMAL));
        return true;
    }
    /**
     * Reads one adv element into mGameMouseSettingMapper, using only the last pad of a '+' joined
     * key as the map key. A missing key attribute throws NullPointerException and a bad number
     * throws NumberFormatException. loadAppXml catches both, and the load returns false.
     */
    private boolean parserAdvancedSetting(XmlPullParser xmlPullParser){
        String keyString=xmlPullParser.getAttributeValue(null,"key");
        String[] keyStrings=keyString.split("\\+");
        ButtonPad buttonPad = null;
        for(int i=0;i<keyStrings.length;i++){
            String[] values = keyStrings[i].split(":");
            if(values.length!=2){
                Log.d(TAG,"key is corrupted");
                return false;
            }
            int productId = Integer.parseInt(values[0]);
            int keycode = Integer.parseInt(values[1]);
            buttonPad = new ButtonPad(productId,keycode);
        }
        AdvancedMouseSetting mouseSetting = new AdvancedMouseSetting();
        String sensitivity = xmlPullParser.getAttributeValue(null,"sensitivity");
        if(sensitivity!=null){
            String[] sensitivities = sensitivity.split("-");
            // Two parts carry only the sensitivities; four parts add chirality and stability.
            if(sensitivities.length!=2&&sensitivities.length!=4){
                Log.d(TAG,"mouse sensitivity is corrupted");
                return false;
            }

            mouseSetting.setMouseHorizontalSensitivity(Float.parseFloat(sensitivities[0]));
            mouseSetting.setMouseVerticalSensitivity(Float.parseFloat(sensitivities[1]));
            if(sensitivities.length!=4){
                // 0 is below both valid ranges, so these setters ignore it and the defaults
                // TP_THRESHOLD_LEVEL_M and TP_NOISE_LEVEL_M stay.
                mouseSetting.setMouseChirality(0);
                mouseSetting.setMouseStability(0);
            } else {
                mouseSetting.setMouseChirality(Integer.parseInt(sensitivities[2]));
                mouseSetting.setMouseStability(Integer.parseInt(sensitivities[3]));
            }
        }
        String gameMouseSetting = xmlPullParser.getAttributeValue(null,"gamemouse");
        if(gameMouseSetting!=null){
            String[] gameMouseSettings = gameMouseSetting.split(":");
            if(gameMouseSettings.length!=3){
                Log.d(TAG,"game mouse is corrupted");
                return false;
            }
            // For "+P:105-:2", the first part "+P" gives enabled and product P, the second part
            // "105-" gives no swift switch and key code 105, and the third gives sensitivity 2.
            boolean gameMouseEnable = gameMouseSettings[0].startsWith("+");
            int switchKeyProductId = Integer.parseInt(gameMouseSettings[0].substring(1));
            boolean hasSwift = gameMouseSettings[1].endsWith("+");
            int switchKeyCode = Integer.parseInt(gameMouseSettings[1].substring(0,gameMouseSettings[1].length()-1));
            mouseSetting.setGameMouse(gameMouseEnable,new ButtonPad(switchKeyProductId,switchKeyCode),hasSwift);
            mouseSetting.setGameMouseSensitivity(Integer.parseInt(gameMouseSettings[2]));
        }
        mGameMouseSettingMapper.put(buttonPad,mouseSetting);
        return true;
    }
    /**
     * Reads one map element of the latest format the same way as the map branch of
     * parserKeyMapperV2. Nothing is stored unless every key and value part is well formed; a value
     * part with three numbers returns false before setGamePadKeyMapper.
     */
    private boolean parserKeyMapperV3(XmlPullParser xmlPullParser){
        ArrayList<ButtonPad> keys;
        ArrayList<ButtonPadMap> maps;
        int mode;
        String keyString=xmlPullParser.getAttributeValue(null,"key");
        keys = new ArrayList<>();
        String[] keyStrings=keyString.split("\\+");
        for(int i=0;i<keyStrings.length;i++){
            String[] values = keyStrings[i].split(":");
            if(values.length!=2){
                Log.d(TAG,"key is corrupted");
                return false;
            }
            int productId = Integer.parseInt(values[0]);
            int keycode = Integer.parseInt(values[1]);
            keys.add(new ButtonPad(productId,keycode));
        }
        String valueString=xmlPullParser.getAttributeValue(null, "value");
        maps = new ArrayList<>();
        String[] valueStrings=valueString.split("\\+");
        for(int i=0;i<valueStrings.length;i++){
            String[] values = valueStrings[i].split("-");
            if(values.length!=4){
                Log.d(TAG,"value is corrupted");
                return false;
            }
            maps.add(new ButtonPadMap(Float.parseFloat(values[0]),
                    Float.parseFloat(values[1]),
                    Float.parseFloat(values[2]),Integer.parseInt(values[3])));
        }
        String modeString=xmlPullParser.getAttributeValue(null,"mode");
        if(modeString!=null){
            mode = Integer.valueOf(modeString);
        }else{
            mode = 0;
        }
        setGamePadKeyMapper(keys,new ButtonPadMapList(maps,mode));
        return true;
    }
    /**
     * In this older format, map elements hold both key maps and mouse settings. LOAD_MAP_SETTING
     * makes each element a key-map entry. LOAD_ADVANCE_SETTING applies its two-part sensitivity to
     * every MOUSE_TRACKER pad in its key; elements without such a pad add nothing but still return
     * true. Other types return false.
     */
    private boolean parserKeyMapperV2(XmlPullParser xmlPullParser, int type) {
        ArrayList<ButtonPad> keys;
        ArrayList<ButtonPadMap> maps;
        int mode;
        if(type!=LOAD_MAP_SETTING&&type!=LOAD_ADVANCE_SETTING){
            return false;
        }
        if(type==LOAD_MAP_SETTING){
            String keyString=xmlPullParser.getAttributeValue(null,"key");
            keys = new ArrayList<>();
            String[] keyStrings=keyString.split("\\+");
            for(int i=0;i<keyStrings.length;i++){
                String[] values = keyStrings[i].split(":");
                if(values.length!=2){
                    Log.d(TAG,"key is corrupted");
                    return false;
                }
                int productId = Integer.parseInt(values[0]);
                int keycode = Integer.parseInt(values[1]);
                keys.add(new ButtonPad(productId,keycode));
            }
            String valueString=xmlPullParser.getAttributeValue(null, "value");
            maps = new ArrayList<>();
            String[] valueStrings=valueString.split("\\+");
            for(int i=0;i<valueStrings.length;i++){
                String[] values = valueStrings[i].split("-");
                if(values.length!=4){
                    Log.d(TAG,"value is corrupted");
                    return false;
                }
                maps.add(new ButtonPadMap(Float.parseFloat(values[0]),
                        Float.parseFloat(values[1]),
                        Float.parseFloat(values[2]),Integer.parseInt(values[3])));
            }
            String modeString=xmlPullParser.getAttributeValue(null,"mode");
            if(modeString!=null){
                mode = Integer.valueOf(modeString);
            }else{
                mode = ButtonPadMapList.MODE_NORMAL;
            }
            setGamePadKeyMapper(keys,new ButtonPadMapList(maps,mode));
        }else{
            AdvancedMouseSetting mouseSetting = new AdvancedMouseSetting();
            String sensitivity = xmlPullParser.getAttributeValue(null,"sensitivity");
            if(sensitivity!=null){
                String[] sensitivities = sensitivity.split("-");
                if(sensitivities.length!=2){
                    Log.d(TAG,"mouse sensitivity is corrupted");
                    return false;
                }
                mouseSetting.setMouseHorizontalSensitivity(Float.parseFloat(sensitivities[0]));
                mouseSetting.setMouseVerticalSensitivity(Float.parseFloat(sensitivities[1]));
            }
            String keyString=xmlPullParser.getAttributeValue(null,"key");
            keys = new ArrayList<>();
            String[] keyStrings=keyString.split("\\+");
            for(int i=0;i<keyStrings.length;i++){
                String[] values = keyStrings[i].split(":");
                if(values.length!=2){
                    Log.d(TAG,"key is corrupted");
                    return false;
                }
                int productId = Integer.parseInt(values[0]);
                int keycode = Integer.parseInt(values[1]);
                keys.add(new ButtonPad(productId,keycode));
            }
            for(int i=0;i<keys.size();i++){
                // One setting object is shared by all tracker pads of the same element, so a
                // change made through one is seen through the others.
                if(keys.get(i).getKeyCode()==ButtonPad.MOUSE_TRACKER)
                    mGameMouseSettingMapper.put(keys.get(i),mouseSetting);
            }

        }
        return true;
    }

    /**
     * For the BS_GAMEPAD2 product with a nonzero stored rotation, turns the face buttons one step:
     * A to B, B to Y, Y to X, X to A. The pad is changed in place, so every map and vector holding
     * it sees the new code. Other products and key codes are left as they are.
     */
    private void adjustButtonPadForRotation(ButtonPad key) {
        int keyCode = key.getKeyCode();
        int productId = key.getProductId();
        int rotation = mGameDeviceRotationMapper.get(productId);
        if (rotation == 0) {
            return;
        }
        if (productId == Constant.BS_GAMEPAD2_PRODUCT_ID) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                    break;
            }
            key.setKeyCode(keyCode);
        }
    }

    /**
     * Sorts by key code descending, e.g. Y 100, X 99, B 97, A 96, then negative codes with -3
     * before -4. List.sort is stable, so pads with equal key codes from different products keep
     * their insertion order.
     */
    private void resortGamePadKey() {
        mGamePadKeyVector.sort(new Comparator<ButtonPad>() {
            @Override
            public int compare(ButtonPad buttonPad, ButtonPad t1) {
                return -(buttonPad.getKeyCode() - t1.getKeyCode());
            }
        });
    }

    /**
     * Encodes each key combination as bits over the sorted pad vector. With vector [Y, X, B, A],
     * the combination [A, B] sets bits 3 and 2. Sorting first puts higher key codes at lower bit
     * positions. Returns null if a combination holds a pad missing from the vector;
     * setGamePadKeyMapper adds every pad it maps.
     */
    public ArrayMap<BitSet, ButtonPadMapList> buildBitSet() {
        resortGamePadKey();
        ArrayMap<BitSet, ButtonPadMapList> bitArrayMap = new ArrayMap<>();
        for (int i = 0; i < mGamePadKeyMapper.size(); i++) {
            int index = 0;
            int j = 0;
            BitSet bitSet = new BitSet(mGamePadKeyVector.size());
            ArrayList<ButtonPad> key = mGamePadKeyMapper.keyAt(i);
            for (j = 0; j < key.size(); j++) {
                ButtonPad buttonPad = key.get(j);
                for (index = 0; index < mGamePadKeyVector.size(); index++) {
                    if (mGamePadKeyVector.get(index).equals(buttonPad)) {
                        break;
                    }
                }
                if (index == mGamePadKeyVector.size()) {
                    Log.e(TAG, "code should NOT go here");
                    return null;
                }
                Log.d(TAG, "index = " + index);
                bitSet.set(index);
            }
            Log.d(TAG, "bitset = " + bitSet + " value = " + mGamePadKeyMapper.valueAt(i));
            // BitSet equality compares the set bits, so two combinations holding the same pads map
            // to one key here and the later value wins.
            bitArrayMap.put(bitSet, mGamePadKeyMapper.valueAt(i));
        }

        return bitArrayMap;
    }

    /**
     * Reads the device element the parser is on, choosing the parser by version string; an unknown
     * or null version returns false. For LOAD_ROTATION the rotation attribute is read first, and a
     * false result ends the load. Read errors inside the loops are printed, and the result so far
     * is returned.
     */
    private boolean loadDevice(XmlPullParser xmlPullParser, String deviceName, String version,
                               int type) {
        if (version.equals(Constant.V1_KEY_MAP_XML_VERSION)) {
            boolean result = false;
            if (type == LOAD_ROTATION) {
                result = parserDeviceRotation(xmlPullParser, deviceName);
                if (!result) {
                    return result;
                }
            }
            // This format has no mouse settings, so an advance load finds nothing and the caller
            // uses the defaults.
            if (type == LOAD_ADVANCE_SETTING)
                return false;
            try {
                int eventType, depth;
                depth = xmlPullParser.getDepth();
                // The loop runs for rotation loads as well as map loads, so both add key-map
                // entries from button and directionpad elements. A map load with no such element
                // returns false.
                while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || xmlPullParser.getDepth() > depth)) { // device
                    if (eventType == XmlPullParser.END_TAG) {
                        continue;
                    }
                    if (eventType == XmlPullParser.TEXT) {
                        continue;
                    }
                    String tagName = xmlPullParser.getName();
                    if (tagName.equals("directionpad") || tagName.equals("button")) {
                        // touchMask selects the button in parserKeyMapperV1. Only directionpad
                        // elements carry a radius; buttons get 0.
                        int keyTouchMask = Integer.parseInt(xmlPullParser.getAttributeValue(null, "touchMask"));
                        float centerX = Float.parseFloat(xmlPullParser.getAttributeValue(null, "centerX"));
                        float centerY = Float.parseFloat(xmlPullParser.getAttributeValue(null, "centerY"));
                        float radius = 0;

                        if (tagName.equals("directionpad")) {
                            radius = Float.parseFloat(xmlPullParser.getAttributeValue(null, "radius"));
                        }
                        ButtonPadMap map = new ButtonPadMap(centerX, centerY, radius, 0);

                        Log.d(TAG, "initXml : map = " + map);
                        result = parserKeyMapperV1(keyTouchMask, map, deviceName);
                        if (!result) {
                            return result;
                        }
                    }else{
                        skipCurrentTag(xmlPullParser);
                    }
                }


            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        } else if (version.equals(Constant.V2_KEY_MAP_XML_VERSION)) {
            boolean result = false;
            if (type == LOAD_ROTATION) {
                result = parserDeviceRotation(xmlPullParser, deviceName);
                if (!result) {
                    return result;
                }
            }
            try {
                String tagName;
                int eventType, depth;
                depth = xmlPullParser.getDepth();
                // Same depth-bounded walk as skipCurrentTag, but it handles start tags instead of
                // only skipping them.
                while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || xmlPullParser.getDepth() > depth)) { // device
                    if (eventType == XmlPullParser.END_TAG) {
                        continue;
                    }
                    if (eventType == XmlPullParser.TEXT) {
                        continue;
                    }
                    tagName = xmlPullParser.getName();
                    // A rotation load reads only the attribute, as in 3.0.
                    if(tagName.equals("map")&&type!=LOAD_ROTATION) {
                        result = parserKeyMapperV2(xmlPullParser,type);
                        if (!result) {
                            return result;
                        }
                    }else{
                        skipCurrentTag(xmlPullParser);
                    }


                }


            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        } else if (version.equals(Constant.LATEST_KEY_MAP_XML_VERSION)) {
            boolean result = false;
            if (type == LOAD_ROTATION) {
                result = parserDeviceRotation(xmlPullParser, deviceName);
                if (!result) {
                    return result;
                }
            }
            try {
                int eventType, depth;
                depth = xmlPullParser.getDepth();
                while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || xmlPullParser.getDepth() > depth)) { // device
                    if (eventType == XmlPullParser.END_TAG) {
                        continue;
                    }
                    if (eventType == XmlPullParser.TEXT) {
                        continue;
                    }
                    String tagName = xmlPullParser.getName();
                    // Each load type reads only its own element kind. Everything else, including
                    // map elements during a rotation load, is skipped whole.
                    if (tagName.equals("map")&&type==LOAD_MAP_SETTING) {
                        result = parserKeyMapperV3(xmlPullParser);
                        if (!result) {
                            return result;
                        }
                    }else if(tagName.equals("adv")&& type == LOAD_ADVANCE_SETTING){
                        result = parserAdvancedSetting(xmlPullParser);
                        if(!result){
                            return result;
                        }
                    }else{
                        skipCurrentTag(xmlPullParser);
                    }
                }


            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
        return false;
    }

    /**
     * Finds the child named by the full device string, e.g. "MIVAREX_H66L-MIVAREX_H66R", so
     * settings are kept per combination of attached devices. Only the first match is read.
     */
    private boolean loadApp(XmlPullParser xmlPullParser, String deviceName, String version, int type) {
        boolean result = false;
        try {
            int eventType, depth;
            depth = xmlPullParser.getDepth();
            while ((eventType = xmlPullParser.next()) != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || xmlPullParser.getDepth() > depth)) {    //app
                if (eventType == XmlPullParser.END_TAG) {
                    continue;
                }
                if (eventType == XmlPullParser.TEXT) {
                    continue;
                }
                String currentDevice = xmlPullParser.getName();
                if (currentDevice.equals(deviceName)) {
                    result = loadDevice(xmlPullParser, deviceName, version, type);
                    break;
                }else{
                    skipCurrentTag(xmlPullParser);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Replaces the AtomicFile only when the path differs; otherwise the current object is kept.
     */
    private void setFile(File file){
        synchronized (this){
            if(!mFile.getBaseFile().equals(file)){
                mFile = new AtomicFile(file);
            }
        }
    }

    /**
     * Tries the user file first, then the bundled file. Each loadAppXml attempt clears the part,
     * so entries read before a failure in the user file are gone before the bundled read. mFile
     * stays on whichever file was tried last.
     */
    private boolean loadXml(String appName, String deviceName, int type) {
        setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));

        boolean result = loadAppXml(appName, deviceName, type);
        if (result)
            return result;
        setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE));
        return loadAppXml(appName, deviceName, type);
    }

    /**
     * Loads the three parts in a fixed order and fills from built-in defaults any part neither
     * file supplies. The defaults read the device string last set by loadAppXml.
     */
    public void loadXml(String appName, String devices) {
        if (!loadXml(appName, devices, LOAD_ROTATION)) {
            loadDefaultRotation();
        }
        if(!loadXml(appName,devices,LOAD_ADVANCE_SETTING)) {
            loadDefaultMouseSetting();
        }
        if (!loadXml(appName, devices, LOAD_MAP_SETTING)) {
            loadDefaultKeyMap();
        }
    }

    /**
     * Clears the requested part, records the app and device names, then pull-parses mFile down
     * through the screen, app and device elements. Returns false for an empty app name, an unknown
     * type, a missing file, a missing app or device element, or any exception caught here. Entries
     * added before an error stay in memory.
     */
    private boolean loadAppXml(String appName, String deviceName, int type) {
        synchronized (this) {
            if (appName == null || appName.isEmpty()) {
                return false;
            }
            switch (type) {
                case LOAD_ROTATION:
                    mGameDeviceRotationMapper.clear();
                    break;
                case LOAD_MAP_SETTING:
                    mGamePadKeyVector.clear();
                    mGamePadKeyMapper.clear();
                    break;
                case LOAD_ADVANCE_SETTING:
                    mGameMouseSettingMapper.clear();
                    break;
                default:
                    return false;
            }
            mCurrentAppName = appName;
            // The device list is rebuilt only when deviceName is not the same String object as the
            // current one.
            if (mCurrentDevice != deviceName) {
                mCurrentDevice = deviceName;
                setCurrentDeviceList();
            }
            FileInputStream stream;

            try {
                // openRead restores AtomicFile's backup first if an interrupted write left one.
                stream = mFile.openRead();
            } catch (FileNotFoundException e) {
                return false;
            }
            boolean result = false;
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, StandardCharsets.UTF_8.name());
                String version = null;
                int firstEventType, eventType;
                // Skips the prolog and any leading text to reach the root element.
                while ((firstEventType = parser.next()) != XmlPullParser.START_TAG
                        && firstEventType != XmlPullParser.END_DOCUMENT);

                if (firstEventType != XmlPullParser.START_TAG) {
                    throw new IllegalStateException("no start tag found");
                }
                // Only a root named for this screen size gives a version, and a missing version
                // attribute means V1. Any other root leaves the version null, and the load returns
                // false.
                if (parser.getName().equals(mScreenSize)) {
                    version = parser.getAttributeValue(null, "version");
                    if (version == null) {
                        version = Constant.V1_KEY_MAP_XML_VERSION;
                    }
                }
                Log.d(TAG, "version = " + version);
                int depth = parser.getDepth();
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                    if (eventType == XmlPullParser.END_TAG) {
                        continue;
                    }
                    if (eventType == XmlPullParser.TEXT) {
                        continue;
                    }
                    String name = parser.getName();
                    // Only the first element with the app name is read; loadApp then searches it
                    // for the device element.
                    if (name.equals(mCurrentAppName)) {
                        result = loadApp(parser, mCurrentDevice, version, type);
                        break;
                    }
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "Failed parsing " + e);
            } catch (NullPointerException e) {
                Log.w(TAG, "Failed parsing " + e);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Failed parsing " + e);
            } catch (XmlPullParserException e) {
                Log.w(TAG, "Failed parsing " + e);
            } catch (IOException e) {
                Log.w(TAG, "Failed parsing " + e);
            } catch (IndexOutOfBoundsException e) {
                Log.w(TAG, "Failed parsing " + e);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            return result;
        }
    }
    /**
     * Checks whether any key combination holds a BS_GAMEPAD2 pad. If none does, loadDefaultKeyMap
     * adds default entries for every known device in the device string, next to the entries
     * already present.
     */
    public void fixEmptyH66LConfig(){
        boolean hasH66LConfig = false;
        for(int i = 0; i < getGamePadKeyMapper().size(); i++) {
            ArrayList<ButtonPad> key = getGamePadKeyMapper().keyAt(i);
            for(int j = 0; j < key.size(); j++) {
                int deviceId = key.get(j).getProductId();
                if(deviceId == Constant.BS_GAMEPAD2_PRODUCT_ID) {
                    hasH66LConfig = true;
                    break;
                }
            }
            if (hasH66LConfig)
                break;
        }
        //If no h66l configuration match then load default configuration
        if(!hasH66LConfig){
            loadDefaultKeyMap();
        }
    }
    /**
     * Mouse options for one tracker pad. Chirality stays within TP_THRESHOLD_LEVEL_XS to XL (3 to
     * 7) and stability within TP_NOISE_LEVEL_XS to XL (1 to 5); their setters ignore values
     * outside these ranges. Defaults are both sensitivities 1.0, chirality 5, stability 3, and
     * game mouse off with switch key BS_GAMEPAD3 R2.
     */
    public static final class AdvancedMouseSetting{
        public static final int TP_NOISE_LEVEL_XS = 1;
        public static final int TP_NOISE_LEVEL_S = 2;
        public static final int TP_NOISE_LEVEL_M = 3;
        public static final int TP_NOISE_LEVEL_L = 4;
        public static final int TP_NOISE_LEVEL_XL = 5;

        public static final int TP_THRESHOLD_LEVEL_XS = 3;
        public static final int TP_THRESHOLD_LEVEL_S = 4;
        public static final int TP_THRESHOLD_LEVEL_M = 5;
        public static final int TP_THRESHOLD_LEVEL_L = 6;
        public static final int TP_THRESHOLD_LEVEL_XL = 7;
        private float  mMouseVerticalSensitivity=1.0f;
        private float  mMouseHorizontalSensitivity=1.0f;
        private int mMouseChirality = TP_THRESHOLD_LEVEL_M;
        private int mMouseStability =TP_NOISE_LEVEL_M;
        private boolean mGameMouseEnable = false;
        private boolean mSwiftSwitch =false;
        private ButtonPad mSwitchKey =new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID,KeyEvent.KEYCODE_BUTTON_R2);
        private int mGameMouseSensitivity=0;
        public void setMouseHorizontalSensitivity(float sensitivity){
            mMouseHorizontalSensitivity=sensitivity;
        }
        public float getMouseHorizontalSensitivity(){
            return mMouseHorizontalSensitivity;
        }
        public void setMouseVerticalSensitivity(float sensitivity){
            mMouseVerticalSensitivity=sensitivity;
        }
        public float getMouseVerticalSensitivity(){
            return mMouseVerticalSensitivity;
        }
        public void setMouseChirality(int chirality){
            if(chirality<TP_THRESHOLD_LEVEL_XS||chirality>TP_THRESHOLD_LEVEL_XL)
                return;
            mMouseChirality = chirality;
        }
        public int getMouseChirality(){
            return mMouseChirality;
        }
        public void setMouseStability(int stability){
            if(stability<TP_NOISE_LEVEL_XS||stability>TP_NOISE_LEVEL_XL)
                return;
            mMouseStability = stability;
        }
        public int getMouseStability(){
            return mMouseStability;
        }
        /**
         * Sets the enable flag, switch key and swift flag together. The switch key object is
         * stored as given, not copied.
         */
        public void setGameMouse(boolean enable, ButtonPad switchKey,boolean swiftSwitch){
            mGameMouseEnable = enable;
            mSwitchKey = switchKey;
            mSwiftSwitch = swiftSwitch;
        }
        public void setGameMouseSensitivity(int gameMouseSensitivity){
            mGameMouseSensitivity = gameMouseSensitivity;
        }
        public int getGameMouseSensitivity(){return mGameMouseSensitivity;}
        public boolean getGameMouseEnabled(){return mGameMouseEnable;}
        public ButtonPad getSwitchKey(){return mSwitchKey;}
        public boolean getSwiftSwitch(){return mSwiftSwitch;}
        @Override
        public String toString(){
            return "mMouseHorizontalSensitivity = "+mMouseHorizontalSensitivity+
                    " mMouseVerticalSensitivity = "+mMouseVerticalSensitivity+
                    " mGameMouseEnable = "+mGameMouseEnable+
                    " mSwitchKey = "+mSwitchKey+
                    " mSwiftSwitch = "+mSwiftSwitch+
                    " mMouseChirality = "+mMouseChirality+
                    " mMouseStability = "+mMouseStability+
                    " mGameMouseSensitivity = "+mGameMouseSensitivity;
        }
    }
    /**
     * Touch maps for one key combination plus a mode. The list passed to the constructor is kept,
     * not copied, and size and get treat a null list as empty.
     */
    public static final class ButtonPadMapList {
        public static final String MULTI_EVENT_MODE = "multi_mode";
        public static final String MOUSE_VERTICAL_SENSITIVITY = "mouse_vertical_sensitivity";
        public static final String MOUSE_HORIZONTAL_SENSITIVITY = "mouse_horizontal_sensitivity";
        public static final int MODE_NORMAL = 0;
        public static final int MODE_POLLING = 1;
        public static final int MODE_BOOST = 2;
        private ArrayList<ButtonPadMap> mList;
        private int mMode = MODE_NORMAL;

        public ButtonPadMapList() {
            mList = new ArrayList<ButtonPadMap>();
        }

        public ButtonPadMapList(ArrayList<ButtonPadMap> list, int mode) {
            mList = list;
            mMode = mode;
        }

        public int size() {
            if (mList == null) {
                return 0;
            }
            return mList.size();
        }

        public ButtonPadMap get(int i) {
            if (mList == null) {
                return null;
            }
            return mList.get(i);
        }

        public int getMode() {
            return mMode;
        }

        @Override
        public String toString() {
            String text = "mMode = " + mMode + " : ";
            for (int i = 0; i < mList.size(); i++) {
                text += mList.get(i);
                text += ", ";
            }
            return text;
        }
    }


    /**
     * One touch target: centre x, centre y, radius and an extra int, all fixed at construction.
     * saveKeyMapper writes them in that order.
     */
    public static final class ButtonPadMap {

        public ButtonPadMap(float x, float y, float r, int extra) {
            centerX = x;
            centerY = y;
            radius = r;
            this.extra = extra;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getRadius() {
            return radius;
        }

        public int getExtra() {
            return extra;
        }

        @Override
        public String toString() {
            return String.format("Pos {x = %f, y = %f, r = %f, extra = %d}", centerX, centerY, radius, extra);
        }

        private float centerX;
        private float centerY;
        private float radius;
        private int extra;
    }
    /**
     * A product id and key code pair. Negative key codes mark inputs that are not Android key
     * events, such as direction pads and the mouse tracker, which keeps them apart from KeyEvent
     * codes, none of which is negative.
     */
    public static final class ButtonPad {
        public static final int DIRECTION_PAD_HAT = -1;
        public static final int DIRECTION_PAD_R = -2;
        public static final int DIRECTION_PAD_L = -3;
        public static final int MOUSE_TRACKER = -4;
        public static final int INVAIABLE_INDEX = -5;

        private int productId;
        private int keyCode;

        public ButtonPad(int productId, int keyCode) {
            this.productId = productId;
            this.keyCode = keyCode;
        }

        /**
         * Changing the key code of a pad already held in mGamePadKeyVector or a key list changes
         * which entries it matches.
         */
        public void setKeyCode(int keyCode) {
            this.keyCode = keyCode;

        }

        public int getProductId() {
            return productId;
        }

        public int getKeyCode() {
            return keyCode;
        }

        /**
         * Overloads rather than overrides Object.equals, so only calls with a ButtonPad argument
         * use it. ArrayMap lookups and ArrayList equals and hashCode still compare pads by
         * identity.
         */
        public boolean equals(ButtonPad pad) {
            return productId == pad.getProductId() && keyCode == pad.getKeyCode();
        }


        @Override
        public String toString() {
            return String.format("Key {productid = 0x%x, keycode = %d}", productId, keyCode);
        }
    }


}
