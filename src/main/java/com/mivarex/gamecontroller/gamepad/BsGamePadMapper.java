/*
 * Keeps an in-memory map from key mask codes to on-screen touch positions (a center plus a radius)
 * and stores it as XML in an app-private file. The file is nested as a screen-size root, then an
 * app element, then a device element holding button and directionpad entries. Loading uses a pull
 * parser and tries the user file first, then the default file. Resetting reloads from the default
 * file or from built-in values. Saving is posted through a Handler to a serial background executor
 * and merges the map into the parsed DOM of the user file before an atomic write. mCurrentAppName
 * and mCurrentDevice are static, so all instances share them.
 */
package com.mivarex.gamecontroller.gamepad;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.AtomicFile;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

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

public class BsGamePadMapper {
    private static final String TAG = "BsGamePadMapper";

    /**
     * Position record for one control. A radius of 0 is saved as a plain button and any other
     * radius as a direction pad; the loader gives buttons radius 0.
     */
    public static final class ButtonPadMap {
        private float centerX;
        private float centerY;
        private float radius;

        public ButtonPadMap(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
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

        @Override
        public String toString() {
            // Uses the default locale, so the decimal separator can vary; it is only used in the
            // debug log lines below.
            return String.format("Pos {x = %f, y = %f, r = %f}", centerX, centerY, radius);
        }
    }

    /**
     * One entry per touch mask. Updates replace the value for an existing mask, and loadAppXml
     * clears the map before each read.
     */
    private final ArrayMap<Integer, ButtonPadMap> mGamePadMapper = new ArrayMap<>();
    private Context mContext;
    /**
     * Set to false by syncGamePadMapper and to true by resetGamePadMapper. The background save
     * reads it to choose between writing this app's device entry and removing it.
     */
    private boolean mIsReset = false;
    /**
     * Name of the XML root element, for example width 1080 and height 2340 give "W1080H2340";
     * Locale.US keeps the digits ASCII.
     */
    private String mScreenSize;
    /**
     * Written as the device element's "rotation" attribute and read back in loadApp.
     */
    private int mGamePadRotation;
    /**
     * Points at whichever key map file setFile last selected; loads and saves both read this field
     * under the instance lock.
     */
    private AtomicFile mFile;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one.
     */
    private Handler mHandler = new Handler();

    /**
     * Static, so a load on any instance changes the app and device that every instance saves
     * under.
     */
    private static String mCurrentAppName;
    private static String mCurrentDevice;

    /**
     * Runs on the Handler's thread and hands saveXml to AsyncTask.SERIAL_EXECUTOR, so saves run
     * one at a time, in post order, off that thread. The lock here covers only scheduling; saveXml
     * takes the lock itself around the DOM work and the write.
     */
    final Runnable mWriteRunner = new Runnable() {
        @Override
        public void run() {
            synchronized (BsGamePadMapper.this) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        BsGamePadMapper.this.saveXml();
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
            }
        }
    };

    /**
     * The app and device names are not set here; they come from the static fields, which the last
     * loadXml or resetGamePadMapper filled.
     */
    public BsGamePadMapper(Context context, File f, int width, int height) {
        mContext = context;
        mFile = new AtomicFile(f);
        mScreenSize = String.format(Locale.US, "W%dH%d",
                width, height);
        mGamePadRotation = 0;
    }

    public File getFile() {
        return mFile.getBaseFile();
    }

