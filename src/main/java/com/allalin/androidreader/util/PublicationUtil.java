package com.allalin.androidreader.util;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * All utility functions to support multi xml publications
 */
public class PublicationUtil {
    public static final String TAG = PublicationUtil.class.getSimpleName();
    /**
     * Stays null until a publication xml is found on disk. getQualifiedFilename retries the lookup
     * while it is null, and getEffectiveDimension then uses a multiplier of 1.
     */
    private static XmlTypes publicationXml;

    /**
     * The raw width is the longer side and the raw height the shorter. getWidth and getHeight
     * scale both by the multiplier, e.g. PHONE_L is 736×3 = 2208 by 414×3 = 1242.
     */
    public enum XmlTypes {
        PHONE_S(568, 320, 2, true),
        PHONE_M(667, 375, 2, true),
        PHONE_L(736, 414, 3, true),
        TABLET_S(1024, 600, 1, false),
        TABLET_M(1280, 800, 1, false),
        TABLET_IPAD(1024, 768, 1, false);

        private int width;
        private int height;
        private int multiplier;
        private boolean isPhone;

        XmlTypes(int width, int height, int multiplier, boolean isPhone) {
            this.width = width;
            this.height = height;
            this.multiplier = multiplier;
            this.isPhone = isPhone;
        }

        public int getRawWidth() {
            return width;
        }

        public int getRawHeight() {
            return height;
        }

        public int getWidth() {
            return width * getMultiplier();
        }

        public int getHeight() {
            return height * getMultiplier();
        }

        public int getMultiplier() {
            return multiplier;
        }

        /**
         * The name uses the raw size, not the scaled one. 1024x768 keeps the plain name, and
         * TABLET_M gives publication_1280x800.xml.
         */
        public String filename() {
            if (width == 1024 && height == 768)
                return "publication.xml";
            return "publication_" + width + "x" + height + ".xml";
        }

        public boolean isPhone() {
            return isPhone;
        }
    }

    /**
     * Chooses only among xml files present on disk. On success it sets the builder dimensions
     * (scaled) and the activity's publication filename. On failure publicationXml stays null.
     */
    public static void setCorrectXmlAndDimension() {
        publicationXml = determineBestFitPublicationXml(findAllPublicationXmls());

        if (publicationXml == null) {
            TMLog.e(PublicationUtil.class, "determineBestFitPublicationXml failed to find an xml file");
        } else {
            TMLog.d(PublicationUtil.class, publicationXml.name());

            TMLog.i(PublicationUtil.class, "Set xml dimension " + publicationXml.getWidth() + " x " + publicationXml.getHeight());
            TMBuilder.setDimensions(publicationXml.getWidth(), publicationXml.getHeight());

            TMLog.i(PublicationUtil.class, "Set xml filename " + publicationXml.filename());
            TwixlReaderAndroidActivity.publicationFilename = publicationXml.filename();

            if(ReaderApplication.appType == Publication.Type.kiosk) {
                FileLocator.getPathForUrl(TwixlReaderAndroidActivity.publicationFilename);
            }
        }
    }

    /**
     * Return all the enumerated publication xml files that exist.
     */
    private static Iterable<XmlTypes> findAllPublicationXmls() {
        Collection<XmlTypes> foundXmls = new ArrayList<XmlTypes>();

        // Types are checked in declaration order. That order decides ties, because findNearestXml
        // keeps the first type on an equal difference.
        for (XmlTypes publicationXml : XmlTypes.values()) {

            TMLog.d(PublicationUtil.class, publicationXml.filename());

            File xmlFile = FileLocator.getPathForUrl(publicationXml.filename());

            TMLog.d(PublicationUtil.class, "Checking: " + xmlFile.toString());
            if (xmlFile != null && xmlFile.exists()) {
                TMLog.d(PublicationUtil.class, "Found: " + xmlFile.toString());
                foundXmls.add(publicationXml);
            }
        }
        return foundXmls;
    }

    /**
     * Find the nearest publication xml type for the bounds that the current device has,
     * out of all the known xml types.
     *
     * @return the best fit publication xml type.
     */
    public static XmlTypes determineBestFitPublicationXmlForDevice() {
        // Uses every known type whether or not its file exists. The result is never null, because
        // the full list always holds both phone and tablet types.
        List<XmlTypes> typesList = Arrays.asList(XmlTypes.values());
        TMLog.d(PublicationUtil.class, "typesList: "+ typesList);
        return determineBestFitPublicationXml(typesList);
    }

    public static XmlTypes determineBestFitPublicationXml(Iterable<XmlTypes> foundXmls) {

        int deviceWidth = 0;
        int deviceHeight = 0;

        // Casting truncates any fraction. Width and height are then swapped as needed so portrait
        // and landscape match the same type, e.g. 800x1280 is treated as 1280x800.
        int width = (int) ReaderApplication.width;
        int height = (int) ReaderApplication.height;

        // Make sure the width is always the largest dimension.
        if (width > height) {
            deviceWidth = width;
        } else {
            deviceWidth = height;
        }
        // Make sure the height is always the smallest dimension.
        if (width > height) {
            deviceHeight = height;
        } else {
            deviceHeight = width;
        }

        TMLog.d(PublicationUtil.class, "----------------------------");
        TMLog.d(PublicationUtil.class, "Determine best fit for :" + " width = " + deviceWidth + " ||  height = " + deviceHeight);
        TMLog.d(PublicationUtil.class, "foundXmls: " + foundXmls);

        // This is null when no allowed xml remains, e.g. on a tablet with only phone files found.
        XmlTypes nearestXml = findNearestXml(foundXmls, deviceWidth, deviceHeight);

        if (nearestXml != null) {
            TMLog.d(PublicationUtil.class, "The chosen xml : " + nearestXml.filename());
        } else {
            TMLog.e(PublicationUtil.class, "While determine best publication xml, no publication xmls found");
        }

        TMLog.d(PublicationUtil.class, "----------------------------");

        // Return our best fit.
        return nearestXml;
    }

