package com.oracle.jme.skincreator.core.model;

import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is a client CDC/Phone device skin descriptor. It contains all information loaded 
 * from the device skin ZIP file and provides descriptor-based skin image generation.
 */
public class CdcDeviceSkin extends DeviceSkin {

    /** Device properties file  - touch screen support flag */
    private static final String DEVICE_PROPERTIES_TOUCH_PROPERTY                = "touch";
    /** Device properties bean file  - is touch support enabled [boolean] */
    private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_IS_TOUCH        = "isTouch";
    /** Device properties bean file  - screen width [int] */
    private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_SCREEN_WIDTH    = "screenWidth";
    /** Device properties bean file  - screen height [int] */
    private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_SCREEN_HEIGHT   = "screenHeight";

    /** Maximal allowed screen width for skin creation. */
    public static final int MAX_SCREEN_WIDTH  = 2048;
    /** Maximal allowed screen height for skin creation. */
    public static final int MAX_SCREEN_HEIGHT = 1566;
    /** Minimal allowed screen size for skin creation. */
    public static final int MIN_SCREEN_SIZE = 112;

    /** XML Skin descriptor - touch support property name */
    private static final String XML_ATTRIBUTE_TOUCH_SCREEN  = "touchScreen";
    /** XML Skin descriptor - keyboard type property name */
    private static final String XML_ATTRIBUTE_KEYBOARD      = "keyboard";
    /** XML Skin descriptor - screen height property name */
    private static final String XML_ATTRIBUTE_SCREEN_HEIGHT = "screenHeight";
    /** XML Skin descriptor - screen width property name */
    private static final String XML_ATTRIBUTE_SCREEN_WIDTH  = "screenWidth";

    /** File for touch screen support flag */
    private static final String TOUCHSCREEN_SUPPORT_MODULE = "touchScreenSupport.module";

    /** Left corner of the skin border */
    private static final Image SKIN_BORDER_LEFT_CORNER_IMAGE = getSkinImagePart("left_corner.png");
    /** Top border of the skin border */
    private static final Image SKIN_BORDER_TOP_IMAGE         = getSkinImagePart("top_border.png");
    /** Left border of the skin border */
    private static final Image SKIN_BORDER_LEFT_IMAGE        = getSkinImagePart("left_border.png");

    /** Left corner of the skin screen */
    private static final Image SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE = getSkinImagePart("left_screen_corner.png");
    /** Left border of the skin screen */
    private static final Image SKIN_SCREEN_BORDER_LEFT_IMAGE        = getSkinImagePart("left_screen_border.png");
    /** Top border of the skin screen */
    private static final Image SKIN_SCREEN_BORDER_TOP_IMAGE         = getSkinImagePart("top_screen_border.png");
    /** Screen background image */
    private static final Image SKIN_SCREEN_BACKGROUND_IMAGE         = getSkinImagePart("screen_bg.png");
    /** Skin logo image */
    private static final Image SKIN_LOGO_IMAGE                      = getSkinImagePart("logo.png");
    /** Rotated skin logo image */
    private static final Image SKIN_ROTATED_LOGO_IMAGE              = getSkinImagePart("rotated_logo.png");
    /** Skin background image */
    private static final Image SKIN_BACKGROUND_IMAGE                = getSkinImagePart("skin_bg.png");

    /** Default power button image */
    private static final Image SKIN_POWER_BUTTON_IMAGE              = getSkinImagePart("power.png");
    /** Pressed power button image */
    private static final Image SKIN_POWER_PRESSED_BUTTON_IMAGE      = getSkinImagePart("powerPressed.png");
    /** Highlithed power button image */
    private static final Image SKIN_POWER_HIGHLIGHTED_BUTTON_IMAGE  = getSkinImagePart("powerHighlighted.png");

    /** Default network indicator image - e.g. off, grey */
    private static final Image SKIN_NETWORK_INDICATOR_OFF_IMAGE  = getSkinImagePart("networkIndicatorOff.png");
    /** Default network indicator image - e.g. on, blue */
    protected static final Image SKIN_NETWORK_INDICATOR_ON_IMAGE = getSkinImagePart("networkIndicatorOn.png");
    
    /** Description of keyboard scale property in the skin layout descriptor. */
    private static final String SKIN_LAYOUT_PROPERTY_KEYBOARD_SCALE = "keyboard.scale";
    
    /** Description of keyboard x location on screen property in the skin layout descriptor. */
    private static final String SKIN_LAYOUT_PROPERTY_KEYBOARD_X = "keyboard.x";
    
    /** Description of keyboard y location on screen property in the skin layout descriptor. */
    private static final String SKIN_LAYOUT_PROPERTY_KEYBOARD_Y = "keyboard.y";
    
    /** Filename of the skin layout descriptor. */
    private static final String SKIN_LAYOUT_XML_FILE = "default-state.xml";

