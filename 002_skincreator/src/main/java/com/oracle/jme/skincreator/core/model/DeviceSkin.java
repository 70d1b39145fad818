/*
 * Holds the editable definition of one device skin and drives everything done with it on disk:
 * writing it as XML, rebuilding a skin from a template tree, deleting it, and moving it in and out
 * of zip archives. Generation walks the template folder recursively, sorts each entry by its name
 * prefix, and copies it, rewrites it, or skips it into the toolkit home. Deletion walks the same
 * tree and computes the same target paths. Loading goes through a SAX handler that picks a
 * concrete subclass from the runtime type and then hands every event to a handler built by that
 * skin. Subclasses extend the many empty or trivial protected hooks.
 */
package com.oracle.jme.skincreator.core.model;

import com.oracle.jme.skincreator.core.RuntimeAPIs;
import com.oracle.jme.skincreator.core.RuntimeAPIs.APIDefinition;
import com.oracle.jme.skincreator.core.RuntimeAPIs.APIKey;
import com.oracle.jme.skincreator.core.SkinCreatorProvider;
import com.oracle.jme.skincreator.core.XMLHelper;
import com.oracle.jme.skincreator.progress.ITaskProgressListener;
import com.oracle.jme.skincreator.progress.SafeTaskProgressListenerProxy;

import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Skin definition.
 */
public abstract class DeviceSkin implements Comparable<DeviceSkin> {

	/**
	 * Upper bound on the trimmed name length; the load handler rejects any skin element whose name
	 * is longer.
	 */
	public static final int MAXIMUM_SKIN_NAME_LENGTH = 30;

	public static final int MAXIMUM_SKIN_DESCRIPTION_LENGTH = 1000;

	/**
	 * Index template properties of the form "condition.X:text" call isX() and emit the text after
	 * the colon only when it returns true.
	 */
	private static final String HTML_CONDITION_PROPERTY_PREFIX = "condition.";
	/**
	 * The only Collection-valued index property that produces output; any other collection renders
	 * as an empty string.
	 */
	private static final String HTML_OPTIONALS_PROPERTY = "Optionals";

	/**
	 * Keys written into the device properties bean by modifyTemplateDevicePropertiesBean.
	 */
	private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_BOOT_CLASS_PATH = "bootClassPath";
	private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_APIS = "apis";
	private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_SKIN = "skin";
	private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_PROFILE = "profile";
	private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_CONFIGURATION = "configuration";
	private static final String DEVICE_PROPERTIES_BEAN_PROPERTY_DESCRIPTION = "description";

	/**
	 * File inside each skin's folder that holds the XML written by save(OutputStream).
	 */
	public static final String SKIN_DEFINITION_FILE_NAME = "skin.definition";
	protected static final String XML_ATTRIBUTE_ID = "id";
	protected static final String XML_ATTRIBUTE_NAME = "name";
	protected static final String XML_TAG_SKIN = "skin";
	/**
	 * Holds custom device instance properties, both in the skin definitions folder and in the work
	 * dir, and as an entry inside exported zips.
	 */
	private static final String DEVICE_PROPERTIES_FILE_NAME = "device.properties";
	/**
	 * Appended to TEMPLATE to form the one exact template file name that is handled as a device
	 * properties bean.
	 */
	private static final String DEVICE_PROPERTIES_BEAN_FILE_NAME_SUFFIX = ".deviceProperties.bean";
	private static final String XML_TAG_CONFIGURATION = "deviceConfiguration";
	private static final String XML_TAG_PROFILE = "deviceProfile";
	private static final String XML_TAG_OPTIONAL = "optional";
	private static final String XML_TAG_OPTIONALS = "optionals";
	private static final String XML_TAG_DESCRIPTION = "description";
	private static final String XML_ATTRIBUTE_RUNTIME = "runtime";
	private static final String XML_ATTRIBUTE_VERSION = "version";
	private static final String XML_ATTRIBUTE_DEFAULT_PHONE_NUMBER = "defaultPhoneNumber";
	private static final String XML_ATTRIBUTE_DEFAULT_BLUETOOTH_ADDRESS = "defaultBluetoothAddress";
	/**
	 * Instance property keys that generation fills with per-skin values;
	 * AUTO_GENERATED_DEVICE_INSTANCE_PROPERTIES strips them from custom properties so one skin's
	 * values are never copied to another.
	 */
	private static final String DEVICE_INSTANCE_PROPERTY_PHONE_NUMBER = "phone.number";
	private static final String DEVICE_INSTANCE_PROPERTY_BLUETOOTH_ADDRESS = "runtime.internal.com.sun.midp.jsr82emul.localBluetoothAddress";
	private static final String DEVICE_INSTANCE_PROPERTY_BLUETOOTH_FRIENDLY_NAME = "runtime.internal.bluetooth.device.friendlyName";
	/**
	 * MessageFormat pattern for one API bullet in an index file; the {0} slot receives the API key
	 * text from toString(true).
	 */
	private static final String API_HTML_PATTERN = "<span class=\"style8\">&#8226;</span><span class=\"style9\"> I18N(API.{0})</span><br/>";

	/**
	 * Checked by isGeneratedDeviceInstanceProperty and used by filterDeviceInstanceProperties to
	 * drop these keys from loaded or copied custom properties.
	 */
	private static final Set<String> AUTO_GENERATED_DEVICE_INSTANCE_PROPERTIES = new HashSet<>(
			Arrays.asList(DEVICE_INSTANCE_PROPERTY_PHONE_NUMBER, DEVICE_INSTANCE_PROPERTY_BLUETOOTH_ADDRESS,
					DEVICE_INSTANCE_PROPERTY_BLUETOOTH_FRIENDLY_NAME));

	/**
	 * SDK device template
	 */
	protected static final String TEMPLATE_PATTERN_NAME = "TEMPLATE";

	/** 
	 * Should be modified by template device name.
	 */
	private static final String TEMPLATE_MODIFY_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".MODIFY";

	/**
	 * Should be modified by template device name. The file name is kept.
	 */
	private static final String TEMPLATE_MODIFY_KEEP_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".MODIFY.KEEP";

	/**
	 * Template entry name prefixes; each is matched with a trailing dot, so "TEMPLATE.EVALUATE.x"
	 * counts but "TEMPLATE.EVALUATEx" does not.
	 */
	private static final String TEMPLATE_EVALUATE_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".EVALUATE";

	private static final String TEMPLATE_EVALUATE_MODIFY_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".EVALUATE.MODIFY";

	private static final String TEMPLATE_INDEX_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".INDEX";

	private static final String TEMPLATE_DEVICE_INSTANCE_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".DEVICE.INSTANCE";

	private static final String TEMPLATE_BEAN_MODIFY_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".BEAN.MODIFY";

	/**
	 * An underscore joins this prefix, unlike the dotted prefixes; a "TEMPLATE_CODE.type" folder
	 * is generated as a folder named after the skin.
	 */
	private static final String TEMPLATE_CODE_PATTERN_NAME = TEMPLATE_PATTERN_NAME + "_CODE";

	private static final String TEMPLATE_GENERATE_PATTERN_NAME = TEMPLATE_PATTERN_NAME + ".GENERATE";

	/**
	 * "CUSTOM_CODE.type" entries are replaced by the files returned from
	 * getCustomCodeFilesFor(type), each written out as "type__fileName".
	 */
	private static final String CUSTOM_CODE_PATTERN_NAME = "CUSTOM_CODE";

	/**
	 * Matched without a trailing dot; "SKIN_IMAGE_PRESSED.png" selects SkinImageType.PRESSED and
	 * writes "pressed.png".
	 */
	private static final String SKIN_IMAGE_PATTERN_NAME = "SKIN_IMAGE_";

	/**
	 * Total milliseconds that one delete() call may spend retrying failed deletions, shared across
	 * every file it touches.
	 */
	private static final long DELETE_RETRY_TIMEOUT = 10000;

	/**
	 * Pause in milliseconds between retries of a file that could not be deleted.
	 */
	private static final long DELETE_RETRY_INTERVAL = 100;

	private static final Logger LOGGER = Logger.getLogger(DeviceSkin.class.getName());

	/**
	 * Skin name.
	 */
	private String name;

	/**
	 * Description.
	 */
	private String description;

	/** 
	 * Runtime ID.
	 */
	private String runtimeID;

	/**
	 * Set by the load handler only after it is checked against the runtime's target
	 * configurations.
	 */
	private APIKey configuration;

	private APIKey profile;

	/**
	 * Mutable set that the loader fills in place; being a set, it holds each optional at most
	 * once, which compareDefinition relies on.
	 */
	private Set<APIKey> optionals = new HashSet<>();

	/**
	 * Lazily loaded from the skin definitions folder, but prepareToCloneFrom, prepareToEdit and
	 * importAdditionalFiles assign it directly, so the file is then not read.
	 */
	private Properties defaultDeviceInstanceProperties;

	/**
	 * Kept in skin.definition but left out of exported zips; initializeNewSkin generates fresh
	 * values for new skins.
	 */
	private String defaultPhoneNumber;

	private String defaultBluetoothAddress;

	/**
	 * Gets skin name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets runtime ID.
	 * 
	 * @return the runtime ID
	 */
	public String getRuntimeID() {
		return runtimeID;
	}

