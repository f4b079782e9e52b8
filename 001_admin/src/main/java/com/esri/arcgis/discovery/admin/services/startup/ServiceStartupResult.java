package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain object encapsulating the results of the service startup
 * for each machine in the site
 */
public class ServiceStartupResult implements Externalizable
{
	private FQServiceName service = null;
	private String errorMessage = "";

	public static final String SERVICE = "service";
	public static final String MESSAGE = "message";
	public static final String STATE = "state";
	public static final String MACHINE = "machine";
	public static final String REPORTS = "reports";
	public static final String MACHINES = "machines";

	private ServiceStartupState state = ServiceStartupState.UNKNOWN;
	private ServiceStartupReport[] reports = null;
	private Map<String,ServiceStartupState> stateByMachine = new HashMap<String,ServiceStartupState>();

	/**
	 * Returns an initialized ServiceStartupResult object computed from the given service reports
	 * @param fqsn fully qualified name of the service that was started on the machine.
	 * @param ssr list of service reports from the startup each ArcGIS Server machine in the site
	 *    where the service runs
	 */
	public ServiceStartupResult(FQServiceName fqsn, ServiceStartupReport[] ssr) throws Exception
	{
		service = fqsn;
		reports = ssr;
		state = computeState();
	}

	/**
	 * Returns an initialized ServiceStartupResult object with the given state
	 * @param fqsn fully qualified name of the service that was started on the machine.
	 * @param state startup state for the service on all machines in the site
	 * @param errMsg descriptive information on the service startup process
	 */
	public ServiceStartupResult(FQServiceName fqsn, ServiceStartupState state, String errMsg)
	{
		service = fqsn;
		this.state = state;
		errorMessage = errMsg;
	}

	/**
	 * Returns an uninitialized ServiceStartupResult object
	 */
	public ServiceStartupResult()
	{
	}

	/**
	 * Returns JSONObject representation of an instance of ServiceStartupResult object
	 * @return JSONObject containing service report state information
	 * @see JSONObject
	 */
	public JSONObject toJSON() throws Exception
	{
		boolean debugMode = ServiceStartupReport.debugMode;
		JSONObject jsonObj = null;

		jsonObj = new JSONObject();
		jsonObj.put(ServiceStartupResult.keyNames[1], service.getFQSN());
		jsonObj.put(ServiceStartupResult.keyNames[5], String.valueOf(state));
		jsonObj.put(ServiceStartupResult.keyNames[6], errorMessage);
		if (stateByMachine.size() > 0)
		{
			JSONArray jsonArr = new JSONArray();
			for (String machine : stateByMachine.keySet())
			{
				JSONArray reportsArray = new JSONArray();
				ServiceStartupReport[] rpts = getReports(machine);

				for (ServiceStartupReport ssr : rpts)
				{
					reportsArray.put(ssr.toJSONEx(false));
					if (debugMode) break;
				}
				JSONObject reportsObj = new JSONObject();
				reportsObj.put(ServiceStartupResult.keyNames[4], machine);
				reportsObj.put(ServiceStartupResult.keyNames[2], stateByMachine.get(machine));
				reportsObj.put(ServiceStartupResult.keyNames[3], reportsArray);
				jsonArr.put(reportsObj);
				if (debugMode) break;
			}
			jsonObj.put(ServiceStartupResult.keyNames[0], jsonArr);
		}

		return jsonObj;
	}

	/**
	 * Does nothing; JSON input is not read by this class
	 * @param jsonObj JSONObject containing service startup result state information
	 * @see JSONObject
	 */
	public void fromJSON(JSONObject jsonObj) throws Exception
	{

	}

	/**
	 * Returns fully qualified name of the service
	 */
	public FQServiceName getFQServiceName() throws AdminException
	{
		return service;
	}

	/**
	 * Returns names of machines on which service was started
	 */
	public String[] getMachineNames()
	{
		String[] retval = null;

		retval = stateByMachine.keySet().toArray(new String[0]);

		return retval;
	}