    /** Image part identification of the keyboard image */
    protected static final int KEYBOARD_IMAGE_IDENT = 20;

    /** Image part identification of the screen */
    protected static final int SCREEN_IDENT = 40;
    
    /** Screen source info bean file name */
    private static final String SCREEN_BEAN_FILE_NAME = "Screen.bean";

    /** Screen source graphics info bean file name */
    private static final String SCREEN_GRAPHICS_BEAN_FILE_NAME = "ScreenGraphics.bean";
    
    /** Screen source power info bean file name */
    protected static final String POWER_BUTTON_BEAN_FILE_NAME = "PowerButton.bean";

    /** Bean property - position in LCDUI layout */
    protected static final String BEAN_PROPERTY_POSITION  = "position";
    /** Bean property - dimension in LCDUI layout */
    protected static final String BEAN_PROPERTY_DIMENSION = "dimension";

    /** Bean property - x coordinate */
    protected static final String BEAN_PROPERTY_X      = "x";
    /** Bean property - y coordinate */
    protected static final String BEAN_PROPERTY_Y      = "y";
    /** Bean property - width */
    protected static final String BEAN_PROPERTY_WIDTH  = "width";
    /** Bean property - height */
    protected static final String BEAN_PROPERTY_HEIGHT = "height";
    /** Bean property - bounds (x, y, width, height) */
    protected static final String BEAN_PROPERTY_BOUNDS = "bounds";

    /** Keyboard images map */
    private static Map<KeyboardType, Map<SkinImageType, Image>> KEYBOARD_IMAGES;

    /**
     * Device keyboard type enumeration.
     */
    public static enum KeyboardType { 
        /** None */
        NO_KEYBOARD, 
        /** Alpha-numeric */
        KEYPAD;

        @Override
        public String toString() {
            return UIUtils.getUIString("KeyboardType." + name());
        }
    }

    static {
        // Loads one image per keyboard type and non-closed skin image type, named
        // "<TYPE>-<imagetype>.png", for example "KEYPAD-normal.png". NO_KEYBOARD has no entry, so
        // lookups for it return null.
        KEYBOARD_IMAGES = new HashMap<KeyboardType, Map<SkinImageType, Image>>();
        for (KeyboardType type : KeyboardType.values()) {
            if (type != KeyboardType.NO_KEYBOARD) {
                Map<SkinImageType, Image> imageMap = new HashMap<SkinImageType, Image>();
                KEYBOARD_IMAGES.put(type, imageMap);
                for (SkinImageType skinImageType : SkinImageType.values()) {
                    if (!skinImageType.isClosed()) {
                        imageMap.put(skinImageType, getSkinImagePart(type.name() + "-" + skinImageType.name().toLowerCase() + ".png"));
                    }
                }
            }
        }
    }

    /**
     * Gets the keyboard image for given layout type.
     * @param type the type of the layout
     * @return the requested keyboard image or <code>null</code> if no keyboard support is defined
     */
    protected Image getKeyboardImage(SkinImageType type) {
        // A null keyboard type or NO_KEYBOARD has no map entry, so null is returned in both cases
        // rather than an exception.
        Map<SkinImageType, Image> keyboardImageMap = KEYBOARD_IMAGES.get(getKeyboardType());
        return keyboardImageMap == null ? null : keyboardImageMap.get(type);
    }

    /**
     * Loads the given image part.
     * @param fileName the image file name
     * @return the requested image or <code>null</code> if the loading operation fails
     */
    protected static Image getSkinImagePart(String fileName) {
        try {
	        // MediaTracker blocks until the image is fully available before its size is read by
	        // the static layout code. An interrupted wait still returns the image.
	        final MediaTracker mt = new MediaTracker(new Canvas());
	        BufferedImage image = ImageIO.read(CdcDeviceSkin.class.getResource("/" + fileName));
            mt.addImage(image, 0);
            try {
				mt.waitForID(0);
			} catch (InterruptedException e) {
                // ignored
            }
            mt.removeImage(image);
            return image;
        } catch (IOException e) {
            // A read failure leaves the static image constant null, and any later size query on it
            // fails at paint time.
            return null;
        }
    }

    /** Is device touch enabled flag. */
    private boolean touchSupported;

    /** Keyboard type. */
    private KeyboardType keyboardType;

    /** Requested screen width in pixels. */
    private int screenWidth;

    /** Requested screen height in pixels. */
    private int screenHeight;

    /**
     * Gets the value of the touch support flag.
     * @return true if touch is supported
     */
    public boolean isTouchSupported() {
        return touchSupported;
    }

    /**
     * Sets the value of touch support flag.
     * @param touchSupported Flag indicating if touch should be supported.
     */
    public void setTouchSupported(boolean touchSupported) {
        this.touchSupported = touchSupported;
    }