	/**
	 * 
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(DeviceSkin o) {
		// Orders and matches skins by name alone, so two skins with the same name compare equal
		// even if other fields differ; both names must be non-null.
		return name.compareTo(o.name);
	}

	public APIKey getConfiguration() {
		return configuration;
	}

	public APIKey getProfile() {
		return profile;
	}

	/**
	 * Returns the live set, so callers such as the load handler add to it directly.
	 */
	public Set<APIKey> getOptionals() {
		return optionals;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRuntimeID(String runtimeID) {
		this.runtimeID = runtimeID;
	}

	public void setConfiguration(APIKey value) {
		configuration = value;
	}

	public void setProfile(APIKey value) {
		profile = value;
	}

	/**
	 * Used by {@link SkinCreatorProvider#getTemplateFolder(String)}
	 * 
	 * @return template type
	 */
	public String getTemplateType() {
		// Chooses which template folder generation and deletion use; subclasses can override it to
		// use a folder other than the runtime ID.
		return getRuntimeID();
	}

	/**
	 * Caches the first load, so later edits to the file on disk are not seen by this instance; a
	 * missing file gives an empty cached set.
	 */
	private Properties getDefaultDeviceInstanceProperties(SkinCreatorProvider scProvider) {
		if (defaultDeviceInstanceProperties == null) {
			defaultDeviceInstanceProperties = loadPropertiesFile(new File(new File(scProvider.getSkinDefinitionsFolder(), getName()), DEVICE_PROPERTIES_FILE_NAME));
		}

		return defaultDeviceInstanceProperties;
	}

	public String getDefaultPhoneNumber() {
		return defaultPhoneNumber;
	}

	public String getDefaultBluetoothAddress() {
		return defaultBluetoothAddress;
	}

	/**
	 * Returns <code>true</code>
	 * if this skin definition is equal to another skin definition.
	 * Name, description, runtime, configuration, profile and optionals
	 * must all be the same.
	 * 
	 * @param skin Another skin
	 * @return <code>true</code> if definitions are equal
	 */
	public boolean compareDefinition(DeviceSkin skin) {
		// Profile and configuration must be non-null on this skin because equals is called on
		// them; description and runtime go through safeCompare, so null there matches null.
		if (compareTo(skin) != 0
				|| !safeCompare(description, skin.description)
				|| !safeCompare(runtimeID, skin.runtimeID)
				|| !profile.equals(skin.profile)
				|| !configuration.equals(skin.configuration)
				|| optionals.size() != skin.optionals.size()) {
			return false;
		}
		// The sizes are already equal, so finding every optional of the other skin here proves
		// both sets hold the same keys.
		for (APIKey optional : skin.optionals) {
			if (!optionals.contains(optional)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, and one null against a non-null value is not.
	 */
	protected boolean safeCompare(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		}

		if (o2 == null) {
			return false;
		}

		return o1.equals(o2);
	}

	/**
	 * When exportToZip is true the phone number and Bluetooth address are left out, so an exported
	 * definition carries only name and runtime as skin attributes.
	 */
	protected Map<String, String> getSkinAttributesToSave(boolean exportToZip) {
		Map<String, String> map = new HashMap<>();
		map.put(XML_ATTRIBUTE_NAME, getName());
		map.put(XML_ATTRIBUTE_RUNTIME, getRuntimeID());
		if (!exportToZip) {
			map.put(XML_ATTRIBUTE_DEFAULT_PHONE_NUMBER, getDefaultPhoneNumber());
			map.put(XML_ATTRIBUTE_DEFAULT_BLUETOOTH_ADDRESS, getDefaultBluetoothAddress());
		}

		return map;
	}

	/**
	 * Saves skin into the skin definitions folder.
	 * @param scProvider Provider
	 * @param pl Progress listener
	 * @throws Throwable at some error
	 */
	public void save(SkinCreatorProvider scProvider, ITaskProgressListener pl) throws Throwable {
		// Progress is split into 5 units: 1 for writing skin.definition and 4 for the additional
		// files.
		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		taskProgressListener.taskStarted(5);
		FileOutputStream outputStream = null;
		try {
			taskProgressListener.stepStarted(1);
			// Skin
			File skinFolder = new File(scProvider.getSkinDefinitionsFolder(), getName());
			// Creates the skin folder if needed, since FileOutputStream below fails when the
			// parent folder is missing.
			skinFolder.mkdirs();
			outputStream = new FileOutputStream(new File(skinFolder, SKIN_DEFINITION_FILE_NAME));
			save(outputStream);
			taskProgressListener.stepFinished();

			// Additional files
			taskProgressListener.stepStarted(4);
			// Passing steps = 1 makes saveOrExportAdditionalFiles finish its own nested task; a
			// null stream selects writing to the skin folder rather than to a zip.
			saveOrExportAdditionalFiles(scProvider, null, taskProgressListener, 1);
			taskProgressListener.stepFinished();
		} finally {
			// Runs even when writing fails; the stream is closed only after progress is reported
			// finished.
			taskProgressListener.taskFinished();

			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Generates skin. Copy and modify files from template.
	 * @param scProvider Provider
	 * @param pl Progress listener
	 * @throws Throwable at some error
	 */
	public void generateSkin(SkinCreatorProvider scProvider, ITaskProgressListener pl) throws Throwable {
		// Template
		File skinTemplateFolder = scProvider.getTemplateFolder(getTemplateType());
		// Does nothing when the template folder for this skin's type is missing, so runtimes
		// without templates produce no generated files.
		if (!skinTemplateFolder.isDirectory() || !skinTemplateFolder.exists()) {
			return;
		}

		generateFromTemplateFileOrDir(scProvider, skinTemplateFolder, null, null, null, pl);
	}

	/**
	 * Recursive worker: templateFileOrFolderName is the current entry (null at the root),
	 * templateParentFolder its template path relative to templateFolder, and targetFolder the
	 * target path relative to the toolkit home. Template and target paths are tracked apart
	 * because target names are rewritten, for example "TEMPLATE" becomes the skin name. The type
	 * from fromFileName decides whether the entry is copied, rewritten, generated or expanded, and
	 * nested entries get their own progress task under the caller's step.
	 */
	private void generateFromTemplateFileOrDir(SkinCreatorProvider scProvider, File templateFolder, String templateFileOrFolderName, File targetFolder, File templateParentFolder, ITaskProgressListener pl) throws Throwable {
		TemplateFileOrFolderType templateFileOrFolderType = TemplateFileOrFolderType.fromFileName(templateFileOrFolderName);

		if (templateFileOrFolderType == TemplateFileOrFolderType.CUSTOM_CODE) {
			// Custom code
			String codeType = templateFileOrFolderName.substring(templateFileOrFolderName.indexOf('.') + 1);
			List<File> customCodeFiles = getCustomCodeFilesFor(codeType, scProvider);
			if (customCodeFiles != null) {
				SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
				taskProgressListener.taskStarted(customCodeFiles.size());
				try {
					for (File customCodeFile : customCodeFiles) {
						taskProgressListener.stepStarted(1);
						File targetFile;
						if (targetFolder == null) {
							// A null targetFolder means the custom code sits directly in the
							// toolkit home.
							targetFile = new File(codeType + "__" + customCodeFile.getName());
						} else {
							targetFile = new File(targetFolder, codeType + "__" + customCodeFile.getName());
						}

						// Resolves against the toolkit home; a provider-supplied file named
						// "a.jar" for type "midlet" lands at "<targetFolder>/midlet__a.jar". The
						// original listener pl is passed on, not the per-file proxy.
						SkinCreatorProvider.copyFile(customCodeFile, 
								new File(scProvider.findToolkitHome(), targetFile.getPath()), pl);

						taskProgressListener.stepFinished();
					}
				} finally {
					taskProgressListener.taskFinished();
				}
			}

			return;
		} 

		// At the root the template folder maps onto the toolkit home and both relative paths stay
		// null, so children start with no parent prefix.
		File templateParentFileOrFolder = null;
		File targetFileOrFolder;
		File targetFileOrFolderName;
		File templateParentFileOrFolderName;
		String targetFileOrFolderNameStr = getTargetFolderOrFileName(templateFileOrFolderName);

		// Only the root call passes a null name; every recursive call passes a child file name.
		if (templateFileOrFolderName == null) {
			templateParentFileOrFolder = templateFolder;
			targetFileOrFolder = scProvider.findToolkitHome();
			targetFileOrFolderName = null;
			templateParentFileOrFolderName = null;
		} else {
			// Copy and modify
			if (templateParentFolder == null) {
				templateParentFileOrFolderName = new File(templateFileOrFolderName);
			} else {
				templateParentFileOrFolderName = new File(templateParentFolder, templateFileOrFolderName);
			}
			templateParentFileOrFolder = new File(templateFolder, templateParentFileOrFolderName.getPath());
			if (targetFolder == null) {
				targetFileOrFolderName = new File(targetFileOrFolderNameStr);
			} else {
				targetFileOrFolderName = new File(targetFolder, targetFileOrFolderNameStr);
			}
			targetFileOrFolder = new File(scProvider.findToolkitHome(), targetFileOrFolderName.getPath());
		}

		if (templateParentFileOrFolder.isDirectory()) {
			boolean isEmptyFilter = false;
			// A TEMPLATE_CODE folder is skipped entirely, without creating the target, when
			// containsDefaultCodeFor reports no default code for its type.
			if (templateFileOrFolderType == TemplateFileOrFolderType.TEMPLATE_CODE) {
				String templateCodeType = templateFileOrFolderName.substring(templateFileOrFolderName.indexOf('.') + 1);
				isEmptyFilter = !containsDefaultCodeFor(templateCodeType);
			}

			if (!isEmptyFilter) {
				// The toolkit home itself is never created here; only named subfolders are.
				if (templateFileOrFolderName != null) {
					// Create folder
					targetFileOrFolder.mkdirs();
				}

				File[] zipFiles = templateParentFileOrFolder.listFiles();
				if (zipFiles != null && zipFiles.length > 0) {
					SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
					taskProgressListener.taskStarted(zipFiles.length);
					try {
						for (File zipFile : zipFiles) {
							taskProgressListener.stepStarted(1);
							// Children receive the rewritten target path and the unrewritten
							// template path, so grandchildren resolve both sides correctly.
							generateFromTemplateFileOrDir(scProvider, templateFolder, zipFile.getName(), targetFileOrFolderName, templateParentFileOrFolderName, taskProgressListener);
							taskProgressListener.stepFinished();
						}
					} finally {
						taskProgressListener.taskFinished();
					}
				}
			}
		} else {
			switch (templateFileOrFolderType) {
			case MODIFY:
				// Only the first "TEMPLATE" in each value is replaced: with skin name "MyPhone",
				// "TEMPLATE.png" becomes "MyPhone.png", but "TEMPLATE/TEMPLATE" becomes
				// "MyPhone/TEMPLATE". Changing values of existing keys while iterating keySet does
				// not alter the key set.
				Properties modifyTemplateProperties = loadPropertiesFile(templateParentFileOrFolder);
				for (Object keyObj : modifyTemplateProperties.keySet()) {
					if (keyObj instanceof String) {
						String key = (String) keyObj;
						String value = modifyTemplateProperties.getProperty(key);
						int templateIndex = value == null ? -1 : value.indexOf(TEMPLATE_PATTERN_NAME);
						if (templateIndex >= 0) {
							modifyTemplateProperties.setProperty(key, value.substring(0, templateIndex) + getName() + value.substring(templateIndex + TEMPLATE_PATTERN_NAME.length()));
						}
					}
				}

				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(targetFileOrFolder);
					modifyTemplateProperties.store(outputStream, null);
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}

				break;

			case EVALUATE_MODIFY:
				// For "TEMPLATE.EVALUATE.MODIFY.skin.about.txt", evaluateFiltersStr is
				// "skin.about.txt", the filter is "skin", and getTargetFolderOrFileName gives
				// target name "about.txt".
				String evaluateFiltersStr = templateFileOrFolderName.substring(TEMPLATE_EVALUATE_MODIFY_PATTERN_NAME.length() + 1);
				String filter = evaluateFiltersStr.substring(0, evaluateFiltersStr.indexOf('.'));
				// A null result from the acceptAndModifyFile hook means no file is written; the
				// base class always returns null.
				byte[] content = acceptAndModifyFile(templateParentFileOrFolder, filter, targetFileOrFolderNameStr);
				if (content != null) {
					FileOutputStream modifiedOutputStream = null;
					try {
						modifiedOutputStream = new FileOutputStream(targetFileOrFolder);
						modifiedOutputStream.write(content);
					} finally {
						if (modifiedOutputStream != null) {
							modifiedOutputStream.close();
						}
					}
				}

				break;

			case EVALUATE:
				// acceptFile receives the target name without the prefix, for
				// "TEMPLATE.EVALUATE.a.txt" that is "a.txt"; the base class accepts everything.
				if (acceptFile(targetFileOrFolderNameStr)) {
					SkinCreatorProvider.copyFile(templateParentFileOrFolder, targetFileOrFolder, pl);
				}

				break;

			case INDEX:
				// Writes the template with each TEMPLATE{...} placeholder replaced by
				// generateIndexFileContents.
				generateIndexFileContents(templateParentFileOrFolder, targetFileOrFolder, scProvider);

				break;

			case TEMPLATE_CODE:
			case NORMAL:
				// TEMPLATE_CODE reaches this branch only when it is a plain file, which is copied
				// unchanged.
				SkinCreatorProvider.copyFile(templateParentFileOrFolder, targetFileOrFolder, pl);

				break;

			case DEVICE_INSTANCE_PROPERTIES:
				// Custom properties added by modifyTemplateDeviceInstanceProperties overwrite
				// template values of the same key.
				Properties propertiesInstance = loadPropertiesFile(templateParentFileOrFolder);
				modifyTemplateDeviceInstanceProperties(propertiesInstance, scProvider);
				FileOutputStream deviceInstanceOutputStream = null;
				try {
					deviceInstanceOutputStream = new FileOutputStream(targetFileOrFolder);
					propertiesInstance.store(deviceInstanceOutputStream, null);
				} finally {
					if (deviceInstanceOutputStream != null) {
						deviceInstanceOutputStream.close();
					}
				}

				break;

			case DEVICE_PROPERTIES:
				Properties properties = loadPropertiesFile(templateParentFileOrFolder);
				modifyTemplateDeviceProperties(properties);
				FileOutputStream propertiesOutputStream = null;
				try {
					propertiesOutputStream = new FileOutputStream(targetFileOrFolder);
					properties.store(propertiesOutputStream, null);
				} finally {
					if (propertiesOutputStream != null) {
						propertiesOutputStream.close();
					}
				}

				break;

			case BEAN:
				Properties beanProperties = loadPropertiesFile(templateParentFileOrFolder);
				// The hook gets the target file name and the name of its parent folder; the base
				// implementation changes nothing.
				modifyTemplateBean(beanProperties, scProvider, targetFileOrFolder.getName(), targetFileOrFolder.getParentFile().getName());
				FileOutputStream beanOutputStream = null;
				try {
					beanOutputStream = new FileOutputStream(targetFileOrFolder);
					beanProperties.store(beanOutputStream, null);
				} finally {
					if (beanOutputStream != null) {
						beanOutputStream.close();
					}
				}

				break;

			case DEVICE_PROPERTIES_BEAN:
				Properties devicePropertiesBeanProperties = loadPropertiesFile(templateParentFileOrFolder);
				// Overwrites description, configuration, profile, skin, boot class path and APIs
				// in the template bean.
				modifyTemplateDevicePropertiesBean(devicePropertiesBeanProperties, scProvider);
				FileOutputStream devicePropertiesBeanOutputStream = null;
				try {
					devicePropertiesBeanOutputStream = new FileOutputStream(targetFileOrFolder);
					devicePropertiesBeanProperties.store(devicePropertiesBeanOutputStream, null);
				} finally {
					if (devicePropertiesBeanOutputStream != null) {
						devicePropertiesBeanOutputStream.close();
					}
				}

				break;

			case GENERATE:
				// For "TEMPLATE.GENERATE.report.out.txt" the template name is "report" (between
				// the prefix dot and the next dot) and the target file is "out.txt".
				generateFile(templateFileOrFolderName.substring(TEMPLATE_GENERATE_PATTERN_NAME.length() + 1, templateFileOrFolderName.indexOf('.', TEMPLATE_GENERATE_PATTERN_NAME.length() + 1)), targetFileOrFolder, scProvider);
				break;

			case SKIN_IMAGE:
				SkinImageType imageType;
				try {
					// The text between the prefix and the first dot must match a SkinImageType
					// constant exactly; any other name makes valueOf throw, and the image is then
					// skipped.
					imageType = SkinImageType.valueOf(templateFileOrFolderName.substring(SKIN_IMAGE_PATTERN_NAME.length(), templateFileOrFolderName.indexOf('.')));
				} catch (Throwable e) {
					imageType = null;
				}
				if (imageType != null) {
					RenderedImage image = generateSkinImage(imageType);
					if (image != null) {
						// Images are always written as PNG whatever the template file extension; a
						// null image from the hook writes nothing.
						ImageIO.write(image, "png", targetFileOrFolder);
					}
				}

				break;
			}
		}
	}

	/**
	 * Hook for SKIN_IMAGE_ template entries; returning null, as here, writes no image.
	 */
	protected RenderedImage generateSkinImage(SkinImageType imageType) {
		return null;
	}

	/**
	 * Hook for TEMPLATE.BEAN.MODIFY. entries; the changed properties are then stored to the target
	 * file.
	 */
	protected void modifyTemplateBean(Properties bean, SkinCreatorProvider scProvider, String filePath, String fileFolderName) {
	}

	/**
	 * Generates file into skin folder using custom template.
	 * 
	 * @param template Template name
	 * @param targetFile Target file
	 * @param scProvider Provider
	 * @throws Throwable at some error
	 */
	protected void generateFile(String template, File targetFile, SkinCreatorProvider scProvider) throws Throwable {
	}

	/**
	 * Reads the whole file byte by byte into memory and decodes it as UTF-8; the buffer starts at
	 * the file length, so files over Integer.MAX_VALUE bytes cannot be sized.
	 */
	protected String getUTF8FileContents(File file) throws IOException {
		ByteArrayOutputStream tempOut = new ByteArrayOutputStream((int) file.length());
		int b;
		BufferedInputStream bufferedInput = null;
		try {
			bufferedInput = new BufferedInputStream(new FileInputStream(file));
			while ((b = bufferedInput.read()) != -1) {
				tempOut.write(b);
			}

			// Do not use system default charset
			return new String(tempOut.toByteArray(), "UTF-8");
		} finally {
			if (bufferedInput != null) {
				bufferedInput.close();
			}
		}
	}

	/**
	 * Copies the UTF-8 template to the target, replacing each "TEMPLATE{Prop}" with
	 * evaluateIndexProperty(Prop), and writes the result back as UTF-8.
	 */
	private void generateIndexFileContents(File templateParentFileOrFolder, File targetFileOrFolder, SkinCreatorProvider scProvider) throws IOException {
		String templateContent = getUTF8FileContents(templateParentFileOrFolder);
		StringBuilder builder = new StringBuilder(templateContent.length());

		// Parser properties
		int propertyStart;
		int endTextIndex = 0;
		// endTextIndex marks the first character not yet copied; for "Hi TEMPLATE{Name}!" with
		// name "MyPhone", "Hi " is copied, "Name" is evaluated, and the loop resumes at "!",
		// giving "Hi MyPhone!".
		while (endTextIndex < templateContent.length() && (propertyStart = templateContent.indexOf(TEMPLATE_PATTERN_NAME + "{", endTextIndex)) >= 0) {
			builder.append(templateContent.substring(endTextIndex, propertyStart));
			propertyStart += TEMPLATE_PATTERN_NAME.length() + 1;
			endTextIndex = templateContent.indexOf('}', propertyStart);
			String propertyName = templateContent.substring(propertyStart, endTextIndex);
			builder.append(evaluateIndexProperty(scProvider, propertyName));
			// Skips past the closing brace so it is not copied into the output.
			endTextIndex++;
		}

		builder.append(templateContent.substring(endTextIndex));

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(targetFileOrFolder);
			outputStream.write(builder.toString().getBytes("UTF-8"));
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	/**
	 * Resolves one placeholder by reflection: "Name" calls getName(), "Name_length" calls
	 * getName().length(), and "condition.X:text" calls isX(). Collections, APIKey values and plain
	 * objects are rendered differently, and any failure, such as a missing getter, yields an empty
	 * string.
	 */
	private String evaluateIndexProperty(SkinCreatorProvider scProvider, String propertyName) {
		int methodCallIndex = propertyName.indexOf('_');
		String methodCallName = null;
		boolean isCondition = propertyName.startsWith(HTML_CONDITION_PROPERTY_PREFIX);
		// The condition text is everything after the first colon; the property part lies between
		// "condition." and that colon.
		String conditionText = isCondition ? propertyName.substring(propertyName.indexOf(':') + 1) : null;
		if (isCondition) {
			propertyName = propertyName.substring(HTML_CONDITION_PROPERTY_PREFIX.length(), propertyName.indexOf(':'));
		}

		// The underscore index comes from the unstripped property text, so for condition
		// properties it counts from the "condition." prefix.
		if (methodCallIndex >= 0) {
			methodCallName = propertyName.substring(methodCallIndex + 1);
			propertyName = propertyName.substring(0, methodCallIndex);
		}

		try {
			// getMethod finds only public methods, including inherited ones, so the getter must be
			// public on this class or a subclass.
			Method getter = getClass().getMethod((isCondition ? "is" : "get") + propertyName);
			StringBuilder value = new StringBuilder();
			Object valueObj = getter.invoke(this);
			if (isCondition) {
				// Condition
				if (valueObj instanceof Boolean && (Boolean) valueObj) {
					value.append(conditionText);
				}
			} else {
				// Property
				if (valueObj instanceof Collection) {
					// Builds the bullet list from this skin's optionals, known to the runtime,
					// plus the parent profiles of the current profile, sorted with the runtime's
					// ordering.
					if (HTML_OPTIONALS_PROPERTY.equals(propertyName)) {
						@SuppressWarnings("unchecked")
						Collection<APIKey> optionals = (Collection<APIKey>) valueObj;
						List<APIDefinition> sortedList = new ArrayList<>();
						RuntimeAPIs runtimeAPIs = scProvider.getRuntimeAPIs(getRuntimeID());
						for (APIKey apiKey : optionals) {
							APIDefinition apiDefinition = runtimeAPIs.getOptional(apiKey);
							if (apiDefinition != null) {
								sortedList.add(apiDefinition);
							}
						}

						// Add parents
						sortedList.addAll(runtimeAPIs.getParentProfiles(getProfile()));

						// The two flags to compareTo come from APIDefinition; the resulting order
						// is the order of the bullets in the generated HTML.
						Collections.sort(sortedList, new Comparator<APIDefinition>() {

							@Override
							public int compare(APIDefinition o1, APIDefinition o2) {
								return o1.compareTo(o2, false, true);
							}
						});

						for (APIDefinition apiDefinition : sortedList) {
							value.append(MessageFormat.format(API_HTML_PATTERN, apiDefinition.getKey().toString(true)));
						}
					}
				} else if (valueObj instanceof APIKey) {
					value.append(MessageFormat.format(API_HTML_PATTERN, ((APIKey) valueObj).toString(true)));
				} else {
					// Without a method suffix, or with a null value, the value is appended via
					// string concatenation, so null renders as "null".
					if (methodCallName == null || valueObj == null) {
						value.append("" + valueObj);
					} else {
						Method method = valueObj.getClass().getMethod(methodCallName);
						value.append(method.invoke(valueObj));
					}
				}
			}

			return value.toString();
		} catch (Throwable e) {
			// Any reflection or evaluation error turns the whole placeholder into an empty string
			// instead of failing generation.
			return "";
		}
	}

	/**
	 * Hook for the device.properties template; it runs before the properties are stored to the
	 * target.
	 */
	protected void modifyTemplateDeviceProperties(Properties properties) {
	}

	protected void modifyTemplateDeviceInstanceProperties(Properties deviceInstanceProperties, SkinCreatorProvider scProvider) {
		// Update properties for new skin
		if (deviceInstanceProperties.containsKey(DEVICE_INSTANCE_PROPERTY_BLUETOOTH_FRIENDLY_NAME)) {
			deviceInstanceProperties.setProperty(DEVICE_INSTANCE_PROPERTY_BLUETOOTH_FRIENDLY_NAME, getName());
		}
		if (deviceInstanceProperties.containsKey(DEVICE_INSTANCE_PROPERTY_BLUETOOTH_ADDRESS) && defaultBluetoothAddress != null) {
			deviceInstanceProperties.setProperty(DEVICE_INSTANCE_PROPERTY_BLUETOOTH_ADDRESS, defaultBluetoothAddress);
		}
		if (deviceInstanceProperties.containsKey(DEVICE_INSTANCE_PROPERTY_PHONE_NUMBER) && defaultPhoneNumber != null) {
			deviceInstanceProperties.setProperty(DEVICE_INSTANCE_PROPERTY_PHONE_NUMBER, defaultPhoneNumber);
		}

		// Add custom properties
		deviceInstanceProperties.putAll(getDeviceInstanceProperties(scProvider));
	}

	/**
	 * Description, configuration and profile must be non-null, since Properties rejects null
	 * values and getBeanValue is called on both keys; the runtime API set computes the paths from
	 * configuration, profile and optionals.
	 */
	protected void modifyTemplateDevicePropertiesBean(Properties props, SkinCreatorProvider scProvider) {
		props.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_DESCRIPTION, getDescription());
		props.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_CONFIGURATION, getConfiguration().getBeanValue());
		props.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_PROFILE, getProfile().getBeanValue());
		props.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_SKIN, getName());
		props.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_BOOT_CLASS_PATH, scProvider.getRuntimeAPIs(getRuntimeID()).getTargetBootClassPath(getConfiguration(), getProfile(), getOptionals()));
		props.setProperty(DEVICE_PROPERTIES_BEAN_PROPERTY_APIS, scProvider.getRuntimeAPIs(getRuntimeID()).getTargetAPIsPath(getConfiguration(), getProfile(), getOptionals()));
	}

