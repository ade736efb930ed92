package de.obvetec.forms;

import de.obvetec.forms.render.RenderType;
import de.obvetec.forms.type.InfoType;
import de.obvetec.i18n.I18n;
import de.obvetec.util.LocaleHelper;
import de.obvetec.util.Numbers;
import de.obvetec.util.PropertiesFile;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.Strings;
import de.obvetec.util.concurrent.ConcurrentHelper;
import de.obvetec.util.http.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Persistence for engine parameters
 */
public class EngineProperties extends PropertiesFile {
    
    /** this class logger */
    private static final Logger logger = Logger.getLogger(EngineProperties.class);
    
    /** properties file name */
    private static final String PROPERTIES = "/form-engine.properties";
    
    //toplevel property names
    public static final String PROP_FORM_PACKAGE = "formPackage";
    public static final String PROP_CACHE_DIRECTORY = "cacheDirectory";
    public static final String PROP_DYNAMIC_VALIDATION = "dynamic-validation";
    /**
     * Each "_OLD" constant is a camelCase key that is read only when its hyphenated counterpart is
     * absent.
     */
    public static final String PROP_DYNAMIC_VALIDATION_OLD = "dynamicValidation";
    public static final String PROP_DYNAMIC_HIDDEN = "dynamic-hidden";
    public static final String PROP_DYNAMIC_HIDDEN_OLD = "dynamicHidden";
    public static final String PROP_DYNAMIC_READONLY = "dynamic-readonly"; 
    public static final String PROP_DYNAMIC_READONLY_OLD = "dynamicReadonly";
    public static final String PROP_DYNAMIC_RENDERER = "dynamic-renderer";
    public static final String PROP_INFO_TYPE_OLD = "infoType";
    public static final String PROP_INFO_TYPE = "info-type";
    public static final String PROP_ADVICE_TYPE_OLD = "adviceType";
    public static final String PROP_ADVICE_TYPE = "advice-type";
    public static final String PROP_ADVICE_MODE = "advice-mode";
    public static final String PROP_RENDER_TYPE_OLD = "renderType";
    public static final String PROP_RENDER_TYPE = "render-type";
    /** the name of the property to configure the Internationalisation (i18n) bundle */
    private static final String PROP_I18N_BUNDLE = "i18n.bundle";
    private static final String PROP_DEFAULT_LOCALE = "defaultLocale";
    public static final String PROP_UPLOAD_LIMIT = "uploadLimit";
    public static final String PROP_TARGET_WITH_FORM_ID = "target-with-form-id";
    public static final String PROP_TARGET_WITH_FORM_ID_OLD = "targetWithFormId";
    public static final String PROP_DATASOURCE = "datasource";
    /** the name of the property group for the component definitions */
    private static final String GROUP_NAME_COMPONENT = "component";
    /** property to set the mime types location file */
    public static final String PROP_MAGIC_MIME_FILE = "magic-mime-file";
    /** parameters for HTML rendering */
    private static final String PROPERTY_GROUP_HTML = "html";
    /** property to set autocomplete on forms, default 'auto' means use form setting */
    public static final String PROP_BROWSER_AUTOCOMPLETE = "browser-autocomplete";
    /** autocomplete after setting in form definition */
    public static final String PROPVALUE_BROWSER_AUTOCOMPLETE_AUTO = "auto";
    /** autocomplete off overrides form setting */
    public static final String PROPVALUE_BROWSER_AUTOCOMPLETE_OFF = "off";
    /** autocomplete on overrides form setting */
    public static final String PROPVALUE_BROWSER_AUTOCOMPLETE_ON = "on";



    
    //..------------------------------------------------------------------------
    //.. Fields ....................................................................

    /** the one and only instance of this object */
    private static EngineProperties instance = null;


    /** Lock for thread save access to {@link #component2properties} or {@link #class2type} */
    private static final ReentrantReadWriteLock componentTypesLock = new ReentrantReadWriteLock();

