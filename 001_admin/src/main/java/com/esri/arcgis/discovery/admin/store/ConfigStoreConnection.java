package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class stores the values of an ArcGIS Server Config Store connection.
 *
 */
public class ConfigStoreConnection {

    public static final String TYPE = "";
    public static final String CLASS = "";
    public static final String CONNECTION_STRING = "";
    public static final String CONNECTION_SECRET = "";
    public static final String SITE_STAMP = "";
    public static final String STATUS = "";
    public static final String LOCAL_REPOSITORY_PATH = "";
    public static final String LOCK_TYPE = "";

    private ConfigStoreType storeType = null;
    private String          connectionString = null;
    private String          connectionSecret = null;
    private String          configStoreClass = null;
    private String          siteStamp = null;
    private String          status = null;
    private String          localRepositoryPath = PathFinder.getDefaultLocalRepositoryDir(false);
    private String          lockType = null;
    private static Cryptographer cryptographer;
    private static final String[] lookupStrings;

    static {
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        lookupStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            lookupStrings[index] = decode(encoded[index]);
        }
        cryptographer = new Cryptographer();
    }

    // Each character is XORed with a value chosen by its position modulo 5.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int mask;
            switch (pos % 5) {
                case 0:
                    mask = 111;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 78;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
        }
        return new String(chars).intern();
    }


    /**
     * This method constructs an empty config store connection.
     * @param type the type of the config store.
     */
    public ConfigStoreConnection(ConfigStoreType type) {
        Args.checkForNull(type);
        this.storeType = type;
    }

    /**
     * Constructs ConfigStoreConnection object using values from a .xml file.
     * @param connFilePath the path of the .xml file containing the config store connection info.
     * @throws Exception when it is unable to read the config store connection info from the given file.
     */
    public ConfigStoreConnection(String connFilePath) throws Exception {
        Args.checkForNull(connFilePath);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(connFilePath);
            Properties props = new Properties();
            props.loadFromXML(fis);
            if(!props.containsKey(lookupStrings[46]))
            {
                throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(new Object[]{lookupStrings[57]}).message());
            }
            if(!props.containsKey(lookupStrings[54]))
            {
                throw new IllegalArgumentException(AgsadminLogCode.KEY_MISSING_IN_CONN_FILE.params(new Object[]{lookupStrings[52]}).message());
            }

            this.storeType = ConfigStoreType.valueOf(props.getProperty(lookupStrings[55]).toUpperCase());
            setConfigStoreClass(props.getProperty(lookupStrings[50]));
            this.connectionString = props.getProperty(lookupStrings[48]);

            if (props.containsKey(lookupStrings[47]))
                this.connectionSecret = props.getProperty(lookupStrings[51]);

            this.status = props.getProperty(lookupStrings[58]);
            if(props.containsKey(lookupStrings[53]))
                this.localRepositoryPath = props.getProperty(lookupStrings[56]);

            if (props.containsKey(lookupStrings[49]))
                this.lockType = props.getProperty(lookupStrings[45]);
        }catch(FileNotFoundException e){
                throw new InvalidSiteException(AgsadminLogCode.CONNECTION_FILE_MISSING.message(), e);
            }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }catch(Exception ex){}
            }
        }
    }

    public String getLocalRepositoryPath() {
        return this.localRepositoryPath;
    }

    public void setLocalRepositoryPath(String localRepositoryPath) {
        this.localRepositoryPath = localRepositoryPath;
    }

    public String getLocalConfigStorePath() {
        return getLocalRepositoryPath() + File.separator + lookupStrings[1];
    }


    public String getLocalInputDirPath() {
        return getLocalRepositoryPath() + File.separator + lookupStrings[2];
    }


    public String getLocalServerDirPath() {
        return getLocalRepositoryPath() + File.separator + lookupStrings[3];
    }


    public String getLocalTempDirPath() {
        return getLocalRepositoryPath() + File.separator + lookupStrings[12];
    }

    public String getLockType() {
        return this.lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gets the Config Store Type.
     * @return the store type enum value.
     */
    public ConfigStoreType getType() {
        return this.storeType;
    }

    /**
     * Gets the Config Store connection string which specifies the location of the Config Store.
     * @return the connection string value of the Config Store.
     */
    public String getConnectionString() {
        return this.connectionString;
    }

    public void setConfigStoreClass(String className) {
        Args.checkForNull(className);
        if (className.equals(FSConfigStore.class.getName()))
            this.configStoreClass = FSConfigPersistence.class.getName();
        else
            this.configStoreClass = className;
    }

    public void setConnectionString(String connString) {
        Args.checkForNull(connString);
        this.connectionString = connString;
    }

    public String getConnectionSecret() {

        if (this.connectionSecret == null || this.connectionSecret.isEmpty())
                return "";
            try{return this.cryptographer.decrypt(this.connectionSecret);}catch(Exception ex){}
        return "";
    }


    public void setConnectionSecret(String connectionSecret) {
        Args.checkForNull(connectionSecret);
        if(connectionSecret.isEmpty()) return;
        try{this.connectionSecret = this.cryptographer.encrypt(connectionSecret);}catch(Exception ex){}
    }

    public void setSiteStamp(String siteStamp) {
        this.siteStamp = siteStamp;
    }

    public String getSiteStamp() {
        return this.siteStamp;
    }

    public String getConfigStoreClass() {
        return this.configStoreClass;
    }

    /**
     * This method returns the connection properties.
     * @return the properties object containing the connection properties.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty(lookupStrings[19], this.storeType.toString());
        props.setProperty(lookupStrings[15], this.configStoreClass);
        props.setProperty(lookupStrings[14], this.connectionString);
        if (this.connectionSecret != null)
            props.setProperty(lookupStrings[17], this.connectionSecret);
        props.setProperty(lookupStrings[18], this.localRepositoryPath);
        if (this.status != null)
            props.setProperty(lookupStrings[20], this.status);
        if (this.lockType != null)
            props.setProperty(lookupStrings[16], this.lockType);
        return props;

    }

    /**
     * This method writes the Config Store connection to an xml file.
     * @param connFilePath path of the connection file. This file will be overwritten if already exists.
     * @throws IOException when there is an error writing the Config Store connection to the given file.
     */
    public void writeToFile(String connFilePath) throws IOException {
        Args.checkForNull(connFilePath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(connFilePath, false);
            Properties props = toProperties();
            props.storeToXML(fos, lookupStrings[0]);
            fos.flush();

        }
        finally {
            if (fos != null) {
                try {fos.flush();
                    fos.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * This method returns the Config Store connection string value.
     * @return the config store connection string.
     */
    public String getLocationString() {
        String connStr = getConnectionString();

        if (this.storeType.equals(ConfigStoreType.AMAZON))
            connStr = lookupStrings[13] + getConnectionString();

        return connStr;
    }

    /**
     * Builds a JSON object holding the values of the given connection, without the connection secret.
     * @param storeConn the ConfigStoreConnection object containing the connection values.
     * @return the JSON object containing the connection values.
    */
    public static JSONObject toJSON(ConfigStoreConnection storeConn){
        return toJSON(storeConn, false);
    }

    /**
     * Builds a JSON object holding the values of the given connection.
     * @param storeConn the ConfigStoreConnection object containing the connection values.
     * @param includeConnectionSecret whether the connection secret is added to the JSON object.
     * @return the JSON Object containing the connection values.
     */
    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret) {
        return toJSON(storeConn, includeConnectionSecret, true);
    }

    public static JSONObject toJSON(ConfigStoreConnection storeConn, boolean includeConnectionSecret, boolean includeClassName) {
        Args.checkForNull(storeConn);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(lookupStrings[4], storeConn.getType());
        jsonObj.put(lookupStrings[11], storeConn.getConnectionString());

        if (includeConnectionSecret && storeConn.getConnectionSecret() != null)
            jsonObj.put(lookupStrings[7], storeConn.getConnectionSecret());
        if (includeClassName)
            jsonObj.put(lookupStrings[9], storeConn.getConfigStoreClass());
        if (storeConn.getLocalRepositoryPath() != null)
            jsonObj.put(lookupStrings[8], storeConn.getLocalRepositoryPath());
        if (storeConn.getSiteStamp() != null)
            jsonObj.put(lookupStrings[6], storeConn.getSiteStamp());
        if (storeConn.getStatus() != null)
            jsonObj.put(lookupStrings[10], storeConn.getStatus());
        if (storeConn.getLockType() != null)
            jsonObj.put(lookupStrings[5], storeConn.getLockType());
        return jsonObj;
    }

    /**
     * Constructs ConfigStoreConnection object using the values specified by a JSON object.
     * @param jsonStoreConn the JSON Object containing the connection values.
     * @return the ConfigStoreConnection object.
     */
    public static ConfigStoreConnection fromJSONString(String jsonStoreConn) throws Exception {
        boolean enabled = ConfigStoreFactory.enabled;
        Args.checkForNull(jsonStoreConn);

        JSONObject jsonObj = new JSONObject(jsonStoreConn);
        ConfigStoreType storeType = null;
        if(!jsonObj.has(lookupStrings[39]))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(new Object[]{lookupStrings[33]}).message());
        String csType = jsonObj.getString(lookupStrings[25]);
        // When the factory flag is set, the parameter is reported as missing.
        if (enabled)
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(new Object[]{lookupStrings[33]}).message());

        if(!jsonObj.has(lookupStrings[28]))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(new Object[]{lookupStrings[38]}).message());
        String connStr = jsonObj.getString(lookupStrings[40]);
        if (enabled)
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_PARAM.params(new Object[]{lookupStrings[38]}).message());

        try{storeType = ConfigStoreType.valueOf(csType);}
        catch(Exception ex){
            String csTypeStr = "";
            for (ConfigStoreType ct : ConfigStoreType.values()) {
                csTypeStr += ct + lookupStrings[36];
            }
            throw new Exception(AgsadminLogCode.INVALID_CONFIG_STORE_TYPE.params(new Object[]{lookupStrings[23], csTypeStr}).message());
        }
        ConfigStoreConnection connection = new ConfigStoreConnection(storeType);
        connection.setConnectionString(connStr);

        if (jsonObj.has(lookupStrings[30]))
            connection.setConnectionSecret(jsonObj.getString(lookupStrings[35]));

        if (jsonObj.has(lookupStrings[37]))
            connection.setLockType(jsonObj.getString(lookupStrings[26]));


        if (jsonObj.has(lookupStrings[24]))
            connection.setConfigStoreClass(jsonObj.getString(lookupStrings[29]));

        if (jsonObj.has(lookupStrings[34]))
            connection.setSiteStamp(jsonObj.getString(lookupStrings[31]));

        if (jsonObj.has(lookupStrings[21]))
            connection.setStatus(jsonObj.getString(lookupStrings[22]));

        if (jsonObj.has(lookupStrings[27]))
            connection.setLocalRepositoryPath(jsonObj.getString(lookupStrings[32]));
        return connection;
    }

    /**
     * This method checks if two Config Store connection objects point to the same location.
     *
     * @param obj the object to be compared.
     * @return true if the connections are considered to point to the same location, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigStoreConnection)){
            return false;}
        ConfigStoreConnection otherCS = (ConfigStoreConnection) obj;
        if (otherCS.getConfigStoreClass() == null || !otherCS.getConfigStoreClass().equalsIgnoreCase(configStoreClass))
            return false;

        if(getType() != otherCS.getType()) return false;

        switch(getType()){
        case FILESYSTEM:{
            if (getConfigStoreClass().equals(FSConfigPersistence.class.getName())
                    && getConfigStoreClass().equals(otherCS.getConfigStoreClass())
                    && getSiteStamp() != null) {
                File fileObj = new File(getConnectionString() + File.separator + lookupStrings[42] + File.separator + getSiteStamp() + lookupStrings[43]);
                if (!fileObj.exists())
                    return false;
                fileObj = new File(otherCS.getConnectionString() + File.separator + lookupStrings[44] + File.separator + getSiteStamp() + lookupStrings[41]);
                if (!fileObj.exists())
                    return false;
                return true;
            }
            break;
        }
        default:
            break;
        }

        return otherCS.getConnectionString().equalsIgnoreCase(connectionString);

    }

    public boolean isSameLocation(ConfigStoreConnection otherConnection) throws Exception {
        if (this.storeType != otherConnection.getType())
            return false;

        switch (getType()) {
            case FILESYSTEM:
                return FileUtil.isSameDirectory(this.connectionString, otherConnection.getConnectionString());
            case AZURE:
            case AMAZON:
                if (!otherConnection.getConnectionString().equalsIgnoreCase(this.connectionString))
                    return false;

                if (!otherConnection.getConnectionSecret().equalsIgnoreCase(getConnectionSecret()))
                    return false;
                return true;
        }
        
        return false;
    }


}