	/**
	 * Filter for TEMPLATE.EVALUATE. entries; returning false skips the copy.
	 */
	protected boolean acceptFile(String name) {
		return true;
	}

	/**
	 * Accepts and modifies file.
	 * @param file File to modify
	 * @param evaluator Modifier type name
	 * @param fileName Target file name
	 * @return Modified content or <code>null</code>
	 * @throws IOException at some error
	 */
	protected byte[] acceptAndModifyFile(File file, String evaluator, String fileName) throws IOException {
		return null;
	}

	/**
	 * Subclasses can widen this set of keys that are dropped from custom device instance
	 * properties.
	 */
	protected boolean isGeneratedDeviceInstanceProperty(String name) {
		return AUTO_GENERATED_DEVICE_INSTANCE_PROPERTIES.contains(name);
	}

	/**
	 * Mirror of generateSkin that removes what generation produced, sharing the caller's retry
	 * budget; a missing template folder counts as success.
	 */
	private boolean deleteGeneratedSkin(SkinCreatorProvider scProvider, ITaskProgressListener pl, AtomicLong maxDeleteTimeoutTimeLeft) {
		// Template
		File skinTemplateFolder = scProvider.getTemplateFolder(getTemplateType());
		if (!skinTemplateFolder.isDirectory() || !skinTemplateFolder.exists()) {
			return true;
		}

		return deleteGeneratedFromTemplateFileOrDir(scProvider, skinTemplateFolder, null, null, null, pl, maxDeleteTimeoutTimeLeft);
	}

