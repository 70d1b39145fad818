package com.oracle.jme.skincreator.core.model;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Specialization for handling additional specific aspects of CLDC skins.
 */
public class CldcDeviceSkin extends CdcDeviceSkin {
    // Constants needed for XML parsing
    private final static String FILE_TYPE_NETWORK_INDICATOR = "NETWORK";
    private final static String XML_ATTRIBUTE_SECONDARY_SCREEN_HEIGHT = "secondaryScreenHeight";
    private final static String XML_ATTRIBUTE_SECONDARY_SCREEN_WIDTH = "secondaryScreenWidth";
    private final static String XML_ATTRIBUTE_FORM_FACTOR = "formFactor";
    
    // The horizontal gap between the two device shapes of an opened clamshell skin.
    private final static int CLAMSHELL_DEVICE_SHAPES_INDENT = 10;
    
    private final static String SECONDARY_SCREEN_BEAN_FILE_NAME = "Screen2.bean";
    private final static String SECONDARY_SCREEN_GRAPHICS_BEAN_FILE_NAME = "ScreenGraphics1.bean";
    protected final static String NETWORK_INDICATOR_BEAN_FILE_NAME = "NetworkIndicator.bean";
    
    private final static String CLAMSHELL_FOLDER_OPENED_NAME = "opened";
    private final static String SECONDARY_TOUCHSCREEN_SUPPORT_BEAN = "touchScreen1.bean";

    private final static String SKIN_CLAMSHELL_OPENED_LAYOUT_XML_FILE = "opened.xml";
    private final static String SKIN_CLAMSHELL_CLOSED_LAYOUT_XML_FILE = "closed.xml";
    
    public static enum FormFactor {
        BAR,
        CLAMSHELL;

        @Override
        public String toString() {
            return UIUtils.getUIString("FormFactor." + name());
        }
    };

    private FormFactor formFactor;  // contains form factor
    private int secondaryScreenWidth;  // contains secondary screen width
    private int secondaryScreenHeight;  // contains secondary screen height

    /**
     * Gets the device skin form factor.
     *
     * @return the form factor
     */
    public FormFactor getFormFactor() {
        return formFactor;
    }

    /**
     * Sets the device skin form factor.
     *
     * @param formFactor the form factor to set
     */
    public void setFormFactor(FormFactor formFactor) {
        this.formFactor = formFactor;
    }

    /**
     * Gets the secondary screen width in the original skin resolution.
     *
     * @return the secondary screen width
     */
    public int getSecondaryScreenWidth() {
        return secondaryScreenWidth;
    }

    /**
     * Sets the secondary screen width in the original skin resolution.
     *
     * @param screenWidth the secondary screen width to set
     */
    public void setSecondaryScreenWidth(int screenWidth) {
        this.secondaryScreenWidth = screenWidth;
    }

    /**
     * Gets the secondary screen height in the original skin resolution.
     *
     * @return the secondary screen height
     */
    public int getSecondaryScreenHeight() {
        return secondaryScreenHeight;
    }

    /**
     * Sets the secondary screen height in the original skin resolution.
     *
     * @param screenHeight the secondary screen height to set
     */
    public void setSecondaryScreenHeight(int screenHeight) {
        this.secondaryScreenHeight = screenHeight;
    }

    /**
     * Form factor has to match. Secondary screen sizes count only for clamshell skins, because bar
     * skins never save or load them.
     */
    @Override
    public boolean compareDefinition(DeviceSkin skin) {
        if (!(skin instanceof CldcDeviceSkin)) {
            return false;
        }

        if (!super.compareDefinition(skin)) {
            return false;
        }

        CldcDeviceSkin wtkSkin = (CldcDeviceSkin)skin;
        if (formFactor != wtkSkin.formFactor) {
            return false;
        }
        
        if (formFactor == FormFactor.CLAMSHELL) {
            return secondaryScreenHeight == wtkSkin.secondaryScreenHeight &&
                   secondaryScreenWidth == wtkSkin.secondaryScreenWidth;
        } else {
            return true;
        }
    }

