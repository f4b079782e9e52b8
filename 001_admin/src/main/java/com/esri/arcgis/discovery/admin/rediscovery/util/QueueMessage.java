/*
 * Serializable message that names a service by its fully qualified name and carries named
 * attributes; the public constants are the attribute names callers use. setAttribute accepts only
 * null or values whose class implements Serializable, so every stored value keeps that property.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueueMessage implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String SERVICE_NAME = "ServiceName";
    public static final String SERVICE_TYPE = "ServiceType";
    public static final String FOLDER_NAME = "FolderName";
    public static final String JNDI_NAME = "JndiName";
    public static final String REQUEST_TARGET = "RequestTarget";
    public static final String JOB_ID = "JobID";
    public static final String JOB_DIRECTORY = "JobDirectory";
    public static final String JOBS_DIRECTORY = "JobsDirectory";
    public static final String JOB_REGISTRY_DIRECTORY = "JobRegistryDirectory";
    public static final String NUM_OF_INSTANCES = "NumberOfInstances";
    public static final String REQ_CTX_URL = "RequestContextURL";
    public static final String REQ_USER = "RequestUser";
    public static final String REQ_USER_ROLES = "RequestUserRoles";
    public static final String REQ_PROPS = "requestProperties";
    
    
    /**
     * HashMap accepts null values, so getAttribute returns null both for a missing name and for
     * one stored as null.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private String fqsn = null;
    
    private final static String attributeErrorMessage = decode("");
    
    // Reverses the XOR masking applied to embedded string literals
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for ( int index = 0; index < chars.length; index++ )
        {
            int mask;
            switch ( index % 5 )
            {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
    
    public QueueMessage(String fqsn)
    {
        // The name is checked once here and has no setter, so it stays fixed for the message's
        // life.
        Args.checkForNull(fqsn);
        this.fqsn = fqsn;
    }
    
    public String getFQSN()
    {
        return fqsn;
    }
    
    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }
    
    public void setAttribute(String name, Object value) throws Exception
    {
        // Null is stored as is; storing it under an existing name replaces the earlier value.
        if ( value == null ) 
        {
            attributes.put(name, value);
            return;
        }
        if ( value instanceof Serializable )
        {
            attributes.put(name, value);  
        }
        else
        {
            // A value that is not Serializable leaves the map unchanged, since the put is skipped
            // before the throw.
            throw new Exception(attributeErrorMessage);
        }
    }
}