    /** the proeprty group for engine parameter */
    private final PropertiesGroup engineProperties;
    /** key: component type, value: the properties of the concrete type */
    private final Map<String,ComponentProperties> component2properties = new HashMap<String,ComponentProperties>();
    /** key: component class, value: the componet type defined in the property configuration */
    private final Map<Class,String> class2type = new HashMap<Class,String>();
    /** the properties to configure the renderer  */
    private final PropertiesGroup rendererProperties;
    /** the properties to configure the presenter  */
    private final PropertiesGroup presenterProperties;

    /** the default i18n bundle */
    private I18n defaultI18nBundle;

    /** the default locale to use */
    private Locale defaultLocale;

    /** the default render type defined in the properties */
    private RenderType defaultRenderType;
    /** the directory for all caches */
    private File cacheDir = null;
    /** the value for parameter {@link #PROP_BROWSER_AUTOCOMPLETE} */
    private String browserAutocomplete = PROPVALUE_BROWSER_AUTOCOMPLETE_AUTO;
    

    //..------------------------------------------------------------------------
    //.. Construction .............................................................
    /**
     * Static initialisation
     * @return the one and only instance of this object
     */
    public static synchronized EngineProperties getInstance() {
        // The first call loads the properties file; later calls return the same instance.
        if(instance == null)
            instance = new EngineProperties();
        return instance;
    }

	/**
	 * loads the parameter when the singleton is instanced
	 */
    private EngineProperties() {
        super("/form-engine.properties", 60000);
        // A load failure is only logged. Construction continues and the groups below are read from
        // whatever was loaded.
        if(exceptionOccured()) {
            IOException le = getLoadException();
            logger.fatal(le.getMessage(), le);
        }

        this.engineProperties =  getPropertiesGroup("engine");
        this.rendererProperties = getPropertiesGroup("renderer");
        this.presenterProperties = getPropertiesGroup("presenter");
        
        // Read at the top level of the file, not from the engine group.
        String magicMimeFile = getProperty(PROP_MAGIC_MIME_FILE);
        if(magicMimeFile != null) {
            try {
                // The SecurityException is caught so the engine still starts without this system
                // property.
                System.setProperty("magic-mime", magicMimeFile);
            } catch(SecurityException se) {
                logger.error("could not set system property 'magic-mime'", se);
            }
        }

        // Must come last, because it reads the property groups assigned above.
        reload();
    }

    //..------------------------------------------------------------------------
    //.. Methods ...................................................................

	/**
	 * reloads all properties
	 */
    protected void reload() {
        try {
			// A missing class is logged, not rethrown. Types loaded before it stay registered, and
			// the remaining settings are still applied.
			loadComponentProperties();
		} catch (ClassNotFoundException e) {
		    logger.fatal("could not load a configured class", e);
		}
        setUploadLimit(engineProperties.get(PROP_UPLOAD_LIMIT));
        setDefaultLocale(engineProperties.get(PROP_DEFAULT_LOCALE));
        
        // The key is read case-insensitively from the "html" subgroup of the engine group.
        setBrowserAutocomplete(engineProperties.getPropertiesGroup(PROPERTY_GROUP_HTML).getIgnoreCase(PROP_BROWSER_AUTOCOMPLETE));
    }


    /**
     * set the value of the autocomplete property
     * @param autocomplete autocomplete property
     */
    private void setBrowserAutocomplete(String autocomplete) {
        // "on" and "off" are normalized to "true" and "false". Any other value, including null,
        // keeps the current setting, which starts as "auto".
        if("true".equalsIgnoreCase(autocomplete) || PROPVALUE_BROWSER_AUTOCOMPLETE_ON.equalsIgnoreCase(autocomplete)) {
            browserAutocomplete = "true";
        } else if("false".equalsIgnoreCase(autocomplete) || PROPVALUE_BROWSER_AUTOCOMPLETE_OFF.equalsIgnoreCase(autocomplete)) {
            browserAutocomplete = "false";
        }
    }