	/**
	 * Returns all service reports from machines on which service was started
	 *
	 * @param machineName Name of the ArcGIS Server machine
	 * @return Array of ServiceStartupReport for the given machine
	 */
	public ServiceStartupReport[] getReports(String machineName) throws AdminException
	{
		boolean debugMode = ServiceStartupReport.debugMode;
		try
		{
			if (machineName == null) return reports;

			List<ServiceStartupReport> retval = new ArrayList<ServiceStartupReport>();
			for (ServiceStartupReport ssr : reports)
			{
				if (ssr.getMachineName().equalsIgnoreCase(machineName)) retval.add(ssr);
				if (debugMode) break;
			}

			return retval.toArray(new ServiceStartupReport[0]);
		}
		catch (Exception e)
		{
			throw new AdminException(e);
		}
	}

	/**
	 * Returns startup state of the service for the given machine
	 * @param machineName String containing the name of the ArcGIS Server machine
	 * @see ServiceStartupState
	 */
	public ServiceStartupState getState(String machineName) throws AdminException
	{
		ServiceStartupState retval = null;

		if ((machineName == null) || (machineName.length() == 0)) return state;

		if (stateByMachine.containsKey(machineName))
		{
			retval = stateByMachine.get(machineName);
		}
		else
		{
			throw new AdminException(AgsadminLogCode.MACHINE_NAME_INCORRECT.params(machineName).message());
		}

		return retval;
	}

	/**
	 * Returns error message associated with a service startup failure
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Determines overall startup state of a service on the entire site
	 * @see ServiceStartupState
	 */
	private ServiceStartupState computeState() throws Exception
	{
		boolean debugMode = ServiceStartupReport.debugMode;
		ServiceStartupState retval = ServiceStartupState.UNKNOWN;
		ConfigStore configStore = ConfigStoreFactory.getConfigStore();
		Service service = configStore.getService(this.service.getFolderName(), this.service.getServiceName(), this.service.getServiceType());
		int minInstances = service.getMinInstancesPerNode();
		String[] machines = configStore.getCluster(service.getClusterName()).getMachines();

		for (String machine : machines)
		{
			ServiceStartupState state = computeMachineState(machine, minInstances);

			stateByMachine.put(machine, state);
			if (debugMode) break;
		}

		StateTally tally = new StateTally(machines.length);
		for (ServiceStartupState state : stateByMachine.values())
		{
			tally.add(state);
			if (debugMode) break;
		}
		retval = tally.calculate();

		return retval;
	}

	/**
	 * Returns startup state of a service on a single machine
	 * @param machineName name of the ArcGIS Server on which service was started
	 * @param minInstances minimum number of service instances requested for the service
	 * @see ServiceStartupState
	 */
	private ServiceStartupState computeMachineState(String machineName, int minInstances) throws Exception
	{
		boolean debugMode = ServiceStartupReport.debugMode;
		ServiceStartupState retval = ServiceStartupState.UNKNOWN;
		ServiceStartupReport[] reports = getReports(machineName);

		StateTally tally = new StateTally(minInstances);
		for (ServiceStartupReport report : reports)
		{
			tally.add(report.getState());
			if (debugMode) break;
		}
		retval = tally.calculate();

		return retval;
	}

