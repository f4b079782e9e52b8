package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

/**
 * Domain object for reporting back the service startup results
 * for an ArcGIS Server machine in the site
 */
public class ServiceStartupReport
{
	protected FQServiceName fqsn = null;
	protected String machineName = null;

	public static final String STATE = "";
	public static final String MESSAGE = "";
	public static final String CODE = "";

	private String message = null;
	private int code = 0;
	private ServiceStartupState state = ServiceStartupState.UNKNOWN;

	public static boolean debugMode = false;

	/**
	 * Returns an initialized ServiceStartupReport object
	 * @param fqsn fully qualified name of the service that was started on the machine.
	 * @param machineName name of the machine
	 */
	public ServiceStartupReport(FQServiceName fqsn, String machineName)
	{
		this.fqsn = fqsn;
		this.machineName = machineName;
	}

	/**
	 * Sets instance specific service report state information
	 */
	public void putState(ServiceStartupState state)
	{
		this.state = state;
	}

	/**
	 * Returns service startup state
	 */
	public ServiceStartupState getState()
	{
		return state;
	}

	/**
	 * Returns fully qualified name of the service
	 */
	public FQServiceName getFQServiceName()
	{
		return fqsn;
	}

	/**
	 * Returns name of the machine on which service is currently running or was started
	 */
	public String getMachineName()
	{
		return machineName;
	}

	/**
	 * Returns informational message from the service startup process
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Sets informational message from the service startup process
	 */
	public void putMessage(String message)
	{
		this.message = message;
	}

	/**
	 * Returns code for informational message from the service startup process
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Sets code for informational message from the service startup process
	 */
	public void putCode(int code)
	{
		this.code = code;
	}

	/**
	 * Initializes this ServiceStartupReport object from JSON
	 * @param jsonObj JSONObject containing service report state information
	 * @see JSONObject
	 */
	public void fromJSON(JSONObject jsonObj) throws AdminException
	{
		Args.checkForNull(jsonObj);

		if (jsonObj.isNull(ServiceStartupReport.keyNames[3])) throw new AdminException(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(ServiceStartupReport.keyNames[2], ServiceStartupReport.keyNames[4]).message());

		state = ServiceStartupState.valueOf(jsonObj.getString(ServiceStartupReport.keyNames[5]));
		message = jsonObj.optString(ServiceStartupReport.keyNames[0]);
		code = jsonObj.optInt(ServiceStartupReport.keyNames[1]);
	}

	/**
	 * Returns JSONObject representation of an instance of ServiceStartupReport object
	 * @return JSONObject containing service report state information
	 * @see JSONObject
	 */
	public JSONObject toJSON()
	{
		return toJSONEx(true);
	}

	/**
	 * Returns JSONObject representation of an instance of ServiceStartupReport object
	 * @param showCode true if service report state includes an informational code
	 * @return JSONObject containing service report state information
	 * @see JSONObject
	 */
	public JSONObject toJSONEx(boolean showCode)
	{
		JSONObject jsonObj = new JSONObject();

		jsonObj.put(ServiceStartupReport.keyNames[6], String.valueOf(state));
		jsonObj.put(ServiceStartupReport.keyNames[7], message);
		if (showCode) jsonObj.put(ServiceStartupReport.keyNames[8], String.valueOf(code));

		return jsonObj;
	}

	/**
	 * Returns string representation of an instance of ServiceStartupReport object
	 */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder(ServiceStartupReport.keyNames[10]);
		buf.append(fqsn.toString()).append(ServiceStartupReport.keyNames[9]).append(machineName).append(ServiceStartupReport.keyNames[12]).append(String.valueOf(state)).append(ServiceStartupReport.keyNames[11]).append(message);

		return buf.toString();
	}

  private static final String[]	keyNames	= new String[13];

  // XOR-decodes an encoded key name with a repeating five-value key
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 19;
        break;
      case 1:
        key = 36;
        break;
      case 2:
        key = 64;
        break;
      case 3:
        key = 55;
        break;
      default:
        key = 112;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    ServiceStartupReport.keyNames[0] = decode("");
    ServiceStartupReport.keyNames[1] = decode("");
    ServiceStartupReport.keyNames[2] = decode("");
    ServiceStartupReport.keyNames[3] = decode("");
    ServiceStartupReport.keyNames[4] = decode("");
    ServiceStartupReport.keyNames[5] = decode("");
    ServiceStartupReport.keyNames[6] = decode("");
    ServiceStartupReport.keyNames[7] = decode("");
    ServiceStartupReport.keyNames[8] = decode("");
    ServiceStartupReport.keyNames[9] = decode("");
    ServiceStartupReport.keyNames[10] = decode("");
    ServiceStartupReport.keyNames[11] = decode("");
    ServiceStartupReport.keyNames[12] = decode("");
  }
}