    /**
     * sets the default locale
     * @param localeName name of the locale
     */
    private void setDefaultLocale(String localeName) {
        // A blank value falls back to the JVM default locale.
        if(Strings.isWhite(localeName))
            setDefaultLocale(Locale.getDefault());
        else
            setDefaultLocale(LocaleHelper.parseLocale(localeName));
    }

    /**
     * loads all component properties
     * @throws ClassNotFoundException if the configured classes cannot be found
     */
    private void loadComponentProperties() throws ClassNotFoundException {
        PropertiesGroup components = getPropertiesGroup(GROUP_NAME_COMPONENT);
        
        Set<String> typeNames = components.getAllSubGroupNames();

        // The write lock is held for the whole loop, so readers never see a half-filled pair of
        // maps.
        componentTypesLock.writeLock().lock();
        try {
            for(String type : typeNames) {
                // Keys are stored lowercased, matching the lowercasing in getComponentProperties.
                type = type.toLowerCase();
                PropertiesGroup propertiesGroup = components.getPropertiesGroup(type);
                ComponentProperties componentProperties = new ComponentProperties(type, propertiesGroup);
                component2properties.put(type, componentProperties);
                // The reverse map lets getTypeByClass return the configured type name for a class.
                class2type.put(componentProperties.getComponentClass(), type);
            }
        } finally {
            componentTypesLock.writeLock().unlock();
        }
    }

    /**
     * Retrieve the component properties for a component type
     * @param componentType the component type
     * @return the component properties for the specified component type or
     * the defaults if no properties are configured for the defined component type
     * @throws RuntimeException if the component type is not defined in the properties file and the class
     * for the type could not be found
     */
    public ComponentProperties getComponentProperties(String componentType) {
        // The type name is case-insensitive because stored keys are lowercase.
        componentType = componentType.toLowerCase();

        ComponentProperties cProperties = (ComponentProperties) ConcurrentHelper.getWithLock(component2properties, componentType, componentTypesLock);
        // An unconfigured type gets properties built without a group, and the result is cached for
        // later calls.
        if(cProperties == null) {
            try {
                cProperties = new ComponentProperties(componentType, null);
            } catch (ClassNotFoundException e) {
                String msg =  "Could not load class for component '" + componentType + "'.";
                logger.error(msg, e);
                throw new RuntimeException(msg, e);
            }
            ConcurrentHelper.putWithLock(component2properties, componentType, cProperties, componentTypesLock);
        }
        return cProperties;
    }

    public ComponentProperties getComponentProperties(FormComponent component) {
        String type= getTypeByClass(component.getClass());
        // Null when the class is neither configured nor in FormComponent's package.
        if(type == null)
            return null;

        return getComponentProperties(type);
    }

    private String getTypeByClass(Class componentClass) {
        String type = (String) ConcurrentHelper.getWithLock(class2type, componentClass, componentTypesLock);
        if(type == null) {
            String className = componentClass.getSimpleName();
            Package cPackage = componentClass.getPackage();
            // Only classes in FormComponent's package get a derived name. For other unconfigured
            // classes the type stays null.
            if(cPackage.equals(FormComponent.class.getPackage())) {
                int compPos = className.lastIndexOf("Component");
                type = className.substring(0, compPos);
                // For example, "DoubleComponent" gives "double" and "TextListComponent" gives
                // "text-list".
                if(type.endsWith("List")) {
                    type = type.substring(0, type.length() - 4).toLowerCase() + "-list"; 
                } else {
                    type = type.toLowerCase();
                }
            }
            // The result is cached even when it is null.
            ConcurrentHelper.putWithLock(class2type, componentClass, type, componentTypesLock);
        }
        return type;
    }


    
    public PropertiesGroup getRendererParameter(String className) {
        return rendererProperties.getPropertiesGroup(className);
    }

    public PropertiesGroup getPresenterParameter(String className) {
        return presenterProperties.getPropertiesGroup(className);
    }

