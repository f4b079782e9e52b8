/*
 * Collects per-service, per-time-slice request and instance statistics for one Metric and renders
 * them as JSON, CSV or HTML. The constructor gives every filtered service an empty statistics
 * array with one slot per time slice. It also creates lifecycle event containers for names
 * matching a prefix and suffix. addMachineData and addMachineLifecycleData fold each machine's
 * data into these maps, and sort orders the merged lifecycle events. The three renderers walk each
 * query's resources and metric types by slice index, replaying lifecycle events for slices that
 * hold no statistics, and take their keys, labels and markup from the lookupStrings table built in
 * the static initializer.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.statistics.ServiceLifeTimeEvent;
import com.esri.arcgis.discovery.statistics.ServiceLifecycleEvents;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MetricReport {

	/**
	 * Keyed by service name; each array has timeSlices.length slots, slot t belongs to
	 * timeSlices[t], and a null slot means no machine has supplied statistics for that slice.
	 */
	HashMap<String, ServiceStatistics[]> consolidatedData;
	/**
	 * Keyed by service name; entries come from the constructor for matching names or are added on
	 * demand by addMachineLifecycleData.
	 */
	HashMap<String, ServiceLifecycleEvents> lifecycleEvents;
	/**
	 * @return the consolidatedData
	 */
	public HashMap<String, ServiceStatistics[]> getConsolidatedData() {
		return consolidatedData;
	}
	
	/**
	 * The renderers index this array and the statistics arrays with the same t, so both must keep
	 * the same length.
	 */
	TimeSpan[] timeSlices;
	
	/**
	 * @return the timeSlices
	 */
	public TimeSpan[] getTimeSlices() {
		return timeSlices;
	}


	/**
	 * Supplies the report name, metadata and the queries that choose which service and metric
	 * columns appear.
	 */
	Metric metric;
	/**
	 * @return the metric
	 */
	public Metric getMetric() {
		return metric;
	}
	
	/**
	 * timeSlices must be non-null here because its length sizes every array, even though the
	 * renderers test it for null later.
	 */
	public MetricReport(Set<String> filteredServices, TimeSpan[] timeSlices, Metric metric){
		consolidatedData = new HashMap<String,ServiceStatistics[]>();
		lifecycleEvents = new HashMap<String,ServiceLifecycleEvents>();
		this.timeSlices = timeSlices;
		this.metric = metric;
		int slices = timeSlices.length;

		for(String name: filteredServices){
			consolidatedData.put(name, new ServiceStatistics[slices]);	
		}
		
		for(String name: filteredServices){
			// Only names matching both the prefix and suffix entries get a lifecycle container up
			// front; other services get one only when lifecycle data arrives for them.
			if (name.startsWith(lookupStrings[76]) && name.endsWith(lookupStrings[75])) lifecycleEvents.put(name, new ServiceLifecycleEvents());	
		}
	}
    
	/**
	 * Always writes the metric name and metadata; only when statistics exist does it add the slice
	 * end times and a data array holding one inner array per query, each with an object per
	 * (resource, metric type) pair.
	 */
	public JSONObject toJSON(){
		JSONObject json = new JSONObject();
		json.put(lookupStrings[73], metric.getMetricName());
		json.put(lookupStrings[68], metric.getMetadata());
		
		
		if (consolidatedData != null && consolidatedData.size() > 0){
			JSONArray time = new JSONArray();
       	    // The lifecycle branch below still reads timeSlices[t], so a null slice array with
       	    // non-empty statistics would fail there.
       	    if (timeSlices!= null) {
       	    	for (int t=0; t < timeSlices.length; t++)
       	    		time.put(timeSlices[t].endTime());
       	    	json.put(lookupStrings[65], time );
       	    }
				
			JSONArray data = new JSONArray();
			
			//
			// iterate through metrics
			//
			MetricQuery[] queries = metric.getMetricQueries();
			for (MetricQuery query: queries){
				String[] services =  query.resources;
				String[] metricsList =  query.metrictypes;
				JSONArray serviceData = new JSONArray();
				for(String service: services){
			
					for(String currentMetric: metricsList){
				
							JSONObject currentDataSet = new JSONObject();
					
							// A resource that is not among the filtered services has no entry and
							// produces no data set, so an inner array can be shorter than
							// resources times metric types.
							ServiceStatistics[] stats = consolidatedData.get(service);
				
							if (stats != null){
								JSONArray metricData = new JSONArray();
								for (int t=0; t < stats.length; t++){
									// A null metric type skips every slice, but the data set is
									// still added with an empty values array.
									if (currentMetric == null) continue;
									// An empty slice yields null except for the one metric type
									// excluded by this test, which goes on to the branches below.
									if ((stats[t] == null) && !currentMetric.equals(lookupStrings[74])){
										if (currentMetric.equals(lookupStrings[58]) || currentMetric.equals(lookupStrings[67])){
											if (service.startsWith(lookupStrings[56])){
												// For the two status metric types on names with the
												// prefix, an empty slice is filled from the
												// lifecycle replay, which gives 0 or null.
												Integer intervalStatus = getRunningStatusInPeriod(service, timeSlices[t].startTime(),timeSlices[t].endTime());
												if (intervalStatus == null) metricData.put(JSONObject.NULL);
												else metricData.put( intervalStatus);
											} else metricData.put( JSONObject.NULL);
										} else
											metricData.put( JSONObject.NULL);
							
									} else if (currentMetric.equals(lookupStrings[57])) {
										metricData.put( stats[t].getTotalRequests());
									} else if (currentMetric.equals(lookupStrings[63])) {
										metricData.put( stats[t].getFailedRequests());
									} else if (currentMetric.equals(lookupStrings[55])) {
										// Timeouts are the sum of both kinds, e.g. 3 usage and 2
										// wait timeouts give 5.
										metricData.put( stats[t].getUsageTimedoutRequests()+ stats[t].getWaitTimedoutRequests());
									} else if (currentMetric.equals(lookupStrings[59])) {
										// A response-time statistic with no samples is reported as
										// null instead of a maximum or average of nothing.
										if (stats[t].getResponseTimesStatistic().getCount() == 0)  metricData.put( JSONObject.NULL);
										else metricData.put( stats[t].getResponseTimesStatistic().getMaximum());
									} else if (currentMetric.equals(lookupStrings[64])) {
										if (stats[t].getResponseTimesStatistic().getCount() == 0)  metricData.put( JSONObject.NULL);
										else metricData.put( stats[t].getResponseTimesStatistic().average());
									} else if (currentMetric.equals(lookupStrings[72])) {
										// The maximum is truncated to an int by the cast.
										metricData.put( (int)stats[t].getRunningInstancesStatistic().getMaximum());
									} else if (currentMetric.equals(lookupStrings[69])) {
										metricData.put( stats[t].getRunningInstancesStatistic().average());
									} else if (currentMetric.equals(lookupStrings[70])) {
										// Every slice gets the same list, because
										// listServicesWithLifecycle only checks the first slice.
										JSONArray servicesDisc = new JSONArray();
										for (String serviceName: listServicesWithLifecycle()){
											servicesDisc.put(serviceName);
										}
										metricData.put(servicesDisc);
									} else {
										// An unrecognised metric type produces, for each slice, a
										// text value of a fixed prefix plus the type name instead
										// of a number.
										metricData.put(lookupStrings[61]+currentMetric);
									}
								}
			
								currentDataSet.put(lookupStrings[62], service);
								currentDataSet.put(lookupStrings[66], currentMetric);
								currentDataSet.put(lookupStrings[60], metricData);
								serviceData.put(currentDataSet);
								
							}
				
				
				
					}
				}
			
				// Added even when empty, so data keeps one entry per query in query order.
				data.put(serviceData);
        	}

			json.put(lookupStrings[71], data);

		}
	
		return json;
	}
	
	/**
	 * Writes a header and then one row per slice, dating each row by slice end time in the pattern
	 * taken from the table.
	 */
	public String toCSV(){
		StringBuffer sb = new StringBuffer();
		SimpleDateFormat dateFormat = new SimpleDateFormat(lookupStrings[39]);
		
		if (consolidatedData != null && consolidatedData.size() > 0){
			//
			// Generate table columns
			//
			sb.append(lookupStrings[51]);
			
			//
			// iterate through metrics
			//
			MetricQuery[] queries = metric.getMetricQueries();
			for (MetricQuery query: queries){
				String[] services =  query.resources;
				String[] metricsList =  query.metrictypes;
				for (int s=0; s < services.length; s++)
					for(int m=0; m < metricsList.length; m++){
				
						// Unlike toJSON, the header has a column for every resource and metric
						// pair, including services with no statistics.
						sb.append(metricsList[m]+ lookupStrings[53] + services[s]);
					}				
        	}

	       	    if (timeSlices!= null) {
	       	    for (int t=0; t < timeSlices.length; t++){
					
					// Each row begins with the row marker followed by the formatted end time of
					// the slice.
					sb.append(lookupStrings[41]);
					sb.append(dateFormat.format(new Date(timeSlices[t].endTime())));
		
					for (MetricQuery query: queries){
						String[] services =  query.resources;
						String[] metricsList =  query.metrictypes;
						for (int s=0; s < services.length; s++)
							for(int m=0; m < metricsList.length; m++){
								sb.append("");
								ServiceStatistics[] stats = consolidatedData.get(services[s]);
								// A resource with no statistics adds nothing to the row even
								// though it has a header column.
								if (stats == null) continue;
								// An empty slice adds nothing unless a status metric's lifecycle
								// replay finds a value.
								if (stats[t] == null && !metricsList[m].equals(lookupStrings[48])){
									if ((metricsList[m].equals(lookupStrings[42]) || 
											metricsList[m].equals(lookupStrings[37]))
											&& services[s].startsWith(lookupStrings[38])){
										Integer intervalStatus = getRunningStatusInPeriod(services[s], timeSlices[t].startTime(),timeSlices[t].endTime());
										if (intervalStatus != null)	sb.append(intervalStatus);
									}
								} else if (metricsList[m].equals(lookupStrings[40])) {
									sb.append(stats[t].getTotalRequests());
								} else if (metricsList[m].equals(lookupStrings[45])) {
									sb.append(stats[t].getFailedRequests());
								} else if (metricsList[m].equals(lookupStrings[43])) {
									sb.append(stats[t].getUsageTimedoutRequests()+ stats[t].getWaitTimedoutRequests());
								} else if (metricsList[m].equals(lookupStrings[54])) {
									// With no samples nothing is appended for this cell.
									if (stats[t].getResponseTimesStatistic().getCount() != 0)
										sb.append(stats[t].getResponseTimesStatistic().getMaximum());
								} else if (metricsList[m].equals(lookupStrings[46])) {
									if (stats[t].getResponseTimesStatistic().getCount() != 0)
										sb.append( stats[t].getResponseTimesStatistic().average());
								} else if (metricsList[m].equals(lookupStrings[44])) {
									sb.append( (int)stats[t].getRunningInstancesStatistic().getMaximum());
								} else if (metricsList[m].equals(lookupStrings[52])) {
									sb.append( stats[t].getRunningInstancesStatistic().average());
								} else if (metricsList[m].equals(lookupStrings[49])) {
									for (String serviceName: listServicesWithLifecycle()){
										sb.append(serviceName+ "");
									}
								} else {
									sb.append(lookupStrings[47]+metricsList[m]);
								}
							}				
		        	}
	       	    }
	       	    // Appended once after the last row, and only when the slice array is present.
	       	    sb.append(lookupStrings[50]);
	       	    }

		}
	
		return sb.toString();
	}
	
	
	/**
	 * Starts with the metric name in its wrapper and always ends with the closing markup, even
	 * when there are no statistics.
	 */
	public String toHTML(){
		
		StringBuffer sb = new StringBuffer(lookupStrings[20]+metric.getMetricName()+lookupStrings[22]);
		
		if (consolidatedData != null && consolidatedData.size() > 0){
			sb.append(lookupStrings[0]);
			sb.append(lookupStrings[26]);
			sb.append(lookupStrings[27]);
			//
			// Generate table columns
			//
			MetricQuery[] queries = metric.getMetricQueries();
			for (MetricQuery query: queries){
				String[] services =  query.resources;
				String[] metricsList =  query.metrictypes;
				for (int s=0; s < services.length; s++)
					for(int m=0; m < metricsList.length; m++){
				
						// One header cell per resource and metric pair, wrapping the metric type
						// and the service name.
						sb.append(lookupStrings[10]+ metricsList[m]+ lookupStrings[3] + services[s]+ lookupStrings[17]);
					}				
        	}

			sb.append(lookupStrings[31]);
      			
		    
			//
			// generate table data
			//
       	    if (timeSlices!= null) {
       	    for (int t=0; t < timeSlices.length; t++){
					
					// Unlike toCSV, the row label is the raw end-time number, not a formatted
					// date.
					sb.append(lookupStrings[34]+ timeSlices[t].endTime() + lookupStrings[7]);
		
					for (MetricQuery query: queries){
						String[] services =  query.resources;
						String[] metricsList =  query.metrictypes;
						for (String s: services)
							for(String m: metricsList){
								ServiceStatistics[] stats = consolidatedData.get(s);
								// Cells are written only for services with statistics and non-null
								// metric types, each wrapped in an opening and a closing entry.
								if (stats != null && m!= null){
									sb.append(lookupStrings[12]);
			
									if ((stats[t] == null) && !m.equals(lookupStrings[25])) {
										if ((m.equals(lookupStrings[23]) ||
												m.equals(lookupStrings[11]))
												&& s.startsWith(lookupStrings[33])){
											Integer intervalStatus = getRunningStatusInPeriod(s, timeSlices[t].startTime(),timeSlices[t].endTime());
											// Empty slices show a placeholder, or the lifecycle
											// status for the two status metric types on names with
											// the prefix.
											if (intervalStatus == null) sb.append(lookupStrings[18]);
											else sb.append(intervalStatus);
										} else sb.append(lookupStrings[30]);
									} else if (m.equals(lookupStrings[13])) {
										sb.append(stats[t].getTotalRequests());
									} else if (m.equals(lookupStrings[32])) {
										sb.append(stats[t].getFailedRequests());
									} else if (m.equals(lookupStrings[16])) {
										sb.append(stats[t].getUsageTimedoutRequests()+ stats[t].getWaitTimedoutRequests());
									} else if (m.equals(lookupStrings[4])) {
										if (stats[t].getResponseTimesStatistic().getCount() != 0) sb.append(stats[t].getResponseTimesStatistic().getMaximum());
										else sb.append(lookupStrings[28]);
									} else if (m.equals(lookupStrings[24])) {
										if (stats[t].getResponseTimesStatistic().getCount() != 0) sb.append(stats[t].getResponseTimesStatistic().average());
										else sb.append(lookupStrings[2]);
									} else if (m.equals(lookupStrings[1])) {
										sb.append( (int)stats[t].getRunningInstancesStatistic().getMaximum());
									} else if (m.equals(lookupStrings[35])) {
										sb.append( stats[t].getRunningInstancesStatistic().average());
									} else if (m.equals(lookupStrings[14])) {
										// The service list is wrapped as a whole, with each name
										// wrapped in its own pair of entries.
										sb.append(lookupStrings[6]);
										for (String serviceName: listServicesWithLifecycle()){
											sb.append(lookupStrings[15]+serviceName+ lookupStrings[9]);
										}
										sb.append(lookupStrings[5]);
									} else {
										sb.append(lookupStrings[8]+m);
									}
									sb.append(lookupStrings[19]);
								}
							}				
		        
	        	}
	       	}
	       	// Closes the table, and only when the slice array is present.
	       	sb.append(lookupStrings[21]);
       	    }
		}
		
		sb.append(lookupStrings[29]);

	
		return sb.toString();
	}
	
	/*
	 * Merge in the data from a machine into the aggregate data for all machines.
	 */
	public void addMachineData(HashMap<String, ServiceStatistics[]> machineData) {
		
		// Only services already in the report are merged; the machine's other services are
		// ignored.
		for (String service: machineData.keySet()){
			ServiceStatistics[] consolidate = consolidatedData.get(service);
			if (consolidate != null){
				ServiceStatistics[] additionalStats = machineData.get(service);
				// Slot i lines up with timeSlices[i], so a machine array longer than the report's
				// slice count would throw ArrayIndexOutOfBoundsException.
				for (int i = 0; i < additionalStats.length; i++){
					if (additionalStats[i] == null) continue;
					if (consolidate[i] == null){
						// The first machine to fill a slot gets a new ServiceStatistics built from
						// its entry; later machines are folded into that object with include.
						consolidate[i] = new ServiceStatistics(additionalStats[i]);
				    } else
				    	consolidate[i].include(additionalStats[i]);
				}
			}
		}
	}

	/**
	 * Unlike addMachineData, accepts any service and creates its container when absent before
	 * merging.
	 */
	public void addMachineLifecycleData(HashMap<String, ServiceLifecycleEvents> lifecycleData) {
		for (String service: lifecycleData.keySet()){
			ServiceLifecycleEvents perMachine = lifecycleData.get(service);
			ServiceLifecycleEvents consolidate = lifecycleEvents.get(service);
			if (consolidate == null) lifecycleEvents.put(service,new ServiceLifecycleEvents());
			consolidate = lifecycleEvents.get(service);
			consolidate.merge(perMachine);

		}

	}

	/**
	 * getRunningStatusInPeriod replays events in list order and later events overwrite earlier
	 * state, so its result depends on the order set here.
	 */
	public void sort() {
		
		for (String service: lifecycleEvents.keySet()){
			ServiceLifecycleEvents consolidated = lifecycleEvents.get(service);
			if (consolidated != null) consolidated.sort();
		}
		
	}

	/**
	 * Keeps names ending with the suffix whose replay over the first slice gives a value;
	 * timeSlices must be non-empty, and the order follows the HashMap key order, which is
	 * unspecified.
	 */
	private String[] listServicesWithLifecycle(){
		List<String> instanceApplicableServices = new ArrayList<String>();
		
		for (String serviceName: lifecycleEvents.keySet()){
			// check if the service has instance lifecycle events
			if (serviceName.endsWith(lookupStrings[36])){
				// Only the first slice is checked, so the list is the same for every row.
				Integer intervalStatus = getRunningStatusInPeriod(serviceName, timeSlices[0].startTime(),timeSlices[0].endTime());
				if (intervalStatus != null) instanceApplicableServices.add(serviceName);
			}
		}
		
		return instanceApplicableServices.toArray(new String[0]);
	}
	
	/**
	 * Replays the events in order and returns 0 when the final state is running or when an event
	 * not matched earlier falls exactly on endTime, otherwise null; it never returns 1. For period
	 * 100 to 200, a start event (1) at 50 and a stop event (2) at 150 leave state 1 because 150 is
	 * after the start, so 0 is returned; a stop at 80 would reset state and give null.
	 */
	private Integer getRunningStatusInPeriod(String serviceName, long startTime, long endTime){
		ServiceLifecycleEvents events = lifecycleEvents.get(serviceName);
		if (events == null) {
			// no events available yet
				return null;
		}
		
		List<ServiceLifeTimeEvent> serviceLifetimeEvents = events.getServiceLifetimeEvents();
		
		// replay the events to find the state at the end of the period
		ServiceLifeTimeEvent[] slevents = serviceLifetimeEvents.toArray(new ServiceLifeTimeEvent[serviceLifetimeEvents.size()]);
		// 0 means not running; only an event of type 1 before endTime sets it to 1.
		int state = 0;
		for (int l = 0; l< slevents.length; l++ ){
			if (
					slevents[l].event == 1 &&
					slevents[l].timestamp < endTime) state = 1;
			else if (
					slevents[l].event == 2 &&
					slevents[l].timestamp <= startTime) state = 0;
				  else if (
						  slevents[l].timestamp == endTime) return 0;
		}
		if (state != 0)  {
			return 0;
		}
		else
		return null;
		
	}
    /**
     * Holds every key, label, date pattern and markup fragment used by the renderers, by fixed
     * index.
     */
    private static final String[] lookupStrings;
    static {
        // The loop reads exactly 77 entries, so this array must keep at least that many.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
        };
        String[] strings = new String[77];
        for (int index = 0; index < strings.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int r = 0; r < chars.length; r++) {
                int key;
                // The key cycles through five values by character position, e.g. position 7 gives
                // 7 % 5 = 2 and key 6; XOR with the same key turns a character back again.
                switch (r % 5) {
                    case 0:
                    key = 127;
                    break;
                    case 1:
                    key = 90;
                    break;
                    case 2:
                    key = 6;
                    break;
                    case 3:
                    key = 7;
                    break;
                    default:
                    key = 45;
                    break;
                }
                chars[r] = (char) (chars[r] ^ key);
            }
            // Interned so equal entries share one instance; the renderers still compare with
            // equals.
            strings[index] = new String(chars).intern();
        }
        lookupStrings = strings;
    }

}