    /**
     * Gets the keyboard type.
     * @return keyboard type
     */
    public KeyboardType getKeyboardType() {
        return keyboardType;
    }

    /**
     * Sets the keyboard type.
     * @param keyboardType keyboard type
     */
    public void setKeyboardType(KeyboardType keyboardType) {
        this.keyboardType = keyboardType;
    }

    /**
     * Gets the screen width.
     * @return Screen width
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Sets the screen width.
     * @param screenWidth Screen width
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * Gets the screen height.
     * @return Screen height
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Sets the screen height.
     * @param screenHeight Screen height
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Compares given differs from this skin in another skin.
     * @param skin the skin to compare
     * @see DeviceSkin#compareDefinition(com.oracle.jme.skincreator.core.model.DeviceSkin)
     */
    @Override
    public boolean compareDefinition(DeviceSkin skin) {
        if (!(skin instanceof CdcDeviceSkin)) {
            return false;
        }
        if (!super.compareDefinition(skin)) {
            return false;
        }
        CdcDeviceSkin cdcSkin = (CdcDeviceSkin)skin;
        // Two skins match only if both are CdcDeviceSkin, the base definition matches, and all
        // four CDC-specific fields are equal.
        return touchSupported == cdcSkin.touchSupported
                && keyboardType == cdcSkin.keyboardType
                && screenWidth == cdcSkin.screenWidth
                && screenHeight == cdcSkin.screenHeight;
    }

    /**
     * Method defined to provide all skin attributes which should be saved to descriptor XML file.
     * @param withDefaults should default values and attributes be saved too
     * @return map of all attributes to be saved
     * @see DeviceSkin#getSkinAttributesToSave(boolean)
     */
    @Override
    protected Map<String, String> getSkinAttributesToSave(boolean withDefaults) {
        final Map<String, String> attributes = super.getSkinAttributesToSave(withDefaults);
        attributes.put(XML_ATTRIBUTE_SCREEN_HEIGHT, "" + getScreenHeight());
        attributes.put(XML_ATTRIBUTE_SCREEN_WIDTH,  "" + getScreenWidth());
        attributes.put(XML_ATTRIBUTE_TOUCH_SCREEN,  Boolean.toString(isTouchSupported()));
        // This fails with a NullPointerException if no keyboard type has been set.
        attributes.put(XML_ATTRIBUTE_KEYBOARD,      getKeyboardType().name());
        
        return attributes;
    }

    /**
     * @see DeviceSkin#acceptFile(String)
     */
    @Override
    protected boolean acceptFile(String fileName) {
        // The touch-screen module is packaged only when touch is enabled. The file name match
        // ignores case.
        if (TOUCHSCREEN_SUPPORT_MODULE.equalsIgnoreCase(fileName)) {
            return isTouchSupported();
        }
        return super.acceptFile(fileName);
    }

    /**
     * Calculates the keyboard position.
     * @return the keyboard position
     */
    protected Point getKeyboardLocation() {
        BarSkinDescriptor bsd = new BarSkinDescriptor(SkinImageType.NORMAL);
        int skinWidth = bsd.getSkinWidth();
        int skinHeight = bsd.getSkinHeight();
        Image keyboardImage = bsd.getKeyboardImage();
        double keyboardScale = bsd.getKeyboardScale();
        // Centers the scaled keyboard horizontally. Vertically it is centered in the span from the
        // skin bottom up to the end of the upper device body (80 + screen height), so the sum of
        // both edges is halved. Example: screen 240x320, keyboard image 400x271 gives skin width
        // 320, scale min(280/400, 0.6) = 0.6, scaled height 162, skin height 400 + 40 + 162 = 602,
        // so x = (320 - 240) / 2 = 40 and y = (602 + 400 - 162) / 2 = 420.
        return new Point((int) ((skinWidth - keyboardScale * keyboardImage.getWidth(null)) / 2), 
                (int) ((skinHeight + getScreenHeight() + 80 - keyboardScale * keyboardImage.getHeight(null)) / 2));
    }

    /**
     * Calculates the keyboard scale.
     * @return the keyboard scale
     */
    protected double getKeyboardScale() {
        BarSkinDescriptor bsd = new BarSkinDescriptor(SkinImageType.NORMAL);
        return bsd.getKeyboardScale();
    }
    
    /**
     * Evaluates a skin layout property (e.g. position of keyboard) for the skin layour XML file.
     * @param propertyName the name of the property
     * @return the evaluated property value
     */
    private String evaluateSkinLayoutProperty(String propertyName) {
        if (getKeyboardType() == KeyboardType.NO_KEYBOARD) {
            return "";
        } else if (SKIN_LAYOUT_PROPERTY_KEYBOARD_SCALE.equals(propertyName)) {
            // Converts the pixel scale into the layout file's factor, which is relative to a
            // 400/271 reference, and appends the "d" suffix the layout expects. A scale of 0.6
            // yields "0.8856088560885609d".
            return "" + (400 * getKeyboardScale()) / 271 + "d";
        } else if (SKIN_LAYOUT_PROPERTY_KEYBOARD_X.equals(propertyName)) {
            return "" + getKeyboardLocation().x;
        } else if (SKIN_LAYOUT_PROPERTY_KEYBOARD_Y.equals(propertyName)) {
            return "" + getKeyboardLocation().y;
        }
        return "";
    }