    /**
     * mCurrentDevice must be non-null, because a switch on a null String throws
     * NullPointerException; an unrecognised name adds nothing. Entries are merged into the current
     * map, and the radius-200 entries are later saved as direction pads.
     */
    public void loadDefaultKeyMap() {
        switch (mCurrentDevice) {
            case Constant.BS_GAMEPAD1_DEVICE_NAME:
                updateGamePadMapper(4, 100, 300, 0);
                updateGamePadMapper(8, 100, 400, 0);
                updateGamePadMapper(1024, 300, 500, 200);
                break;

            case Constant.BS_GAMEPAD2_DEVICE_NAME:
                updateGamePadMapper(4, 300, 500, 0);
                updateGamePadMapper(8, 400, 400, 0);
                updateGamePadMapper(16, 200, 400, 0);
                updateGamePadMapper(32, 300, 300, 0);
                updateGamePadMapper(64, 600, 300, 0);
                updateGamePadMapper(256, 600, 500, 0);
                updateGamePadMapper(1024, 300, 800, 200);
                break;
        }
        // loadApp may already have set a rotation from a file whose device had no entries, so the
        // built-in layout goes back to 0.
        mGamePadRotation = 0;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes are what the next save
     * writes.
     */
    public ArrayMap<Integer, ButtonPadMap> getGamePadMapper() {
        return mGamePadMapper;
    }

    /**
     * The int radius is stored as a float. An existing mask is replaced in place at its index, and
     * a new mask is inserted.
     */
    public void updateGamePadMapper(int keyCode, float centerX, float centerY, int radius) {
        synchronized (this) {
            int index = mGamePadMapper.indexOfKey(keyCode);
            if (index >= 0) {
                mGamePadMapper.setValueAt(index, new ButtonPadMap(centerX, centerY, radius));
            } else {
                mGamePadMapper.put(keyCode, new ButtonPadMap(centerX, centerY, radius));
            }
        }
    }

    /**
     * Rewrites, inside the given app element, the child named after mCurrentDevice. A null device
     * becomes "default", which also changes the shared static. In reset mode the device element is
     * removed and nothing is written. Otherwise an existing device element is emptied and refilled
     * from the map, so entries missing from the map disappear from the file.
     */
    private Element saveKeyMap(Document document, Element root) {
        synchronized (this) {
            if (mCurrentDevice == null) {
                mCurrentDevice = "default";
            }
            NodeList deviceList = root.getElementsByTagName(mCurrentDevice);
            boolean isNewDevice = false;
            Element deviceElement = null;
            if (deviceList.getLength() == 0) {
                if (mIsReset) {
                    return root;
                }
                deviceElement = document.createElement(mCurrentDevice);
                isNewDevice = true;
            } else {
                if (mIsReset) {
                    for (int index = 0; index < deviceList.getLength(); index++) {
                        root.removeChild(deviceList.item(0));
                    }
                    return root;
                } else {
                    deviceElement = (Element) deviceList.item(0);
                    NodeList children = deviceElement.getChildNodes();
                    // getChildNodes is live, so its length drops with each removal and the loop
                    // ends once the element is empty.
                    while (children.getLength() != 0) {
                        deviceElement.removeChild(deviceElement.getFirstChild());
                    }
                }
            }
            deviceElement.setAttribute("rotation", Integer.toString(mGamePadRotation));

            boolean isDirectionPad = false;
            for (int index = 0; index < mGamePadMapper.size(); index++) {
                isDirectionPad = false;
                Element pad;

                // Example: mask 1024 at (300, 500) with radius 200 becomes a directionpad element
                // with touchMask "1024", centerX "300.0", centerY "500.0" and radius "200.0".
                if (mGamePadMapper.valueAt(index).radius != 0) {
                    pad = document.createElement("directionpad");
                    isDirectionPad = true;
                } else {
                    pad = document.createElement("button");
                }
                Log.d(TAG, "writeXml : map = " + mGamePadMapper.valueAt(index));
                pad.setAttribute("touchMask", Integer.toString(mGamePadMapper.keyAt(index)));
                pad.setAttribute("centerX", Float.toString(mGamePadMapper.valueAt(index).centerX));
                pad.setAttribute("centerY", Float.toString(mGamePadMapper.valueAt(index).centerY));

                if (isDirectionPad) {
                    pad.setAttribute("radius", Float.toString(mGamePadMapper.valueAt(index).radius));
                }
                deviceElement.appendChild(pad);
            }

            // An existing device element is already in the tree, so only a new one is attached,
            // and only after it is filled.
            if (isNewDevice) {
                root.appendChild(deviceElement);
            }
            return root;
        }
    }

    /**
     * Used only when the user file does not exist yet, outside reset mode. It builds the screen
     * root, the app element and the device entries from scratch.
     */
    private void firstCreateXml(Document document) {
        Element screenElement = document.createElement(mScreenSize);
        Element packageElement = document.createElement(mCurrentAppName);

        packageElement = saveKeyMap(document, packageElement);
        screenElement.appendChild(packageElement);
        document.appendChild(screenElement);

    }

    /**
     * Returns false without writing if there is no app name, if the map is empty, or on any parse,
     * configuration or write failure. On success it replaces the whole file with the merged
     * document.
     */
    private boolean saveXml() {
        if (mCurrentAppName == null || mCurrentAppName.isEmpty()) {
            return false;
        }

        if (mGamePadMapper.size() == 0) {
            return false;
        }
        DocumentBuilderFactory documentBuilderFactory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        Document document = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        }
        synchronized (this) {
            try {
                // Merges into the existing file so entries for other apps are kept. A document
                // has one root, so a root for another screen size is replaced.
                document = documentBuilder.parse(mFile.getBaseFile());
                NodeList screenNodeList = document.getElementsByTagName(mScreenSize);
                Element screenElement;
                boolean newScreenElement = false;
                if (screenNodeList.getLength() == 0) {
                    screenElement = document.createElement(mScreenSize);
                    newScreenElement = true;
                } else {
                    screenElement = (Element) screenNodeList.item(0);
                }

                NodeList packageNodeList = screenElement.getElementsByTagName(mCurrentAppName);
                Element packageElement;
                boolean newPackageElement = false;
                if (packageNodeList.getLength() == 0) {
                    // Resetting an app that has no entry for this screen leaves nothing to remove,
                    // so the file is not rewritten.
                    if (mIsReset) {
                        return false;
                    }
                    packageElement = document.createElement(mCurrentAppName);
                    newPackageElement = true;
                } else {
                    packageElement = (Element) packageNodeList.item(0);
                }
                packageElement = saveKeyMap(document, packageElement);
                // After a reset, an app element left with no children is dropped, so later loads
                // for it fall back to the default file.
                if (mIsReset) {
                    if (packageElement.getChildNodes().getLength() == 0) {
                        screenElement.removeChild(packageElement);
                    }
                } else {
                    if (newPackageElement) {
                        screenElement.appendChild(packageElement);
                    }

                    if (newScreenElement) {
                        document.replaceChild(screenElement, document.getDocumentElement());
                    }
                }
            } catch (SAXException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                // Only a missing file leads to building a fresh document; other read errors
                // abandon the save, and so does a reset, which has nothing to remove.
                if (!(e instanceof FileNotFoundException)) {
                    return false;
                }

                if (mIsReset) {
                    return false;
                }

                document = documentBuilder.newDocument();
                firstCreateXml(document);
            }

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            try {
                transformer = transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
                return false;
            }
            // Matches the UTF-8 input encoding that loadAppXml gives the parser.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            FileOutputStream fileOutputStream = null;
            try {
                // AtomicFile writes to a new stream: finishWrite commits it, and failWrite
                // discards it so the previous file stays intact.
                fileOutputStream = mFile.startWrite();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            try {
                transformer.transform(new DOMSource(document),
                        new StreamResult(fileOutputStream));
            } catch (TransformerException e) {
                e.printStackTrace();
                mFile.failWrite(fileOutputStream);
                return false;
            }
            mFile.finishWrite(fileOutputStream);
        }
        return true;
    }

    /**
     * Saves right away, so the new rotation reaches the user file along with the current map.
     */
    public void setGamePadRotation(int rotation) {
        mGamePadRotation = rotation;
        syncGamePadMapper();
    }

    public int getGamePadRotation() {
        return mGamePadRotation;
    }

    public String getCurrentDevice() {
        return mCurrentDevice;
    }

    /**
     * Always targets the user file. The write happens later on the background executor and reads
     * the map as it stands at that time.
     */
    public void syncGamePadMapper() {
        setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));
        mIsReset = false;
        mHandler.post(mWriteRunner);
    }

    /**
     * Reloads the map from the default file, or from built-in values if that fails, then posts a
     * reset save that deletes this app's device entry from the user file. A later loadXml then
     * falls through to the default file.
     */
    public void resetGamePadMapper() {
        synchronized (this) {
            setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE));
            boolean ret = loadAppXml(mCurrentAppName, mCurrentDevice);
            if (!ret) {
                loadDefaultKeyMap();
            }

            setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));
            mIsReset = true;
            mHandler.post(mWriteRunner);
        }
    }

    /**
     * Called on a start tag. It consumes events until the end tag at the same depth, skipping the
     * whole subtree. Example: on an element at depth 2 with one child, the child's start and end
     * tags at depth 3 are passed and the loop stops at the depth-2 end tag.
     */
    private static void skipCurrentTag(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        final int outerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG
                    || parser.getDepth() > outerDepth)) {
        }
    }

    /**
     * Called with the parser on the device start tag; it reads entries up to that tag's end.
     * Missing or malformed numeric attributes throw exceptions that are not caught here, and
     * loadAppXml catches them. Parse errors return the count read so far and leave those entries
     * in the map.
     */
    private int loadDevice(XmlPullParser parser, String device) {
        int entryCount = 0;
        try {
            final int outerDepth = parser.getDepth();
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && (type != XmlPullParser.END_TAG
                        || parser.getDepth() > outerDepth)) {
                if (type == XmlPullParser.END_TAG
                        || type == XmlPullParser.TEXT) {
                    continue;
                }
                String tagName;
                tagName = parser.getName();
                if (tagName.equals("directionpad") || tagName.equals("button")) {
                    int touchMask = Integer.parseInt(parser.getAttributeValue(null, "touchMask"));
                    float centerX = Float.parseFloat(parser.getAttributeValue(null, "centerX"));
                    float centerY = Float.parseFloat(parser.getAttributeValue(null, "centerY"));
                    float radius = 0;
                    if (tagName.equals("directionpad")) {
                        radius = Float.parseFloat(parser.getAttributeValue(null, "radius"));
                    }
                    ButtonPadMap map = new ButtonPadMap(centerX, centerY, radius);
                    Log.d(TAG, "initXml : map = " + map);
                    mGamePadMapper.put(touchMask, map);
                    entryCount++;
                } else {
                    skipCurrentTag(parser);
                }
            }
            return entryCount;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return entryCount;
        } catch (IOException e) {
            e.printStackTrace();
            return entryCount;
        }
    }

    /**
     * Called on the app start tag. It looks for the first child named after the device, applies
     * its rotation, and returns the entry count from loadDevice; other children are skipped. With
     * no match, or a null device, it returns 0.
     */
    private int loadApp(XmlPullParser parser, String device) {
        try {
            int entryCount = 0;
            final int outerDepth = parser.getDepth();
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                    && (type != XmlPullParser.END_TAG
                        || parser.getDepth() > outerDepth)) {
                if (type == XmlPullParser.END_TAG
                        || type == XmlPullParser.TEXT) {
                    continue;
                }
                String tagName;
                tagName = parser.getName();
                if (tagName.equals(device)) {
                    String rotation = parser.getAttributeValue(null, "rotation");
                    if (rotation != null) {
                        mGamePadRotation = Integer.parseInt(rotation);
                    }
                    return loadDevice(parser, device);
                } else {
                    skipCurrentTag(parser);
                }
            }
            return entryCount;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A new AtomicFile is built only when the path changes.
     */
    private void setFile(File file) {
        synchronized (this) {
            if (!mFile.getBaseFile().equals(file)) {
                mFile = new AtomicFile(file);
            }
        }
    }

    /**
     * The user file wins if it yields at least one entry. Otherwise the default file is read, and
     * because loadAppXml clears the map first, partial user entries are not mixed in. mFile is
     * left on the last file read.
     */
    public boolean loadXml(String appName, String device) {
        setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE));
        boolean ret = loadAppXml(appName, device);
        if (ret) {
            return ret;
        }

        setFile(new File(mContext.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE));
        ret = loadAppXml(appName, device);
        return ret;
    }

    /**
     * Returns true only if the root matches the current screen size and the app element holds a
     * device element with at least one entry. The static names are set even when the file is
     * missing. An empty app name returns false before the map is cleared.
     */
    private boolean loadAppXml(String appName, String device) {
        synchronized (this) {
            if (appName == null || appName.isEmpty()) {
                return false;
            }
            mGamePadMapper.clear();
            mCurrentAppName = appName;
            mCurrentDevice = device;

            FileInputStream fileInputStream;
            try {
                fileInputStream = mFile.openRead();
            } catch (FileNotFoundException e) {
                return false;
            }

            boolean ret = false;
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fileInputStream, StandardCharsets.UTF_8.name());

                int type;
                // Advance to the first start tag or the end of the document.
                while ((type=parser.next()) != XmlPullParser.START_TAG
                        && type != XmlPullParser.END_DOCUMENT) {
                    // Skip events before the root start tag.
                }

                // An empty document ends here and is logged below as a parse failure.
                if (type != XmlPullParser.START_TAG) {
                    throw new IllegalStateException("no start tag found");
                }

                // The root is the screen-size element; another screen size's entries are not used.
                if (!parser.getName().equals(mScreenSize)) {
                    throw new IllegalStateException("no entries for " + mScreenSize);
                }

                // The root's depth is 1. Tags that do not match are not skipped, so the app
                // element is found at any depth under the root, and only the first match is read.
                final int outerDepth = parser.getDepth();

                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                        && (type != XmlPullParser.END_TAG
                                || parser.getDepth() > outerDepth)) {
                    if (type == XmlPullParser.END_TAG
                            || type == XmlPullParser.TEXT) {
                        continue;
                    }
                    String tagName;
                    tagName = parser.getName();
                    if (tagName.equals(mCurrentAppName)) {
                        ret = loadApp(parser, device) != 0;
                        break;
                    }

                }
            } catch (IllegalStateException e) {
                // Each listed failure is logged and the method returns ret as it stands, which is
                // false unless loadApp had already returned.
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
                    fileInputStream.close();
                } catch (IOException e) {

                }
            }

            return ret;
        }
    }
}