    @Override
    protected Map<String, String> getSkinAttributesToSave(boolean distributable) {
        Map<String, String> attributes = super.getSkinAttributesToSave(distributable);
        
        // A null form factor throws NullPointerException here, so it must be set before saving.
        attributes.put(XML_ATTRIBUTE_FORM_FACTOR, getFormFactor().name());
        if (getFormFactor() == FormFactor.CLAMSHELL) {
            attributes.put(XML_ATTRIBUTE_SECONDARY_SCREEN_WIDTH, getSecondaryScreenWidth() + "");
            attributes.put(XML_ATTRIBUTE_SECONDARY_SCREEN_HEIGHT, getSecondaryScreenHeight() + "");
        }
        
        return attributes;
    }

    @Override
    public String getTemplateType() {
        // Produces, for example, "<parent type>.CLAMSHELL", so every form factor picks its own
        // template.
        return super.getTemplateType() + "." + getFormFactor().name();
    }
    
    @Override
    protected void modifyTemplateBean(Properties beanProperties, SkinCreatorProvider provider, String beanName, String subfolderName) {
        super.modifyTemplateBean(beanProperties, provider, beanName, subfolderName);
        
        // Subfolders other than "opened", the closed layout among them, are treated as closed.
        boolean opened = CLAMSHELL_FOLDER_OPENED_NAME.equals(subfolderName);
        if (SECONDARY_SCREEN_BEAN_FILE_NAME.equalsIgnoreCase(beanName)) {
            Point screenPosition = getSecondaryScreenPosition(opened);
            beanProperties.setProperty("position", screenPosition.x + "," + screenPosition.y);
        } else if (SECONDARY_SCREEN_GRAPHICS_BEAN_FILE_NAME.equalsIgnoreCase(beanName)) {
            beanProperties.setProperty("dimension", getSecondaryScreenWidth() + "," + getSecondaryScreenHeight());
        } else if ("PowerButton.bean".equalsIgnoreCase(beanName) && getFormFactor() == FormFactor.CLAMSHELL) {
            Point powerButtonPoint = getClamshellPowerButtonPosition(opened);
            beanProperties.setProperty("x", powerButtonPoint.x + "");
            beanProperties.setProperty("y", powerButtonPoint.y + "");
        } else if (NETWORK_INDICATOR_BEAN_FILE_NAME.equalsIgnoreCase(beanName)) {
            Point indicatorSize = getNetworkIndicatorSize();
            Point indicatorPoint;
            if (getFormFactor() == FormFactor.CLAMSHELL) {
                indicatorPoint = getClamshellNetworkIndicatorPosition(opened);
            } else {
                // For bar skins the network indicator sits on a band 80 pixels wider than the
                // screen, which matches the 40 pixel margin on each side used for the skin size.
                indicatorPoint = getNetworkIndicatorPosition(new Rectangle(0, 0, 80 + getScreenWidth(), 0), 1);
            }
            beanProperties.setProperty("bounds", indicatorPoint.x + "," + indicatorPoint.y + "," + indicatorSize.x + "," + indicatorSize.y);
        }
    }