    /**
     * Should the given skin layout file with given name be accepted
     * @param fileName the file name to check
     * @return true if the file should be accepted
     */
    protected boolean acceptSkinLayout(String fileName) {
        return SKIN_LAYOUT_XML_FILE.equals(fileName);
    }
    
    /**
     * If needed, accepts and modifies the given file.
     * For CDC devices, modifies the skin layout file.
     * @param file the file to check
     * @param layoutName the name of current layout
     * @param fileName the evaluated file name (with relative path)
     * @return the modified file bytes  or <code>null</code> if file does not belong to current skin
     * @see DeviceSkin#acceptAndModifyFile(File, String, String)
     */
    @Override
    protected byte[] acceptAndModifyFile(File file, String layoutName, String fileName) throws IOException {
        if (acceptSkinLayout(fileName)) {
            // Modify the skin layout
            if (!getKeyboardType().name().equals(layoutName)) {
                // should skip this layout
                return null;
            }
            String sourceFile = getUTF8FileContents(file);
            StringBuilder result = new StringBuilder();
            int skip = 0;
            int templateIndex;
            // replaces every TEMPLATE{name} placeholder with the evaluated property value
            while (skip < sourceFile.length() && (templateIndex = sourceFile.indexOf("TEMPLATE{", skip)) >= 0) {
                result.append(sourceFile.substring(skip, templateIndex));
                // Skips "TEMPLATE" plus the opening brace, so templateIndex points at the first
                // character of the property name.
                templateIndex += "TEMPLATE".length() + 1;
                skip = sourceFile.indexOf('}', templateIndex);
                String templatePropertyName = sourceFile.substring(templateIndex, skip);
                result.append(evaluateSkinLayoutProperty(templatePropertyName));
                // Steps past the closing brace so the next search and the final tail copy start
                // after the placeholder.
                skip++;
            }
            result.append(sourceFile.substring(skip));
            return result.toString().getBytes("UTF-8");
        }
        // else use default behavior
        return super.acceptAndModifyFile(file, layoutName, fileName);
    }

    /**
     * Calculates the power button position.
     * @param skinRect the skin display area bounds
     * @param skinRotateMode the skin rotation mode
     * @return the plave on the display on which power button image should be drawn or <code>null</code>
     *              if desired skin rotation is not supported
     */
    protected Point getPowerButtonPosition(Rectangle skinRect, int skinRotateMode) {
        // Mode 1 puts the button in the top-right of the 40 pixel top border, inset by 5 pixels.
        // Mode 3 mirrors it into the bottom-left. Any other mode has no power button.
        if (skinRotateMode == 1) {
            return new Point(skinRect.x + skinRect.width - SCREEN_IDENT + 5, 
                    skinRect.y + (SCREEN_IDENT - SKIN_POWER_BUTTON_IMAGE.getHeight(null)) / 2 + 5);
        }
        if (skinRotateMode == 3) {
            return new Point(skinRect.x + SCREEN_IDENT - 5 - SKIN_POWER_BUTTON_IMAGE.getWidth(null), 
                    skinRect.y + skinRect.height - (SCREEN_IDENT + SKIN_POWER_BUTTON_IMAGE.getHeight(null)) / 2 - 5);
        }
        return null;
    }

    /**
     * Calculates the network indicator position.
     * @param skinRect the skin display area bounds
     * @param skinRotateMode the skin rotation mode
     * @return the plave on the display on which network indicator image should be drawn or <code>null</code>
     *              if desired skin rotation is not supported
     */
    protected Point getNetworkIndicatorPosition(Rectangle skinRect, int skinRotateMode) {
        if (hasNetworkIndicator()) {
            if (skinRotateMode == 1) {
                // The network indicator takes the corner opposite the power button in each
                // rotation mode. It is placed only when hasNetworkIndicator is overridden to
                // return true.
                return new Point(skinRect.x + SCREEN_IDENT - 5 - SKIN_NETWORK_INDICATOR_OFF_IMAGE.getWidth(null), 
                        skinRect.y + (SCREEN_IDENT - SKIN_NETWORK_INDICATOR_OFF_IMAGE.getHeight(null)) / 2 + 5);
            }
            if (skinRotateMode == 3) {
                return new Point(skinRect.x + skinRect.width - SCREEN_IDENT + 5, 
                        skinRect.y + skinRect.height - (SCREEN_IDENT + SKIN_NETWORK_INDICATOR_OFF_IMAGE.getHeight(null)) / 2 - 5);
            }
        }
        return null;
    }