    public boolean hasDynamicValidation() {
        return getBooleanEngineProperty(PROP_DYNAMIC_VALIDATION, PROP_DYNAMIC_VALIDATION_OLD, true);
    }

    public boolean hasDynamicHidden() {
        return getBooleanEngineProperty(PROP_DYNAMIC_HIDDEN, PROP_DYNAMIC_HIDDEN_OLD, false);
    }

    public boolean hasDynamicReadonly() {
        return getBooleanEngineProperty(PROP_DYNAMIC_READONLY, PROP_DYNAMIC_READONLY_OLD, false);
    }

    public boolean hasDynamicRenderer() {
        return getBooleanEngineProperty(PROP_DYNAMIC_RENDERER, null, true);
    }

    /**
     * The page encoding to use, whenever a page is delivered from a servlet
     * @return name of the encoding
     */
    public String getPageEncoding() {
        return getEngineProperty("pageEncoding", "UTF-8");
    }

    /**
     * Gets an boolean engine property
	 * @param key property name
	 * @param alternativeKey any other name to search for this property
     * @param defaultValue the default value, if property is not configured
     * @return the contents of the property 'key' as boolean value
     */
    private boolean getBooleanEngineProperty(String key, String alternativeKey, boolean defaultValue) {
        String value = engineProperties.get(key);
        if(value != null) {
            // Any value other than "true" in any case gives false. The hyphenated key is checked
            // before the old one.
            return Boolean.valueOf(value).booleanValue();
        }
        value = engineProperties.get(alternativeKey);
        if(value != null) {
            return Boolean.valueOf(value).booleanValue();
        }
        return defaultValue;
    }

    /**
     * Gets an engine property
     * @param key property to search for
     * @param defaultValue the default value, if property is not configured
     * @return the property value for 'key' or default value if 'key' is not defined
     */
    public String getEngineProperty(String key, String defaultValue) {
        String value = engineProperties.get(key);
        if(value != null)
            return value;
        return defaultValue;
    }

    /**
     * Gets an engine property which could also be configured with an alternative name
     * @param key property to search for
     * @param alternativeKey any other name to search for this property
     * @param defaultValue the default value, if property is not configured
     * @return the contents of 'key' or 'alternativeKey', if both are undefined 'defaultValue'
     */
    private String getEngineProperty(String key, String alternativeKey, String defaultValue) {
        String value = engineProperties.get(key);
        if(value != null)
            return value;
        value = engineProperties.get(alternativeKey);
        if(value != null)
            return value;
        return defaultValue;
    }

    /**
     * returns the info type as enumeration, the default
     * @return the info type as enumeration, the default
     */
    public InfoType getDefaultInfoType() {
        return InfoType.getInfoType(getEngineProperty(PROP_INFO_TYPE, PROP_INFO_TYPE_OLD, "icon"));
    }

    /**
     * returns the advice type as string
     * @return the advice type as string
     */
    public String getDefaultAdviceType() {
        return getEngineProperty(PROP_ADVICE_TYPE, PROP_ADVICE_TYPE_OLD, "icon");
    }

    /**
     * returns the advice mode as string
     * @return the advice mode as string
     */
    public String getDefaultAdviceMode() {
        return getEngineProperty(PROP_ADVICE_MODE, "ONMOUSEOVER");
    }

    /**
     * Returns the internationalisation (i18n) bundle to use for localization
     * @return {@link I18n} to use for localization
     */
    public I18n getDefaultI18nBundle() {
        // Resolved on first use and kept; reload does not reset it.
        if(defaultI18nBundle == null) {
            String bundleName = getEngineProperty(PROP_I18N_BUNDLE, "message");
            defaultI18nBundle = I18n.getInstance(bundleName);
        }
        return defaultI18nBundle;
    }

