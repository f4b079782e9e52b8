package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class specifies the result of  validation for DataItem type objects.
 */
public class DataItemValidationResult {
    public static final String STATUS_SUCCEESS = "success";
    public static final String STATUS_ERROR = "error";
    public static final String STATE_SUCCEEDED = "SUCCEEDED";
    public static final String STATE_FAILED = "FAILED";

    public static final String TAG_MACHINE = "machine";
    public static final String TAG_MACHINES = "machines";
    public static final String TAG_DATAITEMS = "dataItems";
    public static final String TAG_DATAITEM = "dataItem";
    public static final String TAG_PATH = "path";
    public static final String TAG_STATUS = "status";
    public static final String TAG_STATE = "validationState";
    public static final String TAG_MESSAGE = "message";

    private String message = null;
    private String dataItem = null;
    private String dataPath = null;

    private boolean valid = false;

    /**
     * Constructs a DataItemValidationResult object.
     *
     * @param dataItem  the <code>DataItem</code> ID.
     * @param dataPath  the physical file path of the datastore this <code>DataItem</code> represents.
     * @throws Exception
     */

    public DataItemValidationResult(String dataItem, String dataPath) throws Exception {
        this.dataItem = dataItem;
        this.dataPath = dataPath;
    }

    /**
     * Gets the data path for the associated data item
     *
     * @return Path of the data item
     */

    public String getDataPath() {
        return dataPath;
    }

    /**
     * Gets the data item ID
     *
     * @return ID of the data item
     */

    public String getDataItem() {
        return dataItem;
    }

    /**
     * Gets the message for the data item
     *
     * @return Message for the associated data item
     */

    public String getMessage() {
        return message;
    }

    public void putMessage(String msg) {
        this.message = msg;
    }

    /**
     * Indicates if the site data items are valid
     *
     * @return True if the data items are valid, else false
     */

    public boolean isValid() {
        return valid;
    }

    public void putIsValid(boolean isVal) {
        this.valid = isVal;
        if (message == null) {
            message = strings[12] + (isVal ? strings[10] : strings[11]);
        }
    }

    /**
     * Gets this object as <code>JSONObject</code>.
     *
     * @return The JSON representation.
     */

    public JSONObject toJSON() {

        JSONObject root = new JSONObject();

        root.put(strings[0], dataItem);

        root.put(strings[3], dataPath);

        root.put(strings[1], (valid ? STATE_SUCCEEDED : STATE_FAILED));

        root.put(strings[2], message);
        return root;
    }

    /**
     * Converts the JSONObject to DataItemValidationResult
     *
     * @param dataItem   Json object to convert.
     * @return The converted result
     * @throws Exception
     */

    public static DataItemValidationResult fromJSON(JSONObject dataItem) throws Exception {
        Args.checkForNull(dataItem);
        DataItemValidationResult result = new DataItemValidationResult(dataItem.getString(strings[7]),
                dataItem.getString(strings[5]));
        if (dataItem.getString(strings[6]).equalsIgnoreCase(strings[9])) {
            result.putIsValid(true);
        } else {
            result.putIsValid(false);
        }
        String message = dataItem.optString(strings[8]);
        if (!message.isEmpty())
            result.putMessage(message);

        return result;
    }

    /**
     * Converts the JSON object which contains a list of data items
     * to List of DataItemValidationResult
     *
     * @param dataItemResults  Json object which contains a list of data items
     * @return List of DataItemValidationResult
     * @throws Exception
     */

    public static List<DataItemValidationResult> convertFromJSON(JSONObject dataItemResults) throws Exception {
        Args.checkForNull(dataItemResults);
        List<DataItemValidationResult> valResults = new ArrayList<DataItemValidationResult>();
        JSONArray dataItems = dataItemResults.getJSONArray(strings[4]);
        for (int i = 0; i < dataItems.length(); i++) {
            valResults.add(fromJSON(dataItems.getJSONObject(i)));
        }

        return valResults;
    }

    /**
     * Gets this machine validation details as <code>JSONObject</code> for List of DataitemValidationResult
     *
     * @param dataItemsResults   List of datastore validation results to be converted.
     * @param machineUrlBase     The machine the results belong to.
     * @return The JSON representation.
     */

    public static JSONObject convertToJSON(List<DataItemValidationResult> dataItemsResults, String machineUrlBase) {
        boolean isSuccess = true;
        JSONArray itemsArray = new JSONArray();
        Iterator it = dataItemsResults.iterator();
        DataItemValidationResult result;

        while (it.hasNext()) {
            result = (DataItemValidationResult) it.next();
            itemsArray.put(result.toJSON());
            if (!result.isValid()) {
                isSuccess = false;
            }
        }
        JSONObject machine = new JSONObject();
        machine.put(strings[15], machineUrlBase);
        machine.put(strings[17], isSuccess ? strings[13] : strings[16]);
        machine.put(strings[14], itemsArray);
        return machine;
    }

    /**
     * Converts the the list of DataItemValidationResult.
     *
     * @param itemValResults The validation results.
     * @param machineUrlBase The machine the results belong to.
     * @return List of DataItemValidationResult in readable string format
     */

    public static String convertToString(List<DataItemValidationResult> itemValResults, String machineUrlBase) {
        boolean isSuccess = true;
        StringBuilder buf = new StringBuilder("");
        Iterator it = itemValResults.iterator();
        DataItemValidationResult result;

        while (it.hasNext()) {
            result = (DataItemValidationResult) it.next();
            if (!result.isValid()) {
                buf.append(result.toString()).append("\n");
                isSuccess = false;
            }
        }
        String resultText = buf.toString();
        if (!isSuccess) {
            resultText = AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params(machineUrlBase, resultText).message();
        }
        return resultText;
    }

    /**
     * Converts the Json object to DataItemValidationResult.
     *
     * @param json The JSON object to convert.
     * @return DataItemValidationResult
     * @throws Exception
     */
    public static DataItemValidationResult convertFromJSON1(JSONObject json) throws Exception {
        Args.checkForNull(json);
        List<DataItemValidationResult> valResults = convertFromJSON(json);
        return valResults.get(0);
    }

    /**
     * Converts the DataItemValidationResult to Json object.
     *
     * @param res The result to convert.
     * @param machineUrlBase The machine the result belongs to.
     * @return Json object
     */
    public static JSONObject convertToJSON1(DataItemValidationResult res, String machineUrlBase) {
        List<DataItemValidationResult> resLst = new ArrayList<DataItemValidationResult>();
        resLst.add(res);
        return convertToJSON(resLst, machineUrlBase);
    }

    /**
     * Gets list of all invalid DataItemValidationResult from list of DataItemValidationResult
     *
     * @param dataItemsValResults The results to filter.
     * @return List of all invalid DataItemValidationResult
     */
    public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> dataItemsValResults) {
        List<DataItemValidationResult> invalids = new ArrayList<DataItemValidationResult>();
        if (dataItemsValResults == null || dataItemsValResults.size() <= 0)
            return invalids;
        Iterator it = dataItemsValResults.iterator();
        DataItemValidationResult result;
        while (it.hasNext()) {
            result = (DataItemValidationResult) it.next();
            if (!result.isValid())
                invalids.add(result);
        }
        return invalids;
    }

    @Override
    public String toString() {
        if (!valid) {
            return AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(dataItem, dataPath, message).message();

        }
        return AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED.params(dataItem).message();
    }

    private static final String[] strings;

    static {
        // encoded string table, decoded by XOR with a repeating five-value key
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        int[] key = {54, 110, 27, 100, 74};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % 5]);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