    /**
     * @return the default power button size.
     */
    protected Point getPowerButtonSize() {
        return new Point(SKIN_POWER_BUTTON_IMAGE.getWidth(null), SKIN_POWER_BUTTON_IMAGE.getHeight(null));
    }

    /**
     * @return the default network indicator size.
     */
    protected Point getNetworkIndicatorSize() {
        return new Point(SKIN_NETWORK_INDICATOR_OFF_IMAGE.getWidth(null), SKIN_NETWORK_INDICATOR_OFF_IMAGE.getHeight(null));
    }

    /**
     * @see DeviceSkin#modifyTemplateBean(java.util.Properties, com.oracle.jme.skincreator.core.SkinCreatorProvider, java.lang.String, java.lang.String)
     */
    @Override
    protected void modifyTemplateBean(Properties beanProperties, SkinCreatorProvider provider, String beanName, String skinName) {
        super.modifyTemplateBean(beanProperties, provider, beanName, skinName);
        if (SCREEN_BEAN_FILE_NAME.equalsIgnoreCase(beanName)) {
            Point pos = getScreenPosition();
            beanProperties.setProperty(BEAN_PROPERTY_POSITION, pos.x + "," + pos.y);
        } else if (SCREEN_GRAPHICS_BEAN_FILE_NAME.equalsIgnoreCase(beanName)) {
            beanProperties.setProperty(BEAN_PROPERTY_DIMENSION, getScreenWidth() + "," + getScreenHeight());
        } else if (POWER_BUTTON_BEAN_FILE_NAME.equals(beanName)) {
            Point pos = getPowerButtonPosition();
            Point dim = getPowerButtonSize();
            beanProperties.setProperty(BEAN_PROPERTY_X,      "" + pos.x);
            beanProperties.setProperty(BEAN_PROPERTY_Y,      "" + pos.y);
            beanProperties.setProperty(BEAN_PROPERTY_WIDTH,  "" + dim.x);
            beanProperties.setProperty(BEAN_PROPERTY_HEIGHT, "" + dim.y);
        }
    }

    /**
     * @return the default power button position
     */
    private Point getPowerButtonPosition() {
        // The bean position uses a zero-height skin of width 80 + screen width in mode 1. Only the
        // top-border placement is needed, so the height does not matter.
        return getPowerButtonPosition(new Rectangle(0, 0, 80 +  getScreenWidth(), 0), 1);
    }

    /**
     * @return true if the device has network indicator
     */
    protected boolean hasNetworkIndicator() {
        return false;
    }

    /**
     * Paints the skin device shape with border edges, power button and network indicator.
     * @param g the graphics context to use
     * @param x the x-coordinate of top left corner
     * @param y the y-coordinate of top left corner
     * @param width the width
     * @param height the height
     * @param skinRotateMode the skin rotation mode
     * @param logoRotateMode the logo rotation mode
     * @param isRotated should the logo image be rotated
     * @param screenRotationNeeded is the screen rotation needed
     * @param type the skin image type
     */
    protected void paintDeviceShape(Graphics2D g, int x, int y, int width, int height, int skinRotateMode, int logoRotateMode, boolean isRotated, boolean screenRotationNeeded, SkinImageType type) {
        // original composite data
        Composite comp = g.getComposite();
        if (screenRotationNeeded) {
            // SRC replaces the destination pixels, so the frame is painted at 20% alpha rather
            // than blended. From the power button onward, SRC_OVER is used so the overlays blend
            // onto it.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.2f));
        }
        
        // top-left corner
        g.drawImage(SKIN_BORDER_LEFT_CORNER_IMAGE, x, y, null);
        // top border
        g.drawImage(SKIN_BORDER_TOP_IMAGE, x + SKIN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                y, width - 2 * SKIN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                SKIN_BORDER_TOP_IMAGE.getHeight(null), null);

        // top-right corner
        AffineTransform coord = AffineTransform.getTranslateInstance(x + width, y);
        coord.scale(-1, 1);
        g.drawImage(SKIN_BORDER_LEFT_CORNER_IMAGE, coord, null);
        
        // bottom-left corner
        coord = AffineTransform.getTranslateInstance(x, y + height);
        coord.scale(1, -1);
        g.drawImage(SKIN_BORDER_LEFT_CORNER_IMAGE, coord, null);

        // bottom border
        coord = AffineTransform.getTranslateInstance(x + SKIN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), y + height);
        // Stretches the top border image horizontally to fill the gap between the corners. The -1
        // flips it vertically so it forms the bottom edge.
        coord.scale((double)(width - 2 * SKIN_BORDER_LEFT_CORNER_IMAGE.getWidth(null)) / SKIN_BORDER_TOP_IMAGE.getWidth(null), -1);
        g.drawImage(SKIN_BORDER_TOP_IMAGE, coord, null);
        