    /**
     * Find the allowed xml whose width or height is the closest to the current screen.
     */
    private static XmlTypes findNearestXml(Iterable<XmlTypes> foundXmls, int deviceWidth, int deviceHeight) {

        // Starting at Integer.MAX_VALUE means the first allowed type always becomes the first
        // candidate.
        double minWidthDiff = Integer.MAX_VALUE;
        double minHeightDiff = Integer.MAX_VALUE;

        XmlTypes nearestXml = null;
        TMLog.d(PublicationUtil.class, "Finding nearest xml for : " + deviceWidth + "x" + deviceHeight);

        Iterable<XmlTypes> allowedXmls = getAllowedXmls(foundXmls);
        for (XmlTypes publicationXml : allowedXmls) {
            TMLog.d(PublicationUtil.class, "Allowed & found xml type : " + publicationXml.name());
        }

        for (XmlTypes publicationXml : allowedXmls) {
            double widthDiff = Math.abs(deviceWidth - publicationXml.getWidth());
            double heightDiff = Math.abs(deviceHeight - publicationXml.getHeight());

            TMLog.d(PublicationUtil.class, "Xml " + " = width : " + publicationXml.getWidth() + " || height = " + publicationXml.getHeight() );
            TMLog.d(PublicationUtil.class, "Diff " + "= width " + widthDiff + " || height " + heightDiff);
            TMLog.d(PublicationUtil.class, "---");

            // Only the closer side counts, so one exact side wins. On a 1280x720 tablet, TABLET_S
            // differs by 256/120 and TABLET_M by 0/80, so TABLET_M wins. On a 1920x1080 phone,
            // PHONE_L (162) beats PHONE_M (330).
            if (Math.min(widthDiff, heightDiff) < Math.min(minWidthDiff, minHeightDiff)) {
                minWidthDiff = widthDiff;
                minHeightDiff = heightDiff;
                nearestXml = publicationXml;
            }
        }

        return nearestXml;
    }

    // Return all of the xml files that the current device allows. (Phones use the phone files when there are any, otherwise all; tablets can only show tablet files.).
    private static Iterable<XmlTypes> getAllowedXmls(Iterable<XmlTypes> foundXmls) {

        // Tablets may only use tablet files, even if that leaves none. Phones use phone files when
        // any exist, otherwise every found file.
        final boolean isTablet = ReaderApplication.getAppContext().getResources().getBoolean(R.bool.isTablet);

        TMLog.d(PublicationUtil.class, "Device type is " + (isTablet ? "tablet" : "phone"));

        if (isTablet) {
            // Only use the tablet xmls.
            foundXmls = extractXmls(foundXmls, false);
        } else {
            // Only use the phone xml if there are some, otherwise use all of them.
            if (hasPhoneXmls(foundXmls))
                foundXmls = extractXmls(foundXmls, true);
        }

        return foundXmls;
    }

    /**
     * Keeps the types whose isPhone equals the flag, so false selects tablet types. It returns a
     * new list and leaves the input unchanged.
     */
    private static List<XmlTypes> extractXmls(Iterable<XmlTypes> xmlList, boolean isPhone) {
        List<XmlTypes> matchingXmls = new ArrayList<XmlTypes>();
        for (XmlTypes xmlType : xmlList) {
            if (xmlType.isPhone() == isPhone) {
                matchingXmls.add(xmlType);
            }
        }
        return matchingXmls;
    }

    private static boolean hasPhoneXmls(Iterable<XmlTypes> xmlList) {
        for (XmlTypes xmlType : xmlList) {
            if (xmlType.isPhone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * TABLET_S becomes android7, TABLET_M android10 and TABLET_IPAD ipad. Phone types stay as
     * their lowercased enum name, e.g. phone_m.
     */
    public static String getDeviceType() {
        return determineBestFitPublicationXmlForDevice().name().toLowerCase()
                .replaceAll("tablet_s", "android7")
                .replaceAll("tablet_m", "android10")
                .replaceAll("tablet_ipad", "ipad");
    }

    /**
     * Get the full name of the file (for example: my@2x.png) for the multiplier of the current publication xml.
     * @param filename without the multiplier information(for example: my.png)
     * @return the actual filename with the multiplier(for example: my@2x.png) or the fallback of the plain name.
     */
    public static String getQualifiedFilename(String filename) {
        //load now when the publication xml is not determined yet
        if (publicationXml == null) {
            setCorrectXmlAndDimension();
        }

        if (publicationXml != null && publicationXml.getMultiplier() > 1 && filename.indexOf("@" + publicationXml.getMultiplier() + "x.") == -1) {
            //filename has no multiplier suffix in it yet, add it
            int extensionPosition = filename.lastIndexOf('.');
            if (extensionPosition != -1) {
                //yes, dot found in filename
                String toReturn = filename.substring(0, extensionPosition);
                String multiplierString = "@" + publicationXml.getMultiplier() + "x";
                toReturn += multiplierString;
                toReturn += filename.substring(extensionPosition);
                filename = toReturn;
            }
        }
        return filename;
    }

    public static int getEffectiveDimension(double dimension) {
        if (publicationXml != null) {
            // Example: 10.5 at multiplier 3 is 31.5, which rounds to 32.
            return (int)Math.round(publicationXml.getMultiplier() * dimension);
        }

        return (int)Math.round(dimension);
    }

    public static XmlTypes getPublicationXmlType(){
        return publicationXml;
    }

}
