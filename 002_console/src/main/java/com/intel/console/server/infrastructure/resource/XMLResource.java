/*
 * Loads one XML properties string table for a locale from the classpath and answers key lookups
 * from it. Loading tries the most specific file name first and falls back toward the plain
 * StringTable.xml, relying on getResourceAsStream returning null for a missing file so that
 * Properties.loadFromXML throws NullPointerException and the next catch tries the next name. Load
 * errors are logged, not thrown, so a failed load shows up later as a MissingResourceException
 * from getString. setLocale reloads into the same Properties object.
 */
package com.intel.console.server.infrastructure.resource;

import com.intel.console.server.infrastructure.AppLogger;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

public class XMLResource implements ResourceFeeder {
    // The base name of the resource file, it will be loaded as a xml file
    protected final String resourceFileName = "StringTable";
    // The current locale code, it is used to form up the filename.
    // the default filename has no locale info; it is used when no locale specific file is found.
    protected Locale currentLocale = Locale.US;
    private Properties stringTable = new Properties();

    public XMLResource(Locale locale) {
        currentLocale = locale;
        loadResource();
    }

    private void loadResource(){
        // For Locale.CHINA the candidates are StringTable.xml, StringTable_zh.xml,
        // StringTable_zh_CN.xml and StringTable_zh_CN_.xml, the last with a trailing underscore
        // because the variant is empty; the names are relative, so they resolve against this
        // class's package.
        String[] fileNameList = {"StringTable.xml",
          "StringTable_" + currentLocale.getLanguage() + ".xml",
          "StringTable_" + currentLocale.getLanguage()+ "_" + currentLocale.getCountry() + ".xml",
          "StringTable_" + currentLocale.getLanguage()+ "_" + currentLocale.getCountry() +
            "_" + currentLocale.getVariant() + ".xml"};

        try {
            // Only the first file that exists is read; less specific files are not merged in, so
            // every key must be present in the file that is chosen.
            stringTable.loadFromXML(getClass().getResourceAsStream(fileNameList[3]));
        }
        catch (NullPointerException npe1){
            try {
                stringTable.loadFromXML(getClass().getResourceAsStream(fileNameList[2]));
            }
            catch(NullPointerException npe2){
                try {
                    stringTable.loadFromXML(getClass().getResourceAsStream(fileNameList[1]));
                }
                catch (NullPointerException npe3){
                    try {
                        stringTable.loadFromXML(getClass().getResourceAsStream(fileNameList[0]));
                    }
                    catch (NullPointerException npe){
                        // With no candidate found, the table keeps whatever it already held, which
                        // is nothing when called from the constructor.
                        AppLogger.error(String.format("Resource file error, could not find resource file: %1$s",
                                fileNameList[0]), npe);
                    }
                    catch (InvalidPropertiesFormatException ipfe){
                        AppLogger.error(String.format("Resource file error, resource file is in bad format: %1$s",
                                fileNameList[0]), ipfe);
                    }
                    catch (IOException ioe){
                        AppLogger.error(String.format("Resource file error, could not load resource file: %1$s",
                                fileNameList[0]), ioe);
                    }
                }
                catch (InvalidPropertiesFormatException ipfe){
                    AppLogger.error(String.format("Resource file error, resource file is in bad format: %1$s",
                            fileNameList[1]), ipfe);
                }
                catch (IOException ioe){
                    AppLogger.error(String.format("Resource file error, could not load resource file: %1$s",
                            fileNameList[1]), ioe);
                }
            }
            catch (InvalidPropertiesFormatException ipfe){
                AppLogger.error(String.format("Resource file error, resource file is in bad format: %1$s",
                        fileNameList[2]), ipfe);
            }
            catch (IOException ioe){
                AppLogger.error(String.format("Resource file error, could not load resource file: %1$s",
                        fileNameList[2]), ioe);
            }
        }
        catch (InvalidPropertiesFormatException ipfe){
            // A malformed or unreadable specific file is only logged here; the less specific files
            // are not tried after it.
            AppLogger.error(String.format("Resource file error, resource file is in bad format: %1$s",
                    fileNameList[3]), ipfe);
        }
        catch (IOException ioe){
            AppLogger.error(String.format("Resource file error, could not load resource file: %1$s",
                    fileNameList[3]), ioe);
        }

    }

    @Override
    public String getString(String key) {
        String stringVal = stringTable.getProperty(key);
        // No default Properties are set, so a null here means the loaded file lacks the key; it is
        // logged and raised so that ConsoleResource can fall back to US.
        if(stringVal == null) {
            String str = String.format("Can't find resource for bundle %1$s, key %2$s", this.getClass().getName(), key);
            AppLogger.error(str);
            throw new MissingResourceException(str, this.getClass().getName(), key);
        }

        return stringVal;
    }

    @Override
    public Object getObject(String key) {
        // Every value in the table is a String, so this delegates and raises the same
        // MissingResourceException for a missing key.
        return getString(key);
    }

    @Override
    public Locale getLocale() {
        return currentLocale;
    }

    @Override
    public void setLocale(Locale locale) {
        currentLocale = locale;
        // loadFromXML adds to the existing table without clearing it, so keys from the previously
        // loaded file remain unless the new file overrides them.
        loadResource();
    }
}