	/**
	 * Walks the template tree the way generation does and works out the same target paths,
	 * deleting target files and then target folders that end up empty. It returns false if any
	 * deletion fails, but still visits every entry.
	 */
	private boolean deleteGeneratedFromTemplateFileOrDir(SkinCreatorProvider scProvider, File templateFolder, String templateFileOrFolderName, File targetFolder, File templateParentFolder, ITaskProgressListener pl, AtomicLong maxDeleteTimeoutTimeLeft) {
		boolean success = true;
		TemplateFileOrFolderType templateFileOrFolderType = TemplateFileOrFolderType.fromFileName(templateFileOrFolderName);
		List<String> targetFileOrFolderNames = new ArrayList<>();

		// A custom code entry stands for several targets, one "type__fileName" per provider file,
		// so each is handled in turn.
		if (templateFileOrFolderType == TemplateFileOrFolderType.CUSTOM_CODE) {
			// Custom code
			String codeType = templateFileOrFolderName.substring(templateFileOrFolderName.indexOf('.') + 1);
			List<File> customCodeFiles = getCustomCodeFilesFor(codeType, scProvider);
			if (customCodeFiles != null) {
				for (File customCodeFile : customCodeFiles) {
					targetFileOrFolderNames.add(codeType + "__" + customCodeFile.getName());
				}
			}
		} else {
			// Other entries map to exactly one target name, the one generation would use.
			String targetFileOrFolderName = getTargetFolderOrFileName(templateFileOrFolderName);
			targetFileOrFolderNames.add(targetFileOrFolderName);
		}

		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		taskProgressListener.taskStarted(targetFileOrFolderNames.size());
		try {
			for (String targetFileOrFolderNameStr : targetFileOrFolderNames) {
				taskProgressListener.stepStarted(1);

				File templateParentFileOrFolder = null;
				File targetFileOrFolder;
				File targetFileOrFolderName;
				File templateParentFileOrFolderName;

				// Same path setup as in generation; at the root the target is the toolkit home
				// itself.
				if (templateFileOrFolderName == null) {
					templateParentFileOrFolder = templateFolder;
					targetFileOrFolder = scProvider.findToolkitHome();
					targetFileOrFolderName = null;
					templateParentFileOrFolderName = null;
				} else {
					// Delete
					if (templateParentFolder == null) {
						templateParentFileOrFolderName = new File(templateFileOrFolderName);
					} else {
						templateParentFileOrFolderName = new File(templateParentFolder, templateFileOrFolderName);
					}
					templateParentFileOrFolder = new File(templateFolder, templateParentFileOrFolderName.getPath());
					if (targetFolder == null) {
						targetFileOrFolderName = new File(targetFileOrFolderNameStr);
					} else {
						targetFileOrFolderName = new File(targetFolder, targetFileOrFolderNameStr);
					}
					targetFileOrFolder = new File(scProvider.findToolkitHome(), targetFileOrFolderName.getPath());
				}

				if (templateParentFileOrFolder.isDirectory()) {
					boolean isEmptyFilter = false;
					if (templateFileOrFolderType == TemplateFileOrFolderType.TEMPLATE_CODE) {
						String templateCodeType = templateFileOrFolderName.substring(templateFileOrFolderName.indexOf('.') + 1);
						isEmptyFilter = !containsDefaultCodeFor(templateCodeType);
					}

					if (!isEmptyFilter) {
						File[] zipFiles = templateParentFileOrFolder.listFiles();
						if (zipFiles != null && zipFiles.length > 0) {
							taskProgressListener.taskStarted(zipFiles.length);
							try {
								for (File zipFile : zipFiles) {
									taskProgressListener.stepStarted(1);
									if (!deleteGeneratedFromTemplateFileOrDir(scProvider, templateFolder, zipFile.getName(), targetFileOrFolderName, templateParentFileOrFolderName, taskProgressListener, maxDeleteTimeoutTimeLeft)) {
										success = false;
									}
									taskProgressListener.stepFinished();
								}
							} finally {
								taskProgressListener.taskFinished();
							}
						}

						// Only emptied named folders are removed; the toolkit home and folders
						// still holding other files are kept.
						if (templateFileOrFolderName != null) {
							// Delete empty folder
							File[] files = targetFileOrFolder.listFiles();
							if ((files == null || files.length == 0)) {
								if (!deleteFileOrFolder(targetFileOrFolder, maxDeleteTimeoutTimeLeft)) {
									success = false;
								}
							}
						}
					}
				} else {
					// Files that were never generated, such as a rejected EVALUATE entry, do not
					// exist, and deleteFileOrFolder treats that as success.
					if (!deleteFileOrFolder(targetFileOrFolder, maxDeleteTimeoutTimeLeft)) {
						success = false;
					}
				}

				taskProgressListener.stepFinished();
			}
		} finally {
			taskProgressListener.taskFinished();

		}

		return success;
	}