        // bottom-right corner
        coord = AffineTransform.getTranslateInstance(x + width, y + height);
        coord.scale(-1, -1);
        g.drawImage(SKIN_BORDER_LEFT_CORNER_IMAGE, coord, null);

        // left border
        g.drawImage(SKIN_BORDER_LEFT_IMAGE, x, y + SKIN_BORDER_LEFT_CORNER_IMAGE.getHeight(null), 
                SKIN_BORDER_LEFT_IMAGE.getWidth(null), height - 2 * SKIN_BORDER_LEFT_CORNER_IMAGE.getHeight(null), null);

        // right border
        coord = AffineTransform.getTranslateInstance(x + width, y + SKIN_BORDER_LEFT_CORNER_IMAGE.getHeight(null));
        // Stretches the left border image vertically, flipped horizontally, to form the right
        // edge.
        coord.scale(-1, (double)(height - 2 * SKIN_BORDER_LEFT_CORNER_IMAGE.getHeight(null)) / SKIN_BORDER_LEFT_IMAGE.getHeight(null));
        g.drawImage(SKIN_BORDER_LEFT_IMAGE, coord, null);

        // background
        g.drawImage(SKIN_BACKGROUND_IMAGE, x + SKIN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                y + SKIN_BORDER_LEFT_CORNER_IMAGE.getHeight(null), 
                width - 2 * SKIN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                height - 2 * SKIN_BORDER_LEFT_CORNER_IMAGE.getHeight(null), null);