    /**
     * returns the render type enumeration
     * @return the render type enumeration
     * @throws DefinitionException if the name is not a valid render type
     */
    public RenderType getDefaultRenderType() throws DefinitionException {
        // Resolved on first use and kept. When neither key is set, null is passed to
        // RenderType.getType.
        if(defaultRenderType == null) {
            String renderTypeName= getEngineProperty(PROP_RENDER_TYPE, PROP_RENDER_TYPE_OLD, null);
            defaultRenderType =  RenderType.getType(renderTypeName);
        }
        return defaultRenderType;
    }

    /**
     * sets the upload limit form binary uploads
     * @param uploadLimit the upload limit
     */
    public void setUploadLimit(int uploadLimit) {
        UploadListener.setUploadLimit(uploadLimit);
    }

    /**
     * sets the upload limit to use for form binary uploads
     * @param uploadLimit a number-length ranging from 0-9, before the last char 
     * 'K' for Kilo and 'M' for Mega is supported
     */
    public void setUploadLimit(String uploadLimit) {
        int limitValue = -1;
        if(!Strings.isWhite(uploadLimit)) {
            int factor = 1;
            // The switch falls through on purpose: 'M' shifts twice, giving 1 << 20, and 'K'
            // shifts once, giving 1 << 10. The suffix is removed before parsing. Example: "10M"
            // gives 10 * 1048576 = 10485760.
            switch(uploadLimit.charAt(uploadLimit.length() -1)) {
                case 'm':
                case 'M':
                    factor = factor << 10;
                case 'k':
                case 'K':
                    factor = factor << 10;
                    uploadLimit = uploadLimit.substring(0, uploadLimit.length() -1 ).trim();
                    break;
            }
            // Without a suffix the factor stays 1 and the whole string is parsed. A blank or null
            // value leaves the limit at -1.
            limitValue = Numbers.parseInt(uploadLimit, -1) * factor;
        }
        setUploadLimit(limitValue);
    }

    /**
     * returns the default value name for the datasource
     * @return the class name to use as default datasource
     */
    public String getDefaultDataSourceName() {
        return getEngineProperty(PROP_DATASOURCE, null);
    }

    /**
     * the default package, where all xml definition files stored
     * @return The package path, all '.' are replaced with '/'
     */
    public String getDefaultFormPackage() {
        String packagePath = getEngineProperty(PROP_FORM_PACKAGE, null);
        if(packagePath == null)
            return packagePath;
        // For example, "forms.order" becomes "forms/order".
        return packagePath.replace('.','/');
    }

    /**
     * the directory for all caches
     * @return the configured cache directory or 'cache' in the temp directory
     */
    public File getCacheDirectory() {
        // Computed once. Without the property it is "cache" under java.io.tmpdir; the directory is
        // not created here.
        if(cacheDir == null) {
        	String cacheDirProp = getEngineProperty(PROP_CACHE_DIRECTORY, null);
        	if(cacheDirProp != null)
        		cacheDir = new File(cacheDirProp);
        	else
        		cacheDir = new File(System.getProperty("java.io.tmpdir"), "cache");
        }
        return cacheDir;
    }

    /**
     * Reads the property to set target attribute with the unique form Id
     * @return the property 'target-with-form-id' or 'targetWithFormId' has
     * the value true.
     */
    public boolean isTargetWithFormId() {
        return getBooleanEngineProperty(
                EngineProperties.PROP_TARGET_WITH_FORM_ID,
                EngineProperties.PROP_TARGET_WITH_FORM_ID_OLD,
                true);
    }

    /**
     * sets the default locale
     * @param locale the locale to set
     */
    public void setDefaultLocale(Locale locale) {
        // Null falls back to the JVM default locale, so getDefaultLocale never returns null after
        // reload.
        if(locale == null)
            locale = Locale.getDefault();
        this.defaultLocale = locale;
    }

    /**
     * retrieves the default locale
     * @return the default locale
     */
    public Locale getDefaultLocale() {
        return this.defaultLocale;
    }

    /**
     * Gets the property to set autocomplete (could be overwritten by the form definition)
     * @return "auto", "true" or "false"
     */
    public String getHtmlBrowserAutocomplete() {
        return browserAutocomplete;
    }
}
