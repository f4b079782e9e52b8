/*
 * Stand-in for the native engine's GP server helper. It keeps the job registry (the status and message of each
 * job, one file per job) under the registry folder it is given, and each job's request and result under
 * <jobs folder>/<service name><dir name>/<job id>/. Binary messages and cloud job stores need the engine,
 * which is not here.
 */
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPServerHelper {
	private static final Pattern BODY_ELEMENT = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?([\\w.-]+)");
	private static final Pattern JOB_ID = Pattern.compile("<(?:\\w+:)?JobID>([^<]*)<");
	private File registryDir;
	private File jobsDir;

	public void initJobDir(String jobRegistryPath, String jobsDirPath, String serviceName, String dirName) throws IOException {
		registryDir = new File(jobRegistryPath);
		jobsDir = new File(jobsDirPath, serviceName.toLowerCase() + dirName);
		Files.createDirectories(registryDir.toPath());
	}

	public void initJobStore(String jobStore, String serviceName, String dirName) throws IOException {
		throw new AutomationException(0, "cloud job store needs the native engine");
	}

	public String getStringJobDefinition(String jobID) throws IOException {
		return new String(getBinaryJobDefinition(jobID), StandardCharsets.UTF_8);
	}

	public byte[] getBinaryJobDefinition(String jobID) throws IOException {
		return Files.readAllBytes(jobFile(jobID, "request").toPath());
	}

	// the REST definition is kept as five lines: resource, operation, input, output format, request properties
	public void getRESTJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput,
			String[] outputFormat, String[] requestProperties) throws IOException {
		List<String> lines = Files.readAllLines(jobFile(jobID, "request").toPath(), StandardCharsets.UTF_8);
		String[][] outs = {resourceName, operationName, operationInput, outputFormat, requestProperties};
		for (int i = 0; i < outs.length; i++) {
			if (outs[i] != null && outs[i].length > 0) {
				outs[i][0] = i < lines.size() ? lines.get(i) : null;
			}
		}
	}

	public int getJobStatus(String jobID) throws IOException {
		List<String> lines = Files.readAllLines(registryFile(jobID).toPath(), StandardCharsets.UTF_8);
		return Integer.parseInt(lines.get(0).trim());
	}

	public String getStringRequestMessageType(String request) {
		Matcher m = BODY_ELEMENT.matcher(request);
		return m.find() ? m.group(1) : null;
	}

	public String getBinaryRequestMessageType(byte[] request) throws IOException {
		throw new AutomationException(0, "binary messages need the native engine");
	}

	public String getJobIDFromStringResponse(String response) {
		Matcher m = JOB_ID.matcher(response);
		return m.find() ? m.group(1) : null;
	}

	public String getJobIDFromBinaryResponse(byte[] response) throws IOException {
		throw new AutomationException(0, "binary messages need the native engine");
	}

	public void writeStringJobResult(String jobID, String result) throws IOException {
		writeBinaryJobResult(jobID, result.getBytes(StandardCharsets.UTF_8));
	}

	public void writeBinaryJobResult(String jobID, byte[] result) throws IOException {
		write(jobFile(jobID, "result"), result);
	}

	public void writeRESTJobResult(String jobID, String responseProperties, byte[] result) throws IOException {
		write(jobFile(jobID, "response"), String.valueOf(responseProperties).getBytes(StandardCharsets.UTF_8));
		writeBinaryJobResult(jobID, result);
	}

	public void writeJobStatusAndMessage(String jobID, int status, String message) throws IOException {
		write(registryFile(jobID), (status + "\n" + (message == null ? "" : message)).getBytes(StandardCharsets.UTF_8));
	}

	private File registryFile(String jobID) throws IOException {
		if (registryDir == null) {
			throw new AutomationException(0, "job directory not initialized");
		}
		return new File(registryDir, jobID);
	}

	private File jobFile(String jobID, String name) throws IOException {
		if (jobsDir == null) {
			throw new AutomationException(0, "job directory not initialized");
		}
		return new File(new File(jobsDir, jobID), name);
	}

	private static void write(File file, byte[] data) throws IOException {
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), data);
	}
}