        if (screenRotationNeeded) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        }
        // power button
        Point point = getPowerButtonPosition(new Rectangle(x, y, width, height), skinRotateMode);
        if (point != null) {
            Image powerImage = type.isHighlighted() ? SKIN_POWER_HIGHLIGHTED_BUTTON_IMAGE
                    : (type.isPressed() ? SKIN_POWER_PRESSED_BUTTON_IMAGE
                        : SKIN_POWER_BUTTON_IMAGE);
            g.drawImage(powerImage, point.x, point.y, null);
        }

        // network indicator
        point = getNetworkIndicatorPosition(new Rectangle(x, y, width, height), skinRotateMode);
        if (point != null) {
            Image networkImage = type.isHighlighted() ? SKIN_NETWORK_INDICATOR_ON_IMAGE
                    : SKIN_NETWORK_INDICATOR_OFF_IMAGE;
            g.drawImage(networkImage, point.x, point.y, null);
        }
        
        // logo
        if (logoRotateMode == 1) {
            // The logo is centered within the 40 pixel top strip for mode 1, or the bottom strip
            // for mode 3. The rotated logo is assumed to share the normal logo's size, because the
            // position is computed from SKIN_LOGO_IMAGE.
            g.drawImage(isRotated ? SKIN_ROTATED_LOGO_IMAGE : SKIN_LOGO_IMAGE, 
                    x + (width - SKIN_LOGO_IMAGE.getWidth(null)) / 2, 
                    y + (SCREEN_IDENT - SKIN_LOGO_IMAGE.getHeight(null)) / 2, null);
        } else if (logoRotateMode == 3) {
            g.drawImage(SKIN_LOGO_IMAGE, 
                    x + (width - SKIN_LOGO_IMAGE.getWidth(null)) / 2, 
                    y + height - (SCREEN_IDENT + SKIN_LOGO_IMAGE.getHeight(null)) / 2, null);
        }
        
        // restore original composite data
        g.setComposite(comp);
    }

    /**
     * Paints the skin screen shape with border edges.
     * @param g the graphics context to use
     * @param x the x-coordinate of top left corner
     * @param y the y-coordinate of top left corner
     * @param width the width
     * @param height the height
     * @param screenRotationNeeded is the screen rotation needed
     */
    protected void paintScreenShape(Graphics2D g, int x, int y, int width, int height, boolean screenRotationNeeded) {
        // original composite data
        Composite comp = g.getComposite();
        if (screenRotationNeeded) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.2f));
        }

        // top-left corner
        g.drawImage(SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE, x - SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                y - SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getHeight(null), null);
        // bottom-left corner
        AffineTransform coord = AffineTransform.getTranslateInstance(x - SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                y + height + SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getHeight(null));
        coord.scale(1, -1);
        g.drawImage(SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE, coord, null);

        // top-right corner
        coord = AffineTransform.getTranslateInstance(x + width + SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                y - SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getHeight(null));
        coord.scale(-1, 1);
        g.drawImage(SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE, coord, null);
        
        // bottom-right corner
        coord = AffineTransform.getTranslateInstance(x + width + SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getWidth(null), 
                y + height + SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE.getHeight(null));
        coord.scale(-1, -1);
        g.drawImage(SKIN_SCREEN_BORDER_LEFT_CORNER_IMAGE, coord, null);

        // top border
        g.drawImage(SKIN_SCREEN_BORDER_TOP_IMAGE, x, 
                y - SKIN_SCREEN_BORDER_TOP_IMAGE.getHeight(null), width, 
                SKIN_SCREEN_BORDER_TOP_IMAGE.getHeight(null), null);

        // bottom border
        coord = AffineTransform.getTranslateInstance(x, y + height + SKIN_SCREEN_BORDER_TOP_IMAGE.getHeight(null));
        coord.scale((double)width / SKIN_SCREEN_BORDER_TOP_IMAGE.getWidth(null), -1);
        g.drawImage(SKIN_SCREEN_BORDER_TOP_IMAGE, coord, null);
        
        // left border
        g.drawImage(SKIN_SCREEN_BORDER_LEFT_IMAGE, x - SKIN_SCREEN_BORDER_LEFT_IMAGE.getWidth(null), 
                y, SKIN_SCREEN_BORDER_LEFT_IMAGE.getWidth(null), height, null);

        // right border
        coord = AffineTransform.getTranslateInstance(x + width + SKIN_SCREEN_BORDER_LEFT_IMAGE.getWidth(null), y);
        coord.scale(-1, (double)height / SKIN_SCREEN_BORDER_LEFT_IMAGE.getHeight(null));
        g.drawImage(SKIN_SCREEN_BORDER_LEFT_IMAGE, coord, null);

        // background
        g.drawImage(SKIN_SCREEN_BACKGROUND_IMAGE, x, y, width, height, null);

        // restore original composite data
        g.setComposite(comp);
    }

    /** @return the screen position */
    protected Point getScreenPosition() {
        return new Point(SCREEN_IDENT, SCREEN_IDENT);
    }

    /**
     * Generates the requested skin image.
     * @param type image type
     * @return the requested device skin image
     */
    @Override
    protected RenderedImage generateSkinImage(SkinImageType type) {
        // Closed images are never generated. A device without a keyboard also has no PRESSED
        // image, because nothing on the skin can be pressed.
        if (type.isClosed()) {
            return null;
        }
        if (getKeyboardType() == KeyboardType.NO_KEYBOARD && type == SkinImageType.PRESSED) {
            return null;
        }
        BarSkinDescriptor bsd = new BarSkinDescriptor(type);
        int skinWidth = bsd.getSkinWidth();
        int skinHeight = bsd.getSkinHeight();
        Image keyboardImage = bsd.getKeyboardImage();
        double keyboardScale = bsd.getKeyboardScale();
        final BufferedImage image = new BufferedImage(skinWidth, skinHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The upper body covers the screen area plus its 40 pixel margins. The keyboard section
        // below uses rotation mode -1, so it gets no power button, network indicator or logo.
        paintDeviceShape(g, 0, 0, skinWidth, 80 + getScreenHeight(), 1, 1, false, false, type);
        paintScreenShape(g, SCREEN_IDENT, SCREEN_IDENT, getScreenWidth(), getScreenHeight(), false);
        if (keyboardImage != null) {
            paintDeviceShape(g, 0, 80 + getScreenHeight(), skinWidth, skinHeight - 80 - getScreenHeight(), -1, -1, false, false, type);
            Point kbLocation = getKeyboardLocation();
            g.drawImage(keyboardImage, kbLocation.x, kbLocation.y, 
                    (int) (keyboardScale * keyboardImage.getWidth(null)), 
                    (int) (keyboardScale * keyboardImage.getHeight(null)), null);
        }
        return image;
    }

    /**
     * Creates the skin load handler and tied it with super class handler.
     * @see DeviceSkin#createSkinLoadHandler(com.oracle.jme.skincreator.core.SkinCreatorProvider, java.util.zip.ZipFile)
     */
    @Override
    protected AbstractSkinLoadHandler createSkinLoadHandler(SkinCreatorProvider skinCreatorProvider, ZipFile zipFile) {
        final AbstractSkinLoadHandler parentSkinLoadHandler = super.createSkinLoadHandler(skinCreatorProvider, zipFile);
        return new AbstractSkinLoadHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                parentSkinLoadHandler.startElement(uri, localName, qName, attributes);
                final String element = extractElementName(localName, qName);
                if ("skin".equals(element)) {
                    // Attribute values are range-checked against MIN_SCREEN_SIZE and the maximum
                    // dimension, and the message text is used for out-of-range or malformed
                    // values. The parent handler runs first so shared skin attributes are set
                    // before these.
                    setScreenHeight(parseIntegerAttribute(XML_ATTRIBUTE_SCREEN_HEIGHT, attributes, MIN_SCREEN_SIZE, MAX_SCREEN_HEIGHT, "Device skin \"" + CdcDeviceSkin.this.getName() + "\" has invalid screen height [{0}]"));
                    setScreenWidth(parseIntegerAttribute(XML_ATTRIBUTE_SCREEN_WIDTH, attributes, MIN_SCREEN_SIZE, MAX_SCREEN_WIDTH, "Device skin \"" + CdcDeviceSkin.this.getName() + "\" has invalid screen width  [{0}]"));
                    // A missing touchScreen attribute parses as false.
                    setTouchSupported(Boolean.parseBoolean(attributes.getValue(XML_ATTRIBUTE_TOUCH_SCREEN)));
                    String keyboard = attributes.getValue(XML_ATTRIBUTE_KEYBOARD);
                    try {
                        // A missing or unknown keyboard name (valueOf on null or an unmatched
                        // constant) is reported as a SAXException, which stops loading.
                        setKeyboardType(KeyboardType.valueOf(keyboard));
                    } catch (Throwable ex) {
                        throw new SAXException("Device \"" + CdcDeviceSkin.this.getName() + "\" has invalid keyboard type [" + keyboard + "]");
                    }
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                parentSkinLoadHandler.endElement(uri, localName, qName);
            }

            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                parentSkinLoadHandler.characters(ch, start, length);
            }
        };
    }

    /**
     * Modifies the the template device properties by adding the data which should be set for current device.
     * @param template template device properties
     * @see DeviceSkin#modifyTemplateDeviceProperties(Properties)
     */
    @Override
    protected void modifyTemplateDeviceProperties(Properties template) {
        super.modifyTemplateDeviceProperties(template);
        template.setProperty(DEVICE_PROPERTIES_TOUCH_PROPERTY, Boolean.toString(isTouchSupported()));
    }

    /**
     * Modifies the the template device properties bean by adding the data which should be set for current device.
     * @param beanProperties the template device properties bean
     * @param provider the SkinCreator plugin provider
     * @see DeviceSkin#modifyTemplateDevicePropertiesBean(java.util.Properties, com.oracle.jme.skincreator.core.SkinCreatorProvider)
     */
    @Override
    protected void modifyTemplateDevicePropertiesBean(Properties beanProperties, SkinCreatorProvider provider) {
        super.modifyTemplateDevicePropertiesBean(beanProperties, provider);
        beanProperties.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_IS_TOUCH,     Boolean.toString(isTouchSupported()));
        beanProperties.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_SCREEN_WIDTH,  "" + getScreenWidth());
        beanProperties.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_SCREEN_HEIGHT, "" + getScreenHeight());
    }

    /**
     * The bar-style skin descriptor, containing skin width, skin height,
     * keyboard image and keyboard scale factor.
     */
    private class BarSkinDescriptor {

        /** The skin width */
        private int skinWidth;

        /** The skin height */
        private int skinHeight;

        /** The keyboard scale factor */
        private double keyboardScale;

        /** The keyboard image */
        private Image keyboardImage;

        /**
         * The constructor.
         * @param type the skin image type
         */
        public BarSkinDescriptor(SkinImageType type) {
            // The skin is the screen plus a SCREEN_IDENT (40) border on every side, hence 80.
            skinWidth = 80 + getScreenWidth();
            skinHeight = 80 + getScreenHeight();
            keyboardImage = null;
            keyboardScale = 1;
            if (getKeyboardType() != KeyboardType.NO_KEYBOARD) {
                // A keyboard image exists only for non-closed image types (see the static
                // initializer). If the image for this type failed to load, the getWidth call here
                // would fail.
                keyboardImage = CdcDeviceSkin.this.getKeyboardImage(type);
                // The keyboard must fit within the skin width minus a 20 pixel margin on each
                // side, and it is never drawn larger than 0.6 of its image size. Example: screen
                // width 240 gives skin width 320 and a width limit of 280/400 = 0.7, so the cap of
                // 0.6 applies.
                keyboardScale = Math.min((double)(skinWidth - 40) / keyboardImage.getWidth(null), 0.6);
                // Extends the skin below the 80 + screen-height body by a 40 pixel gap plus the
                // scaled keyboard height. The keyboard device shape and location calculations
                // depend on this total.
                skinHeight += 40 + (int) (keyboardScale * keyboardImage.getHeight(null));
            }
        }

        /**
         * Gets the skin width.
         * @return the skin width.
         */
        public int getSkinWidth() {
            return skinWidth;
        }
    
        /**
         * Gets the skin height.
         * @return the skin height.
         */
        public int getSkinHeight() {
            return skinHeight;
        }
    
        /**
         * Gets the keyboard scale factor.
         * @return the keyboard scale factor.
         */
        public double getKeyboardScale() {
            return keyboardScale;
        }
         
        /**
         * Gets the keyboard image.
         * @return the keyboard image.
         */
        public Image getKeyboardImage() {
            return keyboardImage;
        }
    }
}