	/**
	 * Returning false makes generation and deletion skip the whole TEMPLATE_CODE.type folder.
	 */
	protected boolean containsDefaultCodeFor(String type) {
		return true;
	}

	/**
	 * Null means there is no custom code of this type, so the CUSTOM_CODE entry produces nothing.
	 */
	protected List<File> getCustomCodeFilesFor(String type, SkinCreatorProvider scProvider) {
		return null;
	}

	/**
	 * Maps a template entry name to the target name; a null name, device.properties and unprefixed
	 * names stay unchanged. The order of checks matters: "TEMPLATE.MODIFY.KEEP." must come before
	 * "TEMPLATE.MODIFY.", and "TEMPLATE.EVALUATE.MODIFY." before "TEMPLATE.EVALUATE.", because
	 * each longer prefix also begins with the shorter one.
	 */
	private String getTargetFolderOrFileName(String templateFileOrFolderName) {
		String targetFileOrFolderName = templateFileOrFolderName;
		// With skin "MyPhone": "TEMPLATE" becomes "MyPhone", "TEMPLATE.xml" becomes "MyPhone.xml",
		// and "TEMPLATE.deviceProperties.bean" becomes "MyPhone.deviceProperties.bean".
		if (TEMPLATE_PATTERN_NAME.equals(templateFileOrFolderName)) {
			targetFileOrFolderName = getName();
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_CODE_PATTERN_NAME + ".")) {
			targetFileOrFolderName = getName();
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_GENERATE_PATTERN_NAME + ".")) {
			targetFileOrFolderName = templateFileOrFolderName.substring(templateFileOrFolderName.indexOf('.', TEMPLATE_GENERATE_PATTERN_NAME.length() + 1) + 1);
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_EVALUATE_MODIFY_PATTERN_NAME + ".")) {
			String evaluateFiltersStr = templateFileOrFolderName.substring(TEMPLATE_EVALUATE_MODIFY_PATTERN_NAME.length() + 1);
			targetFileOrFolderName = evaluateFiltersStr.substring(evaluateFiltersStr.indexOf('.') + 1);
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_EVALUATE_PATTERN_NAME + ".")) {
			targetFileOrFolderName = templateFileOrFolderName.substring(TEMPLATE_EVALUATE_PATTERN_NAME.length() + 1);
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_BEAN_MODIFY_PATTERN_NAME + ".")) {
			targetFileOrFolderName = templateFileOrFolderName.substring(TEMPLATE_BEAN_MODIFY_PATTERN_NAME.length() + 1);
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_INDEX_PATTERN_NAME + ".")) {
			targetFileOrFolderName = templateFileOrFolderName.substring(TEMPLATE_INDEX_PATTERN_NAME.length() + 1);
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_MODIFY_KEEP_PATTERN_NAME + ".")) {
			// KEEP drops only the prefix: "TEMPLATE.MODIFY.KEEP.a.properties" becomes
			// "a.properties", while plain MODIFY keeps the dot, so "TEMPLATE.MODIFY.properties"
			// becomes "MyPhone.properties".
			targetFileOrFolderName = templateFileOrFolderName.substring(TEMPLATE_MODIFY_KEEP_PATTERN_NAME.length() + 1);
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_MODIFY_PATTERN_NAME + ".")) {
			targetFileOrFolderName = getName() + templateFileOrFolderName.substring(TEMPLATE_MODIFY_PATTERN_NAME.length());
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_DEVICE_INSTANCE_PATTERN_NAME + ".")) {
			targetFileOrFolderName = getName() + templateFileOrFolderName.substring(TEMPLATE_DEVICE_INSTANCE_PATTERN_NAME.length());
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_PATTERN_NAME + ".")) {
			targetFileOrFolderName = getName() + templateFileOrFolderName.substring(TEMPLATE_PATTERN_NAME.length());
		} else if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(SKIN_IMAGE_PATTERN_NAME)) {
			// "SKIN_IMAGE_CLOSED_PRESSED.png" becomes "closed_pressed.png".
			targetFileOrFolderName = templateFileOrFolderName.substring(SKIN_IMAGE_PATTERN_NAME.length()).toLowerCase();
		}

		return targetFileOrFolderName;
	}

	/**
	 * Deletes skin.
	 * @param scProvider Provider
	 * @param pl Progress listener
	 * @return <code>true</code> if successful
	 */
	public boolean delete(SkinCreatorProvider scProvider, ITaskProgressListener pl) {
		// Removes the definition folder, the work dir folder and the generated files, each as one
		// progress step. Later steps run even when earlier ones fail, and the result is false if
		// any of them failed.
		boolean success = true;
		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		taskProgressListener.taskStarted(3);
		try {
			// Delete skin definition

			taskProgressListener.stepStarted(1);
			// One budget shared by all three steps, so a locked file early on can use up the retry
			// time for the rest.
			AtomicLong maxDeleteTimeoutTimeLeft = new AtomicLong(DELETE_RETRY_TIMEOUT);
			if (!deleteFileOrFolder(new File(scProvider.getSkinDefinitionsFolder(), getName()), maxDeleteTimeoutTimeLeft)) {
				success = false;
			}
			taskProgressListener.stepFinished();

			// Delete work dir

			taskProgressListener.stepStarted(1);
			if (!deleteFileOrFolder(new File(scProvider.findWorkDir(), getName()), maxDeleteTimeoutTimeLeft)) {
				success = false;
			}
			taskProgressListener.stepFinished();

			// Delete generated skin

			taskProgressListener.stepStarted(1);
			if (!deleteGeneratedSkin(scProvider, taskProgressListener, maxDeleteTimeoutTimeLeft)) {
				success = false;
			}
			taskProgressListener.stepFinished();
		} finally {
			taskProgressListener.taskFinished();
		}

		return success;
	}

	/**
	 * Deletes children first, then the file itself, retrying while the shared budget lasts; a file
	 * that does not exist counts as deleted.
	 */
	private boolean deleteFileOrFolder(File file, AtomicLong maxDeleteTimeoutTimeLeft) {
		boolean success = true;
		// Raises an exhausted budget to 1 ms so every file still gets at least one attempt; after
		// one failed retry the budget goes negative again and the loop stops.
		maxDeleteTimeoutTimeLeft.set(Math.max(maxDeleteTimeoutTimeLeft.get(), 1));

		// Delete sub files first
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File subFile : files) {
					if (!deleteFileOrFolder(subFile, maxDeleteTimeoutTimeLeft)) {
						success = false;
					}
				}
			}
		}

		boolean deleted = false;
		// With the full 10000 ms budget and a file that stays locked, this makes about 100
		// attempts, 100 ms apart, before giving up.
		while (maxDeleteTimeoutTimeLeft.get() > 0 && !deleted) {
			if (file.exists()) {
				deleted = file.delete();
				if (!deleted) {
					// Wait and retry
					long startWaitTime = System.currentTimeMillis();
					try {
						Thread.sleep(DELETE_RETRY_INTERVAL);
					} catch (InterruptedException e) {
					}
					// Subtracts the actual time slept rather than DELETE_RETRY_INTERVAL, so an
					// interrupted or longer sleep is charged as it happened.
					maxDeleteTimeoutTimeLeft.set(maxDeleteTimeoutTimeLeft.get() - (System.currentTimeMillis() - startWaitTime));
	
					// Children may have been recreated or left behind, so the folder's contents
					// are deleted again before the next attempt.
					if (file.isDirectory()) {
						deleteFileOrFolder(file, maxDeleteTimeoutTimeLeft);
					}
				}
			} else {
				deleted = true;
			}
		}

		if (!deleted) {
			success = false;
		}

		return success;
	}

	/**
	 * Exports skin and all additional files.
	 * @param scProvider Provider
	 * @param outputStream Zip output stream
	 * @param pl Progress listener
	 * @throws Throwable at some error
	 */
	public void export(SkinCreatorProvider scProvider, ZipOutputStream outputStream, ITaskProgressListener pl) throws Throwable {
		// Export skin definition
		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		// Progress is split into 100 units: 1 for the definition entry and 99 for the additional
		// files.
		taskProgressListener.taskStarted(100);
		try {
			taskProgressListener.stepStarted(1);
			save(outputStream);
			taskProgressListener.stepFinished();

			// Additional files
			taskProgressListener.stepStarted(99);
			saveOrExportAdditionalFiles(scProvider, outputStream, taskProgressListener, 1);
			taskProgressListener.stepFinished();
		} finally {
			taskProgressListener.taskFinished();
		}
	}

	/**
	 * For a zip stream, writes a "Name/" folder entry and then "Name/skin.definition"; other
	 * streams get the XML directly. The stream is flushed but never closed, so a zip can take
	 * further entries and a file stream must be closed by the caller.
	 */
	protected void save(OutputStream outputStream) throws Throwable {
		if (outputStream instanceof ZipOutputStream) {
			ZipOutputStream zipOutputStream = (ZipOutputStream) outputStream;
			String skinFolder = getName() + "/";
			// Create folder
			zipOutputStream.putNextEntry(new ZipEntry(skinFolder));
			zipOutputStream.closeEntry();
			zipOutputStream.putNextEntry(new ZipEntry(skinFolder + SKIN_DEFINITION_FILE_NAME));
		}

		// The buffered wrapper is flushed at the end but not closed, because closing it would
		// close the underlying stream.
		BufferedOutputStream out = new BufferedOutputStream(outputStream);
		TransformerHandler hd = XMLHelper.createTransformerHandler();
		StreamResult streamResult = new StreamResult(out);
		hd.setResult(streamResult);
		hd.startDocument();

		// Element order is description, configuration, profile, then the optionals; the load
		// handler needs configuration and profile already set when it reaches the optionals.
		XMLHelper.printElementStart(XML_TAG_SKIN, getSkinAttributesToSave(outputStream instanceof ZipOutputStream), hd);
		XMLHelper.printElementStart(XML_TAG_DESCRIPTION, null, null, hd);
		XMLHelper.printCDATA(getDescription(), hd);
		XMLHelper.printElementEnd(XML_TAG_DESCRIPTION, hd);

		saveAPI(hd, XML_TAG_CONFIGURATION, getConfiguration());

		saveAPI(hd, XML_TAG_PROFILE, getProfile());

		Set<APIKey> optionals = getOptionals();
		if (!optionals.isEmpty()) {
			XMLHelper.printElementStart(XML_TAG_OPTIONALS, null, null, hd);
			for (APIKey apiKey : optionals) {
				saveAPI(hd, XML_TAG_OPTIONAL, apiKey);
			}
			XMLHelper.printElementEnd(XML_TAG_OPTIONALS, hd);
		}

		// Subclass hook that writes extra elements inside the skin element, after the optionals.
		save(hd);

		XMLHelper.printElementEnd(XML_TAG_SKIN, hd);
		hd.endDocument();
		// Must run before the zip entry is closed, or buffered bytes would miss the entry.
		out.flush();

		if (outputStream instanceof ZipOutputStream) {
			((ZipOutputStream)outputStream).closeEntry();
		}
	}

	/**
	 * The version attribute is written only when the key has one, matching getAPIKey, which reads
	 * a blank or missing version as null.
	 */
	private void saveAPI(TransformerHandler hd, String tag, APIKey apiKey) throws SAXException {
		String version = apiKey.getVersion();
		if (version != null) {
			XMLHelper.printElement(tag, new String[] {XML_ATTRIBUTE_ID, XML_ATTRIBUTE_VERSION}, new Object[] {apiKey.getID(), version}, hd);
		} else {
			XMLHelper.printElement(tag, new String[] {XML_ATTRIBUTE_ID}, new Object[] {apiKey.getID()}, hd);
		}
	}

	/**
	 * Empty hook; subclasses write their own elements here.
	 */
	protected void save(TransformerHandler hd) throws Throwable {
	}

	/**
	 * Writes the custom device instance properties either as a zip entry (non-null outputStream)
	 * or into the skin definitions folder; nothing is written when there are none. The nested task
	 * is finished here only when steps is 1, so a caller passing more steps must finish it.
	 */
	protected void saveOrExportAdditionalFiles(SkinCreatorProvider scProvider, ZipOutputStream outputStream, ITaskProgressListener pl, int steps) throws Exception {
		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		taskProgressListener.taskStarted(steps);
		try {
			taskProgressListener.stepStarted(1);
	
			Properties deviceProperties = getDeviceInstanceProperties(scProvider);
			// An empty set leaves any existing device.properties in the skin folder untouched.
			if (!deviceProperties.isEmpty()) {
				if (outputStream != null) {
					// Save custom device properties for export
					outputStream.putNextEntry(new ZipEntry(getName() + "/" + DEVICE_PROPERTIES_FILE_NAME));
					// Properties.store does not close the stream, so the zip stays usable for
					// closeEntry and later entries.
					deviceProperties.store(outputStream, null);
					outputStream.closeEntry();
				} else {	
					// Save custom device properties for skin
					FileOutputStream fileOutputStream = null;
					try {
						fileOutputStream = new FileOutputStream(new File(new File(scProvider.getSkinDefinitionsFolder(), getName()), DEVICE_PROPERTIES_FILE_NAME));
						deviceProperties.store(fileOutputStream, null);
					} finally {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
					}
				}
			}
			taskProgressListener.stepFinished();
		} finally {
			if (steps == 1) {
				taskProgressListener.taskFinished();
			}
		}
	}

	/**
	 * Replaces the cached default device instance properties with those in the zip entry
	 * "Name/device.properties" and saves them to the skin folder, which must already exist. A
	 * missing or unreadable entry leaves the cache empty instead of keeping older values.
	 */
	public void importAdditionalFiles(SkinCreatorProvider scProvider, ZipFile zipFile, ITaskProgressListener pl) throws Exception {
		// Import device properties
		ZipEntry deviceEntry = zipFile.getEntry(getName() + "/" + DEVICE_PROPERTIES_FILE_NAME);
		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		taskProgressListener.taskStarted(1);
		taskProgressListener.stepStarted(1);
		try {
			// Reset before reading, so a failed import leaves an empty cache rather than the
			// previous one.
			defaultDeviceInstanceProperties = new Properties();
			if (deviceEntry != null) {
				try {
					InputStream st = null;
					try {
						st = zipFile.getInputStream(deviceEntry);
						defaultDeviceInstanceProperties.load(st);
					} finally {
						if (st != null) {
							st.close();
						}
					}
				} catch (Throwable t) {
					// Do not import if error, not even the lines loaded before it
					defaultDeviceInstanceProperties.clear();
				}
			} 

			// Empty properties are not saved, so no empty device.properties is created.
			if (!defaultDeviceInstanceProperties.isEmpty()) {
				// Save default device properties
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(new File(new File(scProvider.getSkinDefinitionsFolder(), getName()), DEVICE_PROPERTIES_FILE_NAME));
					defaultDeviceInstanceProperties.store(fileOutputStream, null);
				} finally {
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				}
			}
		} finally {
			taskProgressListener.stepFinished();
			taskProgressListener.taskFinished();
		}
	}

	/**
	 * Gets custom device properties.
	 * 
	 * @param scProvider Provider
	 * @return Custom device properties
	 */
	public Properties getDeviceInstanceProperties(SkinCreatorProvider scProvider) {
		Properties properties;

		File deviceInstancePropertiesFile = new File(new File(scProvider.findWorkDir(), getName()), DEVICE_PROPERTIES_FILE_NAME);
		if (deviceInstancePropertiesFile.exists()) {
			properties = loadPropertiesFile(deviceInstancePropertiesFile);
		} else {
			properties = new Properties();
			properties.putAll(getDefaultDeviceInstanceProperties(scProvider));
		}

		// Remove auto-generated properties
		filterDeviceInstanceProperties(properties);

		return properties;
	}

	/**
	 * Returns an empty Properties when the file is missing; read errors are swallowed, so the
	 * caller never sees an exception.
	 */
	private Properties loadPropertiesFile(File file) {
		Properties properties = new Properties();
		if (file.exists()) {
			try {
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(file);
					properties.load(stream);
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
			} catch (Throwable ignore) {
				// Load as empty
			}
		}

		return properties;
	}

	private void filterDeviceInstanceProperties(Properties properties) {
		// Iterates over a copy of the keys, since removing from a Hashtable while iterating its
		// live key set would fail.
		for (Object name : new ArrayList<>(properties.keySet())) {
			if (name instanceof String && isGeneratedDeviceInstanceProperty((String) name)) {
				properties.remove(name);
			}
		}
	}

	/**
	 * Builds the handler that fills this skin from skin.definition SAX events, checking the name,
	 * configuration, profile and optionals as they arrive. The runtime ID must already be set,
	 * because the runtime API set is fetched once, when the handler is created.
	 */
	protected AbstractSkinLoadHandler createSkinLoadHandler(final SkinCreatorProvider scProvider, final ZipFile zipFile) {
		return new AbstractSkinLoadHandler() {

			private StringBuilder description;

			// Read at construction; SkinLoadHandler sets the runtime ID before calling
			// createSkinLoadHandler.
			private RuntimeAPIs runtimeAPIs = scProvider.getRuntimeAPIs(getRuntimeID());

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				String element = extractElementName(localName, qName);
				if (XML_TAG_SKIN.equals(element)) {
					// Load name
					String value = attributes.getValue(XML_ATTRIBUTE_NAME);
					// The name must be non-blank; surrounding spaces are trimmed before the later
					// checks.
					if (value == null || value.trim().length() == 0) {
						throw new SAXException("Undefined device name");
					}
					String name = value.trim();
					// Length is measured after trimming: 30 characters pass, 31 fail.
					if (name.length() > MAXIMUM_SKIN_NAME_LENGTH) {
						throw new SAXException("Device name is too long");
					}
					// Reserved names are checked without regard to case, and only when importing
					// from a zip, so skins already in the definitions folder load regardless.
					if (zipFile != null && scProvider.getReservedSkinNamesLowerCase().contains(name.toLowerCase())) {
						throw new SAXException("Device name [" + name + "] matches reserved keyword");
					}
					// Only ASCII letters, digits and underscores are allowed, so "My Phone" and
					// "Phone-1" are rejected.
					if (!name.matches("[A-Za-z0-9_]*")) {
						throw new SAXException("Invalid device name");
					}
					setName(name.trim());

					// Default phone number
					defaultPhoneNumber = attributes.getValue(XML_ATTRIBUTE_DEFAULT_PHONE_NUMBER);

					// Default Bluetooth address
					defaultBluetoothAddress = attributes.getValue(XML_ATTRIBUTE_DEFAULT_BLUETOOTH_ADDRESS);
				} else if (XML_TAG_DESCRIPTION.equals(element)) {
					description = new StringBuilder();
				} else if (XML_TAG_CONFIGURATION.equals(element)) {
					APIKey apiKey = getAPIKey(attributes);
					if (apiKey == null) {
						throw new SAXException("Device \"" + getName() + "\" has undefined device configuration");
					}
					// The key must match a target configuration of the skin's runtime exactly,
					// including its version, or loading fails.
					if (!runtimeAPIs.getTargetConfigurations().containsKey(apiKey)) {
						throw new SAXException("Device \"" + getName() + "\" has unknown device configuration " + apiKey);
					}
					setConfiguration(apiKey);
				} else if (XML_TAG_PROFILE.equals(element)) {
					APIKey apiKey = getAPIKey(attributes);
					if (apiKey == null) {
						throw new SAXException("Device \"" + getName() + "\" has undefined device profile");
					}
					if (!runtimeAPIs.getTargetProfiles().containsKey(apiKey)) {
						throw new SAXException("Device \"" + getName() + "\" has unknown device profile " + apiKey);
					}
					setProfile(apiKey);
				} else if (XML_TAG_OPTIONALS.equals(element)) {
					// Optionals
					targetOptionals = runtimeAPIs.getTargetOptionalsKeys(getConfiguration(), getProfile());
				} else if (XML_TAG_OPTIONAL.equals(element)) {
					APIKey optionalAPI = getAPIKey(attributes);
					// targetOptionals, computed when the optionals element opened from the
					// configuration and profile read so far, is non-null only inside that element.
					// Unknown or blank optionals are logged and skipped instead of failing the
					// load.
					if (targetOptionals != null) {
						if (optionalAPI == null) {
							LOGGER.severe("Device \"" + getName() + "\" has undefined optional API");
						} else if (targetOptionals.contains(optionalAPI)) {
							getOptionals().add(optionalAPI);
						} else {
							LOGGER.severe("Device \"" + getName() + "\" has invalid optional API [" + optionalAPI + "]");
						}
					}
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				String element = extractElementName(localName, qName);
				if (XML_TAG_DESCRIPTION.equals(element)) {
					if (description != null) {
						DeviceSkin.this.setDescription(description.toString());
						description = null;
					}
				} else if (XML_TAG_OPTIONALS.equals(element)) {
					// Clearing the set makes optional elements outside an optionals block get
					// ignored.
					targetOptionals = null;
				}
			}

			@Override
			public void characters(char ch[], int start, int length) throws SAXException {
				// Text is collected only between description tags; SAX may deliver it in several
				// chunks, which are appended in order.
				if (description != null) {
					description.append(new String(ch, start, length));
				}
			}

			// Returns null when the id is missing or blank; a blank version is turned into null so
			// it compares like a missing one.
			private APIKey getAPIKey(Attributes attributes) {
				String version = attributes.getValue(XML_ATTRIBUTE_VERSION);
				if (version != null && version.trim().length() == 0) {
					version = null;
				}
				String id = attributes.getValue(XML_ATTRIBUTE_ID);
				if (id == null || id.trim().length() == 0) {
					return null;
				}

				return new APIKey(id, version);
			}

			private Set<APIKey> targetOptionals;
		};
	}

	/**
	 * Base-10 form of the integer parser.
	 */
	protected static int parseIntegerAttribute(String attributeName, Attributes attributes, int min, int max, String error)
			throws SAXException {
		return parseIntegerAttribute(attributeName, attributes, min, max, 10, error);
	}

	protected static int parseIntegerAttribute(String attributeName, Attributes attributes, int min, int max, int base,	String error)
			throws SAXException {
		int i;
		String value = attributes.getValue(attributeName);
		if (value == null) {
			if (error == null) {
				throw new SAXException();
			} else {
				throw new SAXException(MessageFormat.format(error, value));
			}
		}
		// In base 16 a leading "0x" is dropped, so "0x1F" and "1F" both parse to 31; an uppercase
		// "0X" is not stripped and fails to parse.
		if (base == 16 && value.startsWith("0x")) {
			value = value.substring(2);
		}
		try {
			i = Integer.parseInt(value, base);
		} catch(NumberFormatException ex) {
			if (error == null) {
				throw new SAXException(ex);
			} else {
				throw new SAXException(MessageFormat.format(error, value), ex);
			}
		}
		// Both bounds are inclusive. Any failure throws SAXException, whose message is error
		// formatted with the raw value as {0}, or which has no message when error is null.
		if(i>= min && i<= max) {
			return i;
		}
		if (error == null) {
			throw new SAXException();
		} else {
			throw new SAXException(MessageFormat.format(error, value));
		}
	}

	/**
	 * Prepares skin for cloning before it will be modified.
	 * 
	 * @param skin Skin to be cloned
	 * @param scProvider Provider
	 */
	public void prepareToCloneFrom(DeviceSkin skin, SkinCreatorProvider scProvider) {
		defaultDeviceInstanceProperties = skin.getDeviceInstanceProperties(scProvider);
	}

	/**
	 * Initializes new skin.
	 * 
	 * @param scProvider Provider
	 */
	public void initializeNewSkin(SkinCreatorProvider scProvider) {
		// New skins get provider-generated values so that two skins do not share a Bluetooth
		// address or phone number.
		defaultBluetoothAddress = scProvider.generateUniqueBluetoothAddress();
		defaultPhoneNumber = scProvider.generateUniquePhoneNumber();
	}

	/**
	 * Prepares skin definition parameters before editing.
	 * 
	 * @param skin Skin to be edited
	 * @param scProvider Provider
	 * @param pl Progress listener
	 * @param allowProgress Number of task steps; the task is finished here only if it is 1
	 * @throws Throwable at some error
	 */
	public void prepareToEdit(DeviceSkin skin, SkinCreatorProvider scProvider, ITaskProgressListener pl, int allowProgress) throws Throwable {
		// Copies the edited skin's custom properties and its default phone number and Bluetooth
		// address into this instance, as one step.
		SafeTaskProgressListenerProxy taskProgressListener = new SafeTaskProgressListenerProxy(pl);
		taskProgressListener.taskStarted(allowProgress);
		try {
			taskProgressListener.stepStarted(1);
			defaultDeviceInstanceProperties = skin.getDeviceInstanceProperties(scProvider);
			defaultBluetoothAddress = skin.getDefaultBluetoothAddress();
			defaultPhoneNumber = skin.getDefaultPhoneNumber();

			taskProgressListener.stepFinished();
		} finally {
			// The task is finished here only when this method owns all the steps; with more steps
			// the caller finishes it.
			if (allowProgress == 1) {
				taskProgressListener.taskFinished();
			}
		}
	}

	/**
	 * Handler for skin definition loading.
	 */
	public static class SkinLoadHandler extends AbstractSkinLoadHandler {

		/**
		 * Loaded skin.
		 */
		private DeviceSkin skin = null;

		private SkinCreatorProvider scProvider;
	
		private ZipFile zipFile;

		/**
		 * Created on the first event after the skin exists and used for every later event,
		 * including the skin element that created it.
		 */
		protected AbstractSkinLoadHandler skinLoadHandler;

		/**
		 * Creates new loader.
		 * @param scProvider Provider
		 * @param zipFile Skin zip file or <code>null</code> if skin definition is being loaded from skin folder
		 */
		public SkinLoadHandler(SkinCreatorProvider scProvider, ZipFile zipFile) {
			this.scProvider = scProvider;
			this.zipFile = zipFile;
		}
	
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Only the first skin element chooses the subclass; without a runtime attribute no
			// skin is created, every event is ignored, and getSkin returns null.
			if (skin == null && XML_TAG_SKIN.equals(extractElementName(localName, qName))) {
				// Start loading new skin
				String runtimeID = attributes.getValue(XML_ATTRIBUTE_RUNTIME);
				if (runtimeID != null) {
					RuntimeDefinition runtimeDefinition = scProvider.getRuntimes().get(runtimeID);
					if (runtimeDefinition != null) {
						// Runtime types other than CLDC, CDC and IMPNG leave skin null and cause
						// the exception below.
						switch(runtimeDefinition.getType()) {
						case CLDC:
							skin = new CldcDeviceSkin();
							break;
	
						case CDC:
							skin = new CdcDeviceSkin();
							break;

						case IMPNG:
							skin = new ImpngDeviceSkin();
							break;
						}
					}

					if (skin == null) {
						throw new SAXException("Unknown runtime ID [" + runtimeID + "]");
					}
					skin.setRuntimeID(runtimeID);
				}
			}

			if (skin != null) {
				// The same lazy creation appears in each callback, so the delegate exists
				// whichever event comes first.
				if (skinLoadHandler == null) {
					skinLoadHandler = skin.createSkinLoadHandler(scProvider, zipFile);
				}

				skinLoadHandler.startElement(uri, localName, qName, attributes);
			}
		}
	
		@Override
		public void characters(char ch[], int start, int length) throws SAXException {
			if (skin != null) {
				if (skinLoadHandler == null) {
					skinLoadHandler = skin.createSkinLoadHandler(scProvider, zipFile);
				}

				skinLoadHandler.characters(ch, start, length);
			}
		}
	
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (skin != null) {
				if (skinLoadHandler == null) {
					skinLoadHandler = skin.createSkinLoadHandler(scProvider, zipFile);
				}

				skinLoadHandler.endElement(uri, localName, qName);
			}
		}

		/**
		 * @return Loaded skin
		 */
		public DeviceSkin getSkin() {
			return skin;
		}
	}

	protected abstract static class AbstractSkinLoadHandler extends DefaultHandler {

		/**
		 * Uses localName when the parser supplies one and otherwise qName, so matching works with
		 * and without namespace-aware parsing.
		 */
		protected String extractElementName(String localName, String qName) {
			String element = localName;
			if (element == null || element.length() < 1) {
				element = qName;
			}
			return element;
		}
	}

	/**
	 * Variants of a skin image; each variant is described by combining the three predicates below.
	 */
	protected enum SkinImageType {
		NORMAL,
		PRESSED,
		HIGHLIGHTED,
		CLOSED,
		CLOSED_PRESSED,
		CLOSED_HIGHLIGHTED,
		;

		/**
		 * True for the three CLOSED variants; PRESSED and HIGHLIGHTED each cover their open and
		 * closed forms.
		 */
		public boolean isClosed() {
			return this == CLOSED || this == CLOSED_HIGHLIGHTED || this == CLOSED_PRESSED;
		}

		public boolean isPressed() {
			return this == PRESSED || this == CLOSED_PRESSED;
		}

		public boolean isHighlighted() {
			return this == HIGHLIGHTED || this == CLOSED_HIGHLIGHTED;
		}
	}

	/**
	 * How a template entry is handled, chosen by fromFileName from its name.
	 */
	private enum TemplateFileOrFolderType {
		NORMAL,
		MODIFY,
		EVALUATE,
		EVALUATE_MODIFY,
		INDEX,
		DEVICE_PROPERTIES,
		DEVICE_INSTANCE_PROPERTIES,
		TEMPLATE_CODE,
		CUSTOM_CODE,
		GENERATE,
		DEVICE_PROPERTIES_BEAN,
		BEAN,
		SKIN_IMAGE,
		;

		/**
		 * Checks run in order and the first match wins, so a null name, such as the root, or an
		 * unmatched name is NORMAL. "TEMPLATE.MODIFY.KEEP.x" matches the MODIFY test and is
		 * treated as MODIFY. "TEMPLATE.EVALUATE.MODIFY." is tested before "TEMPLATE.EVALUATE."
		 * because the longer prefix also begins with the shorter one.
		 */
		public static TemplateFileOrFolderType fromFileName(String templateFileOrFolderName) {
			if (templateFileOrFolderName != null && DEVICE_PROPERTIES_FILE_NAME.equals(templateFileOrFolderName)) {
				return DEVICE_PROPERTIES;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_CODE_PATTERN_NAME + ".")) {
				return TEMPLATE_CODE;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(SKIN_IMAGE_PATTERN_NAME)) {
				return SKIN_IMAGE;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_GENERATE_PATTERN_NAME + ".")) {
				return GENERATE;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(CUSTOM_CODE_PATTERN_NAME + ".")) {
				return CUSTOM_CODE;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_BEAN_MODIFY_PATTERN_NAME + ".")) {
				return BEAN;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_DEVICE_INSTANCE_PATTERN_NAME + ".")) {
				return DEVICE_INSTANCE_PROPERTIES;
			}
			if (templateFileOrFolderName != null && (TEMPLATE_PATTERN_NAME + DEVICE_PROPERTIES_BEAN_FILE_NAME_SUFFIX).equals(templateFileOrFolderName)) {
				return DEVICE_PROPERTIES_BEAN;
			}
			// Names starting "TEMPLATE." that match no other prefix, such as "TEMPLATE.xml", fall
			// through to NORMAL and are copied under a name rewritten by
			// getTargetFolderOrFileName.
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_MODIFY_PATTERN_NAME + ".")) {
				return MODIFY;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_EVALUATE_MODIFY_PATTERN_NAME + ".")) {
				return EVALUATE_MODIFY;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_EVALUATE_PATTERN_NAME + ".")) {
				return EVALUATE;
			}
			if (templateFileOrFolderName != null && templateFileOrFolderName.startsWith(TEMPLATE_INDEX_PATTERN_NAME + ".")) {
				return INDEX;
			}
			return NORMAL;
		}
	}
}
