/*
 * Base class for the skin creator's backend: it finds its folders through the subclass methods
 * findToolkitHome and findReleaseDir. It sets up file logging and manages file locks, so that only
 * one skin creator runs and so that it can wait on the device manager and the update center. It
 * lazily scans runtime descriptions and skin definitions into cached maps, with name sets that
 * addSkin and removeSkin keep in step. It checks names for uniqueness and generates unique skin
 * names, phone numbers and Bluetooth addresses, and it provides stream and file copy helpers that
 * report progress. Within this class LOGGER is assigned only by initializeLoggingSystem, so that
 * method has to run before any scan that logs through it.
 */
package com.oracle.jme.skincreator.core;

import com.oracle.jme.skincreator.core.model.DeviceSkin;
import com.oracle.jme.skincreator.core.model.RuntimeDefinition;
import com.oracle.jme.skincreator.progress.ExponentialProgressTask;
import com.oracle.jme.skincreator.progress.ITaskProgressListener;
import com.oracle.jme.skincreator.progress.SafeTaskProgressListenerProxy;
import com.oracle.jme.skincreator.ui.UIUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public abstract class SkinCreatorProvider {
    private static final String BOOT_CLASSPATH_PROPERTY_SUFFIX = ".bootclasspath";
    private static final String RUNTIME_TYPE_PROPERTY = "runtime.type";
    private static final String RUNTIME_NAME_PROPERTY = "runtime.name";
    private static final String RUNTIME_DESCRIPTION_FILE_NAME = "runtime.description";
    private static final String RUNTIMES_FOLDER_NAME = "runtimes";
    private static final String LIBS_FOLDER_NAME = "lib";
    private static final String TOOLKIT_LIB_PATH = "toolkit-lib";
    /**
     * The module, system properties, device adapter, skin and logging paths below are resolved
     * against the toolkit home.
     */
    private static final String MODULES_PATH = TOOLKIT_LIB_PATH + "/modules";
    private static final String SYSTEM_PROPERTIES_PATH = MODULES_PATH + "/bootstrap/conf/system.properties";
    private static final String DEVICE_ADAPTERS_PATH = TOOLKIT_LIB_PATH + "/process/device-manager/device-adapter";
    private static final String SKIN_CREATOR_MODULE_PATH = MODULES_PATH + "/skin-creator";
    private static final String SKINS_DEFINITIONS_PATH = SKIN_CREATOR_MODULE_PATH + "/skins";
    private static final String SKINS_TEMPLATES_PATH = SKIN_CREATOR_MODULE_PATH + "/templates";
    /**
     * Resolved against the release directory, not the toolkit home.
     */
    private static final String LOG_FILE_PATH = "log/device-editor.log";
    private static final String LOGGING_PROPERTIES_PATH = TOOLKIT_LIB_PATH + "/process/skin-creator/conf/logging.properties";
    private static final String BEAN_EXT = ".bean";
    private static final String CLASS_PROPERTY = ".class";
    private static final String DEVICE_NAME_PROPERTY = "deviceName";
    /**
     * A .bean file counts as a device instance only when its ".class" property equals this name;
     * its deviceName then becomes a standard skin name.
     */
    private static final String DEVICE_INSTANCE_CLASS_NAME = "com.sun.jme.toolkit.deviceadapter.genericemulator.InitialDevice";
    protected static Logger LOGGER;
    /**
     * Generated phone numbers are decimal strings of values above this base and below twice the
     * base, e.g. 200000001.
     */
    private static final long PHONE_NUMBER_BASE_VALUE = 200000000L;
    /**
     * Generated Bluetooth addresses are hex strings above this base, e.g. 200000000001, which has
     * 12 hex digits.
     */
    private static final long BLUETOOTH_ADDRESS_BASE_VALUE = 0x200000000000L;
    /**
     * Both lock handlers stay null until a lock is attempted, which lets the release methods skip
     * a lock that was never tried.
     */
    private FileLockHandler scLock = null;
    private FileLockHandler dmLock = null;
    /**
     * Each cache below is null until its getter first builds it, and it is never rebuilt from disk
     * afterwards.
     */
    private Map<String, RuntimeDefinition> runtimes = null;
    private Map<String, TreeMap<String, DeviceSkin>> skins = null;
    private Properties systemProperties = null;
    private Set<String> standardSkinNames = null;
    private Set<String> standardSkinNamesLowerCase = null;
    private Set<String> customSkinNames = null;
    /**
     * Maps each lower-case custom skin name to its stored spelling, for case-insensitive lookups.
     */
    private Map<String, String> customSkinNamesLowerCase = null;
    private Set<String> reservedSkinNamesLowerCase = null;
    private SkinCreatorLoggingFileHandler loggingHandler;
    
    /**
     * Any IOException, such as a missing logging.properties, leaves the file handler unattached,
     * but LOGGER is still assigned at the end.
     */
    protected void initializeLoggingSystem() {
        try {
            InputStream in = null;
            
            try {
                File propFile = new File(findToolkitHome(), LOGGING_PROPERTIES_PATH);
                
                in = new FileInputStream(propFile);
                
                Properties props = new Properties();
                
                props.load(in);

                Level level;
                // A missing or unparsable ".level" value falls back to INFO.
                String levelStr = props.getProperty(".level");
                
                if (levelStr == null) {
                    level = Level.INFO;
                } else {
                    try {
                        level = Level.parse(levelStr.trim());
                    } catch (Throwable e) {
                        level = Level.INFO;
                    }
                }
                
                File logFile = new File(findReleaseDir(), LOG_FILE_PATH);
                
                // Creates the log folder so the handler can open its file there.
                logFile.getParentFile().mkdirs();
                
                loggingHandler = new SkinCreatorLoggingFileHandler(logFile);
                
                // The handler and level go on the parent loggers returned by getLoggingPackages,
                // so loggers in child packages reach the file through their parents.
                for (String pkgName : getLoggingPackages()) {
                    Logger l = Logger.getLogger(pkgName);

                    l.setLevel(level);
                    l.addHandler(loggingHandler);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
        }
        
        // Assigned outside the try, so LOGGER exists even when the logging configuration failed.
        LOGGER = Logger.getLogger(SkinCreatorProvider.class.getName());
    }

    /**
     * Returns the parent of this class's package: com.oracle.jme.skincreator.core becomes
     * com.oracle.jme.skincreator, which covers the sibling packages as well.
     */
    protected List<String> getLoggingPackages() {
        String pkgName = SkinCreatorProvider.class.getPackage().getName();
        
        pkgName = pkgName.substring(0, pkgName.lastIndexOf('.'));
        
        return Arrays.asList(pkgName);
    }
    
    protected abstract void closeDeviceManager();
    
    /**
     * Hook run on the worker thread just before the device manager lock is attempted; by default
     * it does nothing.
     */
    protected void prepareToLockDeviceManager() {
    }
    
    /**
     * The handler must not return before the worker thread has run, because dmLock is read right
     * after the call and would still be null if the thread had not yet assigned it.
     */
    protected boolean lockDeviceManager(final SkinCreatorProvider.LockSupportHandler lockSupportHandler) {
        lockSupportHandler.showBlockDialogAndRunOperation(new Thread(new Runnable() {
            public void run() {
                SkinCreatorProvider.this.prepareToLockDeviceManager();
                // Blocks until device-manager.lock can be taken; only once the lock is held is
                // closeDeviceManager called.
                dmLock = new FileLockHandler(getDeviceManagerLockFilePointer(), true);
                
                if (dmLock.isLocked()) {
                    closeDeviceManager();
                }
                
                lockSupportHandler.disposeBlockDialog();
            }
        }, "Stopping Device Manager Thread"), "Label.StopDeviceManager");
        
        // On failure the handle opened for the attempt is closed before the error is shown; the
        // result is the lock state.
        if (!dmLock.isLocked()) {
            dmLock.releaseLockFile();
            
            lockSupportHandler.showError(
                UIUtils.getUIString("Error.Title"),
                UIUtils.getUIString("Error.Message.DeviceManagerCloseError")
            );
        }
        
        return dmLock.isLocked();
    }
    
    protected boolean trySkinCreatorLock(LockSupportHandler handler) {
        try {
            // A temporary file created and deleted in the toolkit home serves as a write-access
            // check before any lock is tried.
            File lockFile = File.createTempFile("test", ".uc", findToolkitHome());
            
            if (!lockFile.delete()) {
                // If the file cannot be deleted now, it is scheduled for deletion when the JVM
                // exits.
                lockFile.deleteOnExit();
            }
        } catch (IOException e) {
            handler.showError(
                UIUtils.getUIString("Error.Title"),
                UIUtils.getUIString("Error.Message.NoWriteAccess")
            );

            return false;
        }
        
        // No waiting here: if another program holds uc.lock, tryLock yields null and the update
        // center is reported as running.
        FileLockHandler ucLock = new FileLockHandler(getUCLockFilePointer(), false);
        
        if (ucLock.isLocked()) {
            // The update center lock is held while the skin creator lock is attempted and is
            // released right after.
            scLock = new FileLockHandler(getSkinCreatorLockFilePointer(), false);
            
            // Release the Update Center lock.
            ucLock.release();
            
            if (!scLock.isLocked()) {
                // The lock is null here, so only the open file handle needs closing.
                scLock.releaseLockFile();
                
                handler.showError(
                    UIUtils.getUIString("Error.Title"),
                    UIUtils.getUIString("Error.Message.AlreadyStarted")
                );
            }
            
            // If the SkinCreator lock could be obtained, then we're the only SkinCreator instance
            // running.
            return scLock.isLocked();
        } else {
            // Closes the handle opened for the failed update center lock attempt.
            ucLock.releaseLockFile();

            handler.showError(
                UIUtils.getUIString("Error.Title"),
                UIUtils.getUIString("Error.Message.UpdateCenterStarted")
            );

            return false;
        }
    }
    
    /**
     * Does nothing when trySkinCreatorLock never got as far as the skin creator lock.
     */
    public void releaseSkinCreatorLock() {
        if (scLock != null) {
            scLock.release();
        }
    }
    
    /**
     * Does nothing when lockDeviceManager has not run.
     */
    public void releaseDeviceManagerLock() {
        if (dmLock != null) {
            dmLock.release();
        }
    }
    
    /**
     * The three lock files all live in the release directory; RandomAccessFile creates them on
     * first use.
     */
    private File getSkinCreatorLockFilePointer() {
        return new File(findReleaseDir(), "device-editor.lock");
    }
    
    private File getDeviceManagerLockFilePointer() {
        return new File(findReleaseDir(), "device-manager.lock");
    }
    
    private File getUCLockFilePointer() {
        return new File(findReleaseDir(), "uc.lock");
    }
    
    public abstract File findToolkitHome();
    
    public abstract File findReleaseDir();
    
    public abstract File findWorkDir();
    
    /**
     * Each subfolder of TOOLKIT_HOME/runtimes that contains a runtime.description file is one
     * runtime, keyed by its folder name. The map is cached after the first call, so later changes
     * to the folders are not seen.
     */
    public Map<String, RuntimeDefinition> getRuntimes() {
        if (runtimes == null) {
            runtimes = new HashMap<String, RuntimeDefinition>();

            // Find runtime folders from TOOLKIT_HOME/runtimes.
            File[] runtimeFolders = new File(findToolkitHome(), RUNTIMES_FOLDER_NAME).listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    File propFile = new File(pathname, RUNTIME_DESCRIPTION_FILE_NAME);
                    
                    return pathname.isDirectory() && propFile.exists() && propFile.isFile();
                }
            });
            
            // Iterate over the runtime folders.
            if (runtimeFolders != null) {
                for (final File runtimeFolder : runtimeFolders) {
                    String runtimeID = runtimeFolder.getName();
                    // The base name is the runtime ID plus ".runtime", the part of
                    // runtime.description before the dot. Putting the ID in the base name keeps
                    // ResourceBundle from sharing one cached bundle among all runtimes.
                    ResourceBundle bundle = ResourceBundle.getBundle(
                        runtimeID + "." +
                            RUNTIME_DESCRIPTION_FILE_NAME.substring(0, RUNTIME_DESCRIPTION_FILE_NAME.indexOf('.')),
                        new ResourceBundle.Control() {
                            // Only the properties format is offered, so newBundle is the single
                            // loader.
                            public List<String> getFormats(String baseName) {
                                return FORMAT_PROPERTIES;
                            }
                            
                            @Override
                            public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IllegalAccessException, InstantiationException, IOException {
                                // Strips the runtime ID prefix back to "runtime"; for locale fr_FR
                                // this yields the file runtime_fr_FR.description, and for the root
                                // locale runtime.description, both in the runtime folder.
                                baseName = baseName.substring(baseName.indexOf('.') + 1);
                                
                                File propFile = new File(
                                    runtimeFolder,
                                    toResourceName(
                                        toBundleName(baseName, locale),
                                        RUNTIME_DESCRIPTION_FILE_NAME.substring(RUNTIME_DESCRIPTION_FILE_NAME.indexOf('.') + 1)
                                    )
                                );
                                
                                if (propFile.exists() && propFile.isFile()) {
                                    InputStream in = null;
                                    
                                    try {
                                        in = new BufferedInputStream(new FileInputStream(propFile));
                                        
                                        return new PropertyResourceBundle(in);
                                    } finally {
                                        if (in != null) {
                                            in.close();
                                        }
                                    }
                                } else {
                                    // Returning null lets ResourceBundle go on to the next
                                    // candidate locale, ending at the root file the folder filter
                                    // required.
                                    return null;
                                }
                            }
                        }
                    );
                    // getString throws MissingResourceException for a missing key. valueOf throws
                    // for an unknown type name. Either leaves this runtime out, and the scan goes on.
                    String runtimeName = null;
                    RuntimeDefinition.RuntimeType runtimeType = null;
                    try {
                        runtimeName = bundle.getString(RUNTIME_NAME_PROPERTY);
                        runtimeType = RuntimeDefinition.RuntimeType.valueOf(bundle.getString(RUNTIME_TYPE_PROPERTY));
                    } catch (RuntimeException e) {
                        LOGGER.log(Level.SEVERE, "Cannot load runtime description of " + runtimeID, e);
                    }

                    // A runtime is registered only when both its name and its type were read.
                    if (runtimeName != null && runtimeType != null) {
                        runtimes.put(
                            runtimeID,
                            new RuntimeDefinition(runtimeType, runtimeID, runtimeName)
                        );
                    }
                }
            }
        }
        
        return runtimes;
    }

    public Map<String, TreeMap<String, DeviceSkin>> getSkins() {
        return getSkins(null);
    }
    
    /**
     * Matches the name case-insensitively through the lower-case map, then returns the skin under
     * its stored name from the first runtime map that holds it; an unknown name yields null.
     */
    public DeviceSkin getCustomSkinByName(String name) {
        String actualName = getCustomSkinNamesLowerCase().get(name.toLowerCase());
        
        if (actualName == null) {
            return null;
        }
        
        for (TreeMap<String, DeviceSkin> skins : getSkins().values()) {
            if (skins.containsKey(actualName)) {
                return skins.get(actualName);
            }
        }
        
        return null;
    }
    
    public Map<String, TreeMap<String, DeviceSkin>> getSkins(ITaskProgressListener progressListener) {
        if (skins == null) {
            // skins is assigned before the scan, so the getSkins call inside addSkin returns this
            // partly filled map instead of starting a second scan.
            skins = new HashMap<String, TreeMap<String, DeviceSkin>>();
            
            // Every entry in the definitions folder counts as a progress step, directory or not;
            // the folder is created if missing, and listFiles yields null if it cannot be read.
            File[] defFolders = getSkinDefinitionsFolder().listFiles();
            SafeTaskProgressListenerProxy l = new SafeTaskProgressListenerProxy(progressListener);
            
            // An outer task of one step wraps the per-folder task started below, and the finally
            // blocks close both even when a folder fails.
            l.taskStarted(1);
            l.stepStarted(1);
            
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser parser;

                // Don't resolve external entities in skin definitions.
                try {
                    // Parsers that do not know these features throw, and the catch lets parsing go
                    // on with their defaults.
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Throwable e) {
                }

                try {
                    parser = spf.newSAXParser();
                } catch (Throwable e) {
                    // Without a parser no folder is read, and the empty map is still cached.
                    parser = null;
                }

                if (parser != null && defFolders != null && defFolders.length > 0) {
                    l.taskStarted(defFolders.length);

                    try {
                        for (File defFolder : defFolders) {
                            l.stepStarted(1);

                            if (defFolder.isDirectory()) {
                                File defFile = new File(defFolder, "skin.definition");

                                if (defFile.exists()) {
                                    InputStream defIn = null;

                                    try {
                                        try {
                                            defIn = new BufferedInputStream(new FileInputStream(defFile));
                                            // Each definition gets a fresh handler built around
                                            // this provider.
                                            DeviceSkin.SkinLoadHandler loadHandler = new DeviceSkin.SkinLoadHandler(this, null);

                                            try {
                                                parser.parse(defIn, loadHandler);

                                                // A skin is added only after its definition parsed
                                                // in full.
                                                addSkin(loadHandler.getSkin());
                                            } catch (SAXException e) {
                                                LOGGER.log(
                                                    Level.SEVERE,
                                                    "Cannot load device definition",
                                                    e
                                                );
                                            }
                                        } finally {
                                            if (defIn != null) {
                                                defIn.close();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // The skin is left out, as with a parse error.
                                        LOGGER.log(Level.SEVERE, "Cannot load device definition", e);
                                    }
                                }
                            }

                            l.stepFinished();
                        }
                    } finally {
                        l.taskFinished();
                    }
                }
            } finally {
                l.stepFinished();
                l.taskFinished();
            }
        }
            
        return skins;
    }
    
    /**
     * Skins are grouped per runtime ID in a TreeMap sorted by name; a skin with a name already
     * used in that runtime replaces the earlier one. If the name caches were not built yet, they
     * are built from the map that already holds this skin, so the additions below change nothing.
     */
    public void addSkin(DeviceSkin skin) {
        String runtimeID = skin.getRuntimeID();
        Map<String, TreeMap<String, DeviceSkin>> allSkins = getSkins();
        TreeMap<String, DeviceSkin> runtimeSkins = allSkins.get(runtimeID);
        
        if (runtimeSkins == null) {
            runtimeSkins = new TreeMap<String, DeviceSkin>();
            allSkins.put(runtimeID, runtimeSkins);
        }
        
        String skinName = skin.getName();
        
        runtimeSkins.put(skinName, skin);
        getCustomSkinNames().add(skinName);
        getCustomSkinNamesLowerCase().put(skinName.toLowerCase(), skinName);
    }
    
    public void removeSkin(DeviceSkin skin) {
        String skinName = skin.getName();
        
        // Requires the skin's runtime to have an entry in the skin map; get returns null
        // otherwise.
        getSkins().get(skin.getRuntimeID()).remove(skinName);
        getCustomSkinNames().remove(skinName);
        getCustomSkinNamesLowerCase().remove(skinName.toLowerCase());
    }
    
    private Properties loadPropertiesFrom(String relativePath) {
        return loadPropertiesFrom(new File(findToolkitHome(), relativePath));
    }
    
    /**
     * The union of skin names across all runtimes; the live set is returned and is later changed
     * by addSkin and removeSkin.
     */
    public Set<String> getCustomSkinNames() {
        if (customSkinNames == null) {
            customSkinNames = new HashSet<String>();
            
            for (TreeMap<String, DeviceSkin> skins : getSkins().values()) {
                customSkinNames.addAll(skins.keySet());
            }
        }
        
        return customSkinNames;
    }
    
    public void setCustomSkinNames(Set<String> names) {
        // The lower-case map is not rebuilt here, so if it was already built it keeps the former
        // names.
        customSkinNames = names;
    }
    
    /**
     * When two custom names differ only in case, one entry overwrites the other, and which one
     * survives depends on HashSet iteration order.
     */
    public Map<String, String> getCustomSkinNamesLowerCase() {
        if (customSkinNamesLowerCase == null) {
            customSkinNamesLowerCase = new HashMap<String, String>();
            
            Set<String> customSkinNames = getCustomSkinNames();
            
            for (String name : customSkinNames) {
                customSkinNamesLowerCase.put(
                    name.toLowerCase(),
                    name
                );
            }
        }
        
        return customSkinNamesLowerCase;
    }
    
    /**
     * A missing or unreadable file yields empty Properties; after a partial read, whatever was
     * loaded is returned.
     */
    private Properties loadPropertiesFrom(File file) {
        Properties props = new Properties();

        try {
            InputStream in = null;
            
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                props.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Throwable e) {
            // Ignore errors; whatever could be loaded is returned.
        }

        return props;
    }
    
    /**
     * For runtime ID "cldc" this reads the key "cldc.bootclasspath"; system.properties is loaded
     * once and cached, and a missing key yields null.
     */
    private String getBootClassPath(String runtimeID) {
        if (systemProperties == null) {
            systemProperties = loadPropertiesFrom(SYSTEM_PROPERTIES_PATH);
        }
        
        return systemProperties.getProperty(runtimeID + BOOT_CLASSPATH_PROPERTY_SUFFIX);
    }
    
    /**
     * Pairs the toolkit lib folder with the runtime's boot class path, which may be null.
     */
    public RuntimeAPIs getRuntimeAPIs(String runtimeID) {
        return new RuntimeAPIs(new File(findToolkitHome(), LIBS_FOLDER_NAME), getBootClassPath(runtimeID));
    }
    
    public boolean customSkinExists(String skinName, boolean ignoreCase) {
        if (ignoreCase) {
            return getCustomSkinNamesLowerCase().containsKey(skinName.toLowerCase());
        } else {
            return getCustomSkinNames().contains(skinName);
        }
    }
    
    public boolean standardSkinExists(String skinName, boolean ignoreCase) {
        if (ignoreCase) {
            return getStandardSkinNamesLowerCase().contains(skinName.toLowerCase());
        } else {
            return getStandardSkinNames().contains(skinName);
        }
    }

    /**
     * Built once from getStandardSkinNames, so later changes to the standard names are not
     * reflected.
     */
    public Set<String> getStandardSkinNamesLowerCase() {
        if (standardSkinNamesLowerCase == null) {
            standardSkinNamesLowerCase = new HashSet<String>();
            
            Set<String> skinNames = getStandardSkinNames();
            
            for (String name : skinNames) {
                standardSkinNamesLowerCase.add(name.toLowerCase());
            }
        }
        
        return standardSkinNamesLowerCase;
    }
    
    /**
     * Holds "default" plus each device adapter folder name in lower case, minus any name already
     * taken by a custom skin. Because the set is cached, custom skins added later do not remove
     * entries from it.
     */
    public Set<String> getReservedSkinNamesLowerCase() {
        if (reservedSkinNamesLowerCase == null) {
            reservedSkinNamesLowerCase = new HashSet<String>();
            
            reservedSkinNamesLowerCase.add("default");
            
            Set<String> customDeviceNames = getCustomSkinNamesLowerCase().keySet();
            File adaptersFolder = new File(findToolkitHome(), DEVICE_ADAPTERS_PATH);
            File[] deviceDirs = adaptersFolder.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            
            if (deviceDirs != null) {
                for (File ddir : deviceDirs) {
                    String name = ddir.getName().toLowerCase();
                    
                    // Custom skin names take precedence over device names.
                    if (!customDeviceNames.contains(name)) {
                        reservedSkinNamesLowerCase.add(name);
                    }
                }
            }
        }
        
        return reservedSkinNamesLowerCase;
    }
    
    /**
     * Scans each device adapter folder's .bean files; a device instance with a deviceName adds the
     * trimmed name, spelled as written, unless a custom skin already has that name in lower case.
     */
    private Set<String> getStandardSkinNames() {
        if (standardSkinNames == null) {
            standardSkinNames = new HashSet<String>();
            
            Set<String> customDeviceNames = getCustomSkinNamesLowerCase().keySet();
            File adaptersFolder = new File(findToolkitHome(), DEVICE_ADAPTERS_PATH);
            File[] deviceDirs = adaptersFolder.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            
            if (deviceDirs != null) {
                for (File ddir : deviceDirs) {
                    File[] beanFiles = ddir.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.isFile() && pathname.getName().endsWith(BEAN_EXT);
                        }
                    });
                    
                    if (beanFiles != null) {
                        for (File beanFile : beanFiles) {
                            Properties beanProps = loadPropertiesFrom(beanFile);
                            
                            if (DEVICE_INSTANCE_CLASS_NAME.equals(beanProps.getProperty(CLASS_PROPERTY))) {
                                String deviceNameProp = beanProps.getProperty(DEVICE_NAME_PROPERTY);
                                
                                if (deviceNameProp != null) {
                                    deviceNameProp = deviceNameProp.trim();
                                    
                                    // Valid device instance found, extract the name of the device.
                                    if (!customDeviceNames.contains(deviceNameProp.toLowerCase())) {
                                        // Only add device name if the lower case name is not yet used by a
                                        // custom skin (a custom skin takes precedence over a device name).
                                        standardSkinNames.add(deviceNameProp);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return standardSkinNames;
    }
    
    /**
     * Appends 1, 2, … to the default name until its lower-case form is in none of the three sets;
     * e.g. "Phone" with "phone" and "phone1" taken gives "Phone2". The comparison ignores case,
     * but the result keeps the caller's spelling.
     */
    public String generateUniqueSkinName(String defaultSkinName) {
        Set<String> deviceNames = getStandardSkinNamesLowerCase();
        Set<String> skinNames = getCustomSkinNamesLowerCase().keySet();
        Set<String> reservedNames = getReservedSkinNamesLowerCase();
        int number = 0;
        String skinName = defaultSkinName;
        String skinNameLowerCase = skinName.toLowerCase();
        
        // With an empty custom map, the default name itself is returned if it collides with
        // nothing.
        while (deviceNames.contains(skinNameLowerCase) ||
                skinNames.contains(skinNameLowerCase) || 
                reservedNames.contains(skinNameLowerCase)) {
            number++;
            skinName = defaultSkinName + number;
            skinNameLowerCase = skinName.toLowerCase();
        }
        
        return skinName;
    }
    
    public String generateUniquePhoneNumber() {
        return generateUniqueIntegerString(10, PHONE_NUMBER_BASE_VALUE, new DeviceSkinStringFieldAccessor() {
            public String getField(DeviceSkin skin) {
                return skin.getDefaultPhoneNumber();
            }
        });
    }
    
    public String generateUniqueBluetoothAddress() {
        return generateUniqueIntegerString(16, BLUETOOTH_ADDRESS_BASE_VALUE, new DeviceSkinStringFieldAccessor() {
            public String getField(DeviceSkin skin) {
                return skin.getDefaultBluetoothAddress();
            }
        });
    }
    
    /**
     * Collects the field value of every loaded skin (null values included), then tries
     * baseValue+1, baseValue+2, … in the given radix until one is free. For the phone base, if
     * "200000001" is taken, the result is "200000002".
     */
    private String generateUniqueIntegerString(int radix, long baseValue, DeviceSkinStringFieldAccessor accessor) {
        Set<String> takenValues = new HashSet<String>();
        
        for (TreeMap<String, DeviceSkin> skins : getSkins().values()) {
            for (DeviceSkin skin : skins.values()) {
                takenValues.add(accessor.getField(skin));
            }
        }
        
        String uniqueValue = Long.toString(baseValue, radix);
        
        // Candidates stay below twice the base; if every one is taken, the last candidate tried is
        // returned.
        for (long number = 1; baseValue + number < 2 * baseValue; number++) {
            uniqueValue = Long.toString(baseValue + number, radix);
            
            if (!takenValues.contains(uniqueValue)) {
                break;
            }
        }
        
        return uniqueValue;
    }
    
    /**
     * Creates the folder on each call, so callers get a path that exists whenever mkdirs succeeds.
     */
    public File getSkinDefinitionsFolder() {
        File skinsFolder = new File(findToolkitHome(), SKINS_DEFINITIONS_PATH);
        
        skinsFolder.mkdirs();
        
        return skinsFolder;
    }
    
    /**
     * Copies in 100 KB chunks and leaves both streams open for the caller to close. A negative
     * length means the total is unknown, and ExponentialProgressTask then drives the progress
     * instead of byte counts.
     */
    public static void copyStream(final InputStream in, final OutputStream out, long length, ITaskProgressListener progressListener) throws IOException {
        final SafeTaskProgressListenerProxy l = new SafeTaskProgressListenerProxy(progressListener);
        final boolean indefinite = length < 0;
        // Runnable.run cannot throw a checked exception, so the first IOException is kept in this
        // array and rethrown after the copy.
        final IOException[] exceptionCaught = new IOException[] {null};
        Runnable monitoredCopy = new Runnable() {
            public void run() {
                int count;
                byte[] buffer = new byte[100 * 1024];

                count = 0;

                try {
                    // The loop writes before it reads: the first pass writes zero bytes as a
                    // zero-sized step, and the -1 from the last read ends the loop without a
                    // write. E.g. 250 KB with full reads gives steps of 0, 102400, 102400 and
                    // 51200 bytes.
                    do {
                        if (!indefinite) {
                            l.stepStarted(count);
                        }
                        out.write(buffer, 0, count);
                        if (!indefinite) {
                            l.stepFinished();
                        }
                        count = in.read(buffer, 0, buffer.length);
                    } while (count != -1);
                } catch (IOException e) {
                    exceptionCaught[0] = e;
                }
            }  
        };
        
        if (indefinite) {
            ExponentialProgressTask.runExponentialProgressTask(l, monitoredCopy);
        } else {
            // The task total is the byte length, matching the per-chunk step sizes reported inside
            // the runnable.
            l.taskStarted(length);
            monitoredCopy.run();
            l.taskFinished();
        }
        
        if (exceptionCaught[0] != null) {
            throw exceptionCaught[0];
        }
    }
    
    public File getTemplateFolder(String templateName) {
        return new File(new File(findToolkitHome(), SKINS_TEMPLATES_PATH), templateName);
    }
    
    /**
     * Creates missing parent folders and truncates an existing destination; the source length sets
     * the progress total.
     */
    public static void copyFile(File source, File destination, ITaskProgressListener progressListener) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        File destDir = destination.getParentFile();
        
        if (destDir != null) {
            destDir.mkdirs();
        }
        
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);
            
            copyStream(in, out, source.length(), progressListener);
        } finally {
            // The output stream is closed first, and close errors on either stream are dropped so
            // the copy's own exception is the one that propagates.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore it, as we don't have any means to help here.
                }
            }
            
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Ignore it, as we don't have any means to help here.
                }
            }
        }
    }
    
    /**
     * Detaches the handler from the same packages it was added to, then closes it; nulling it
     * makes a repeated call do nothing.
     */
    public void releaseLoggingHandler() {
        if (loggingHandler != null) {
            for (String pkgName : getLoggingPackages()) {
                Logger.getLogger(pkgName).removeHandler(loggingHandler);
            }
            
            loggingHandler.close();
            loggingHandler = null;
        }
    }
    
    /**
     * UI callbacks for the lock steps; showBlockDialogAndRunOperation receives the worker thread
     * and the resource key of the dialog label.
     */
    public interface LockSupportHandler {
        public void showBlockDialogAndRunOperation(Thread stopDM, String labelKey);
        public void disposeBlockDialog();
        public void showError(String title, String message);
    }
    
    /**
     * Picks the skin field that generateUniqueIntegerString checks values against.
     */
    private interface DeviceSkinStringFieldAccessor {
        public String getField(DeviceSkin skin);
    }
    
    /**
     * Opens the lock file for reading and writing, which creates it, and locks its whole channel.
     * A null lock means not locked, even though the file handle may still be open, so callers
     * close it with releaseLockFile.
     */
    private static class FileLockHandler {
        private RandomAccessFile lockFile;
        private FileLock lock;
        
        public FileLockHandler(File lockFileLocation, boolean wait) {
            for (boolean retry = true; retry;) {
                retry = false;
                
                try {
                    lockFile = new RandomAccessFile(lockFileLocation, "rw");
                    
                    if (wait) {
                        // Block until the lock is available.
                        lock = lockFile.getChannel().lock();
                    } else {
                        // Yields null if another program holds the lock.
                        lock = lockFile.getChannel().tryLock();
                    }
                } catch (OverlappingFileLockException e) {
                    lock = null;
                    
                    if (wait) {
                        retry = true;
                        // The next attempt opens a new handle, so this one is closed.
                        releaseLockFile();
                        
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ie) {
                        }
                    }
                } catch (Exception e) {
                    lock = null;
                }
            }
        }
        
        public boolean isLocked() {
            return (lock != null);
        }
        
        /**
         * Closing the file also closes its channel, which releases any lock still held on it.
         */
        public void releaseLockFile() {
            if (lockFile != null) {
                try {
                    lockFile.close();
                } catch(IOException ioe) {
                }
            }
        }
        
        /**
         * Releases the lock explicitly and then closes the handle; it is harmless when no lock was
         * taken.
         */
        public void release() {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ioe) {
                }
            }
            
            releaseLockFile();
        }
    }
}