    @Override
    protected void generateFile(String file, File generatedFile, SkinCreatorProvider provider) throws Throwable {
        if (FILE_TYPE_NETWORK_INDICATOR.equals(file)) {
            BufferedImage normalSignalIndicatorImage = new BufferedImage(SKIN_NETWORK_INDICATOR_ON_IMAGE.getWidth(null), SKIN_NETWORK_INDICATOR_ON_IMAGE.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            normalSignalIndicatorImage.createGraphics().drawImage(SKIN_NETWORK_INDICATOR_ON_IMAGE, 0, 0, null);
            ImageIO.write(normalSignalIndicatorImage, "png", generatedFile);
        } else {
            super.generateFile(file, generatedFile, provider);
        }
    }
    
    @Override
    protected boolean hasNetworkIndicator() {
        return true;
    }
    
    /**
     * Gets the device shape bounds of the specified folder when the device has a clamshell form factor
     * 
     * @param opened true if requesting for the opened state, false for the closed state.
     * @return bounds of the device shape holding the power button and network indicator
     */
    private Rectangle getClamshellDeviceShapeWithPowerButtonAndNetworkIndicatorBounds(boolean opened) {
        // The opened image is two device shapes side by side and the closed image is two stacked
        // shapes. The power button and the indicator go on the right-hand shape when opened, or on
        // the lower shape when closed.
        ClamshellSkinDescriptor clamshellSkinDescriptor = new ClamshellSkinDescriptor(opened ? SkinImageType.NORMAL : SkinImageType.CLOSED);
        int clamshellSkinWidth = clamshellSkinDescriptor.getSkinWidth();
        int clamshellSkinHeight = clamshellSkinDescriptor.getSkinHeight();
        // For example, an opened width of 410 gives the right-hand shape x = (410+10)/2 = 210 and
        // width (410-10)/2 = 200, the 10 pixel gap being CLAMSHELL_DEVICE_SHAPES_INDENT.
        return new Rectangle(opened ? (clamshellSkinWidth + CLAMSHELL_DEVICE_SHAPES_INDENT) / 2 : 0,
                             opened ? 0 : clamshellSkinHeight / 2,
                             opened ? (clamshellSkinWidth - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2 : clamshellSkinWidth,
                             clamshellSkinHeight / 2);
    }
    
    /**
     * @param opened true if requesting for the opened state, false for the closed state.
     * @return location of the power button
     */
    private Point getClamshellPowerButtonPosition(boolean opened) {
        // The second argument is 1 for opened and 3 for closed. These are the same values passed
        // to paintDeviceShape for those shapes.
        return getPowerButtonPosition(getClamshellDeviceShapeWithPowerButtonAndNetworkIndicatorBounds(opened), opened ? 1 : 3);
    }
    
    /**
     * @param opened true if requesting for the opened state, false for the closed state.
     * @return location of the network indicator
     */
    private Point getClamshellNetworkIndicatorPosition(boolean opened) {
        return getNetworkIndicatorPosition(getClamshellDeviceShapeWithPowerButtonAndNetworkIndicatorBounds(opened), opened ? 1 : 3);
    }
    
    @Override
    protected boolean acceptFile(String file) {
        if (SECONDARY_TOUCHSCREEN_SUPPORT_BEAN.equalsIgnoreCase(file)) {
            return isTouchSupported();
        } else {
            return super.acceptFile(file);
        }
    }

    @Override
    protected RenderedImage generateSkinImage(SkinImageType imageType) {
        if (getFormFactor() == FormFactor.CLAMSHELL) {
            if (imageType.isClosed()) {
                return generateClosedClamshellSkinImage(imageType);
            } else {
                return generateOpenedClamshellSkinImage(imageType);
            }
        } else {
            return super.generateSkinImage(imageType);
        }
    }
    
    /**
     * Gets the position of the secondary screen in the regular skin.
     * 
     * @param clamshellSkinDescriptor the clamshell device skin description
     * @return position of the secondary device screen
     */
    private Point getSecondaryScreenPosition(ClamshellSkinDescriptor clamshellSkinDescriptor) {
        int width = clamshellSkinDescriptor.getSkinWidth();
        int height = clamshellSkinDescriptor.getSkinHeight();
        Point position;
        if (!clamshellSkinDescriptor.getSkinImageType().isClosed()) {
             position = new Point((width + CLAMSHELL_DEVICE_SHAPES_INDENT) / 2 + 
                                  (((width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2) - getSecondaryScreenWidth()) / 2,
                                  ((height / 2) - getSecondaryScreenHeight()) / 2);
        } else {
             position = new Point(((width - getSecondaryScreenWidth()) / 2),
                                  (height / 2) + ((height / 2) - getSecondaryScreenHeight()) / 2);
        }
        return position;
    }
    
    /**
     * @param opened true if requesting for the opened state, false for the closed state.
     * @return position of the secondary screen
     */
    private Point getSecondaryScreenPosition(boolean opened) {
        return getSecondaryScreenPosition(new ClamshellSkinDescriptor(opened ? SkinImageType.NORMAL : SkinImageType.CLOSED));
    }
    
    @Override
    protected Point getScreenPosition() {
        if (getFormFactor() == FormFactor.CLAMSHELL) {
            return getClamshellMainScreenPosition(new ClamshellSkinDescriptor(SkinImageType.NORMAL));
        } else {
            return super.getScreenPosition();
        }
    }
    
    /**
     * Gets the position of the main screen in a clamshell device.
     *
     * @param clamshellSkinDescriptor the clamshell device skin description
     * @return position of the device screen.
     */
    private Point getClamshellMainScreenPosition(ClamshellSkinDescriptor clamshellSkinDescriptor) {
        Point position;
        int width = clamshellSkinDescriptor.getSkinWidth();
        int height = clamshellSkinDescriptor.getSkinHeight();
        // This centres the main screen in the upper-left shape when opened, or in the upper half
        // across the full width when closed.
        if (!clamshellSkinDescriptor.getSkinImageType().isClosed()) { 
            position = new Point(((width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2 - getScreenWidth()) / 2,
                                 (height / 2 - getScreenHeight()) / 2);
        } else {
            position = new Point(((width - getScreenWidth()) / 2),
                    (height / 2 - getScreenHeight()) / 2);
        }
        return position;
    }
    
    /**
     * Generates the skin image for a clamshell form factor device
     * 
     * @param imageType the image type
     * @return the appropriate skin image
     */
    private RenderedImage generateOpenedClamshellSkinImage(SkinImageType imageType) {
        RenderedImage skinImage = null;

        if (imageType.isClosed()) {
            // Closed images are not generated here
        } else {
            if (getKeyboardType() == KeyboardType.NO_KEYBOARD && imageType == SkinImageType.PRESSED) {
                // Don't have pressed state for keyboard-less device
            } else {
                ClamshellSkinDescriptor clamshellSkinDescriptor = new ClamshellSkinDescriptor(imageType);
                
                int width = clamshellSkinDescriptor.getSkinWidth();
                int height = clamshellSkinDescriptor.getSkinHeight();
                Image keyboardImage = clamshellSkinDescriptor.getKeyboardImage();
                double keyboardImageScale = clamshellSkinDescriptor.getKeyboardScale();
                
                BufferedImage newSkinImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

                Graphics2D g = newSkinImage.createGraphics();

                // Draw upper folder and the screen
                paintDeviceShape(g, 0, 0, (width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2, height / 2, -1, 1, false, false, imageType);
                
                Point mainScreenPosition = getClamshellMainScreenPosition(clamshellSkinDescriptor);
                paintScreenShape(g, mainScreenPosition.x, mainScreenPosition.y, getScreenWidth(), getScreenHeight(), false);

                // Draw lower folder with the keyboard
                paintDeviceShape(g, 0, height / 2, (width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2, height / 2, -1, -1, false, false, imageType);
                if (keyboardImage != null) {
                    Point kbdLocation = getKeyboardLocation();
                    // The keyboard is drawn scaled from getKeyboardLocation, which always uses the
                    // NORMAL descriptor. This relies on every open image type having the same skin
                    // size.
                    g.drawImage(keyboardImage, kbdLocation.x, kbdLocation.y, (int)(keyboardImageScale * keyboardImage.getWidth(null)), 
                            (int)(keyboardImageScale * keyboardImage.getHeight(null)), null);
                }
                
                // Draw upper button
                paintDeviceShape(g, (width + CLAMSHELL_DEVICE_SHAPES_INDENT) / 2, 0, (width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2, height / 2, 1, 1, true, false, imageType);
                
                // Draw screen
                Point secondaryScreenPosition = getSecondaryScreenPosition(clamshellSkinDescriptor);
                paintScreenShape(g, secondaryScreenPosition.x, secondaryScreenPosition.y, getSecondaryScreenWidth(), getSecondaryScreenHeight(), false);

                // Draw lower button
                paintDeviceShape(g, (width + CLAMSHELL_DEVICE_SHAPES_INDENT) / 2, height / 2, (width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2, height / 2, -1, -1, false, false, imageType);
    
                skinImage = newSkinImage;
            }
        }

        return skinImage;
    }

    /** 
     * Generates the closed device skin image.
     * @param imageType the image type
     * @return the graphics shape, or null if the image type is not a closed one
     */
    private RenderedImage generateClosedClamshellSkinImage(SkinImageType imageType) {
        if (!imageType.isClosed()) {
            return null;
        }
        
        ClamshellSkinDescriptor clamshellSkinDescriptor = new ClamshellSkinDescriptor(imageType);
        
        int width = clamshellSkinDescriptor.getSkinWidth();
        int height = clamshellSkinDescriptor.getSkinHeight();
        
        BufferedImage newSkinImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = newSkinImage.createGraphics();

        // Draw upper folder
        paintDeviceShape(g, 0, 0, width, height / 2, -1, 1, false, true, imageType);

        // Draw upper screen
        Point mainScreenPosition = getClamshellMainScreenPosition(clamshellSkinDescriptor);
        paintScreenShape(g, mainScreenPosition.x, mainScreenPosition.y, getScreenWidth(), getScreenHeight(), true);

        // Draw lower folder
        paintDeviceShape(g, 0, height / 2, width, height / 2, 3, 3, false, false, imageType);

        // Draw secondary screen
        Point secondaryScreenPosition = getSecondaryScreenPosition(clamshellSkinDescriptor);
        paintScreenShape(g, secondaryScreenPosition.x, secondaryScreenPosition.y, getSecondaryScreenWidth(), getSecondaryScreenHeight(), false);

        return newSkinImage;
    }

    @Override
    protected boolean acceptSkinLayout(String layoutFileName) {
        if (getFormFactor() == FormFactor.CLAMSHELL) {
            return SKIN_CLAMSHELL_OPENED_LAYOUT_XML_FILE.equals(layoutFileName) || SKIN_CLAMSHELL_CLOSED_LAYOUT_XML_FILE.equals(layoutFileName);
        } else {
            return super.acceptSkinLayout(layoutFileName);
        }
    }

    @Override
    protected Point getKeyboardLocation() {
        if (getFormFactor() == FormFactor.CLAMSHELL) {
            ClamshellSkinDescriptor clamshellSkinDescriptor = new ClamshellSkinDescriptor(SkinImageType.NORMAL);
            int width = clamshellSkinDescriptor.getSkinWidth();
            int height = clamshellSkinDescriptor.getSkinHeight();
            Image keyboardImage = clamshellSkinDescriptor.getKeyboardImage();
            double keyboardImageScale = clamshellSkinDescriptor.getKeyboardScale();
            // A clamshell skin with no keyboard would throw NullPointerException here, because
            // keyboardImage is null. This centres the keyboard in the lower-left shape.
            return new Point((int)((width - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2 - keyboardImageScale * keyboardImage.getWidth(null)) / 2,
                             (int)((height / 2 + (height / 2 - keyboardImageScale * keyboardImage.getHeight(null)) / 2)));
        } else {
            return super.getKeyboardLocation();
        }
    }
    
    @Override
    protected double getKeyboardScale() {
        if (getFormFactor() == FormFactor.CLAMSHELL) {
            ClamshellSkinDescriptor clamshellSkinDescriptor = new ClamshellSkinDescriptor(SkinImageType.NORMAL);
            return clamshellSkinDescriptor.getKeyboardScale();
        } else {
            return super.getKeyboardScale();
        }
    }
    
    @Override
    protected AbstractSkinLoadHandler createSkinLoadHandler(SkinCreatorProvider provider, final ZipFile skinZip) {
        final AbstractSkinLoadHandler parentSkinLoadHandler = super.createSkinLoadHandler(provider, skinZip);
        
        return new AbstractSkinLoadHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                parentSkinLoadHandler.startElement(uri, localName, qName, attributes);
                String nodeName = extractElementName(localName, qName);
                if ("skin".equals(nodeName)) {
                    String formFactor = attributes.getValue(XML_ATTRIBUTE_FORM_FACTOR);
                    try {
                        // A missing attribute passes null, and valueOf then throws, so the value
                        // is reported as invalid rather than treated as a default.
                        setFormFactor(FormFactor.valueOf(formFactor));
                    } catch (Throwable t) {
                        throw new SAXException("Device \"" + getName() + "\" has invalid form factor [" + formFactor + "]");
                    }
                    if (getFormFactor() == FormFactor.CLAMSHELL) {
                        // The accepted ranges are 112 to 1566 for height and 112 to 2048 for
                        // width. The parent handler runs first, so getName() already holds the
                        // name given in the same element.
                        setSecondaryScreenHeight(parseIntegerAttribute(XML_ATTRIBUTE_SECONDARY_SCREEN_HEIGHT, attributes,
                                                                        MIN_SCREEN_SIZE, MAX_SCREEN_HEIGHT,
                                                                        "Device \"" + getName() + "\" has invalid secondary screen height [{0}]"));
                        setSecondaryScreenWidth(parseIntegerAttribute(XML_ATTRIBUTE_SECONDARY_SCREEN_WIDTH, attributes,
                                                                        MIN_SCREEN_SIZE, MAX_SCREEN_WIDTH,
                                                                        "Device \"" + getName() + "\" has invalid secondary screen width [{0}]"));
                    }
                }
            }
        
            @Override
            public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                parentSkinLoadHandler.endElement(namespaceURI, localName, qName);
            }
            
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                parentSkinLoadHandler.characters(ch, start, length);
            }
        };
    }

    /**
     * Contains commonly used clamshell device skin characteristics.
     */
    private class ClamshellSkinDescriptor {
        /**
         * All sizes are worked out once, in the constructor, from the current screen settings. A
         * descriptor made before those settings change goes stale.
         */
        private int skinWidth;
        private int skinHeight;
        private double keyboardScale;
        private Image keyboardImage;
        private SkinImageType skinImageType;
        
        /**
         * Creates a new instance of the clamshell skin descriptor.
         * @param imageType the image type
         */
        public ClamshellSkinDescriptor(SkinImageType imageType) {
        
            skinImageType = imageType;            
            // Calculate skin dimensions
            if (imageType.isClosed()) {
                // A 40 pixel margin goes on each side of the larger screen. The opened layout is
                // two such columns plus the gap, for example 2*(80+120)+10 = 410.
                skinWidth = 80 + Math.max(getScreenWidth(), getSecondaryScreenWidth());
                skinHeight = 80 + Math.max(getScreenHeight(), getSecondaryScreenHeight());
            } else {
                skinWidth = 2 * (80 + Math.max(getScreenWidth(), getSecondaryScreenWidth())) + CLAMSHELL_DEVICE_SHAPES_INDENT;
                skinHeight = 80 + Math.max(getScreenHeight(), getSecondaryScreenHeight());
            }
            
            keyboardImage = null;
            keyboardScale = 1.0;
            if (getKeyboardType() != KeyboardType.NO_KEYBOARD) {
                keyboardImage = CldcDeviceSkin.this.getKeyboardImage(imageType.isClosed() ? SkinImageType.NORMAL : imageType);
                if (imageType.isClosed()) {
                    // The keyboard is scaled to fit its column less the 40 pixel margins, and the
                    // scale is capped at 3.0.
                    keyboardScale = Math.min(((double)(skinWidth - 40)) / keyboardImage.getWidth(null), 3.0);
                } else {
                    keyboardScale = Math.min(((double)((skinWidth - CLAMSHELL_DEVICE_SHAPES_INDENT) / 2 - 40)) / keyboardImage.getWidth(null), 3.0);
                }
                // The height is doubled so the upper and lower halves are equal, each tall enough
                // for a screen or the scaled keyboard plus 40 pixels.
                skinHeight = 2 * Math.max(40 + (int)(keyboardScale * keyboardImage.getHeight(null)), skinHeight);
            } else {
                // In order for drawn image to be symmetrical, top and bottom screens must have equal size
                skinHeight = 2 * skinHeight;
            }
        }

        /**
         * Gets the skin width for the skin descriptor
         * @return skin width
         */
        public int getSkinWidth() {
            return skinWidth;
        }

        /**
         * Gets the skin height for the skin descriptor
         * @return skin height
         */
        public int getSkinHeight() {
            return skinHeight;
        }

        /**
         * Gets the keyboard scale if there is a keyboard.
         * @return the keyboard scale
         */
        public double getKeyboardScale() {
            return keyboardScale;
        }

        /**
         * Gets the keyboard image, if there is one.
         * @return the keyboard image or null
         */
        public Image getKeyboardImage() {
            return keyboardImage;
        }

        /**
         * Gets the image type for this skin descriptor
         * @return image type
         */
        public SkinImageType getSkinImageType() {
            return skinImageType;
        }
        
    }
    
}