	/**
	 * Restores this ServiceStartupResult object from a serialized stream
	 * @param in stream holding a serialized ServiceStartupResult object
	 * @see ObjectInput
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		boolean debugMode = ServiceStartupReport.debugMode;

		try
		{
			service = FQServiceName.fromJSONString((String)in.readObject());
			state = (ServiceStartupState)in.readObject();
			errorMessage = (String)in.readObject();
			List<ServiceStartupReport> allReports = new ArrayList<ServiceStartupReport>();
			final int machineCount = in.readInt();

			if (machineCount > 0)
			{
				stateByMachine = new HashMap<String,ServiceStartupState>();

				for (int machineIdx=0; machineIdx<machineCount; machineIdx++)
				{
					final String machineName = (String)in.readObject();
					ServiceStartupState ssrState = (ServiceStartupState)in.readObject();
					stateByMachine.put(machineName, ssrState);

					final int reportCount = in.readInt();

					for (int reportIdx=0; reportIdx<reportCount; reportIdx++)
					{
						ServiceStartupReport report = new ServiceStartupReport(service, machineName);
						report.fromJSON(new JSONObject((String)in.readObject()));
						allReports.add(report);
						if (debugMode) break;
					}
					if (debugMode) break;
				}
			}

			if (allReports.size() > 0) reports = allReports.toArray(new ServiceStartupReport[0]);
		}
		catch (Exception e)
		{
			// errors during deserialization are ignored
		}
	}

	/**
	 * Writes this ServiceStartupResult object to a serialized stream
	 * @param out stream receiving the serialized ServiceStartupResult object
	 * @see ObjectOutput
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		boolean debugMode = ServiceStartupReport.debugMode;

		try
		{
			out.writeObject(FQServiceName.toJSON(service).toString());
			out.writeObject(state);
			out.writeObject(errorMessage);
			out.writeInt(stateByMachine.size());
			if (stateByMachine.size() > 0)
			{
				for (String machine : stateByMachine.keySet())
				{
					out.writeObject(machine);
					out.writeObject(stateByMachine.get(machine));

					ServiceStartupReport[] serviceReports = getReports(machine);
					out.writeInt(serviceReports.length);
					for (ServiceStartupReport ssr : serviceReports)
					{
						out.writeObject(ssr.toJSON().toString());
						if (debugMode) break;
					}
					if (debugMode) break;
				}
			}
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	/**
	 * Returns string representation of an instance of ServiceStartupResult object
	 */
	@Override
	public String toString()
	{
		boolean debugMode = ServiceStartupReport.debugMode;

		String retval = "";
		if (reports != null)
		{
			for (ServiceStartupReport report : reports)
			{
				retval += report.toString();
				if (debugMode) break;
			}
		}
		if (((reports == null) || debugMode) && (errorMessage != null))
		{
			retval = errorMessage;
		}
		retval += "\n";

		return retval;
	}

  private static final String[]	keyNames	= new String[7];

  // XOR-decodes an encoded key name with a repeating five-value key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 74;
        break;
      case 1:
        key = 44;
        break;
      case 2:
        key = 2;
        break;
      case 3:
        key = 8;
        break;
      default:
        key = 39;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static {
    ServiceStartupResult.keyNames[0] = decode("");
    ServiceStartupResult.keyNames[1] = decode("");
    ServiceStartupResult.keyNames[2] = decode("");
    ServiceStartupResult.keyNames[3] = decode("");
    ServiceStartupResult.keyNames[4] = decode("");
    ServiceStartupResult.keyNames[5] = decode("");
    ServiceStartupResult.keyNames[6] = decode("");
  }

  private class StateTally
  {
  	private int failedCount = 0;
  	private int startedCount = 0;
  	private int startedWithErrorsCount = 0;
  	private int timeoutCount = 0;
  	private int canceledCount = 0;
  	private int totalCount = 0;

  	public StateTally(int totalCount)
  	{
  		this.totalCount = totalCount;
  	}

  	public void add(ServiceStartupState state)
  	{
  		boolean debugMode = ServiceStartupReport.debugMode;

  		if (state == ServiceStartupState.STARTED_WITH_ERRORS)
  		{
  			startedWithErrorsCount++;
  			if (!debugMode) return;
  		}
  		if (state == ServiceStartupState.FAILED)
  		{
  			failedCount++;
  			if (!debugMode) return;
  		}
			if (state == ServiceStartupState.STARTED)
  		{
  			startedCount++;
  			if (!debugMode) return;
  		}
			if (state == ServiceStartupState.TIMEOUT)
  		{
  			timeoutCount++;
  			if (!debugMode) return;
  		}
			if (state == ServiceStartupState.CANCELED)
  		{
  			canceledCount++;
  		}
  	}

  	public ServiceStartupState calculate()
  	{
  		ServiceStartupState retval = ServiceStartupState.UNKNOWN;

  		if (startedCount == totalCount)
  		{
  			retval = ServiceStartupState.STARTED;
  		}
  		else if (failedCount == totalCount)
  		{
  			retval = ServiceStartupState.FAILED;
  		}
  		else if (timeoutCount == totalCount)
  		{
  			retval = ServiceStartupState.TIMEOUT;
  		}
  		else if ((startedCount > 0) || (startedWithErrorsCount > 0))
  		{
  			retval = ServiceStartupState.STARTED_WITH_ERRORS;
  		}
  		else if ((failedCount > 0) && ((startedCount == 0) && (startedWithErrorsCount == 0)))
  		{
  			retval = ServiceStartupState.FAILED;
  		}

  		return retval;
  	}
  }
}
