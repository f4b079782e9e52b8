/*
 * Runs each job call on one daemon worker thread that owns a single GPServerHelper. The thread
 * factory gives the executor a WorkerThread, which initializes the server engine, creates the
 * helper and stores it in helperHolder before it takes any task. Each public method packs its
 * arguments into a private Callable, submits it and blocks on Future.get. Calls from many callers
 * therefore run one at a time in submission order, and a helper failure reaches the caller wrapped
 * in an ExecutionException. Each task reads the helper from helperHolder and picks the string,
 * binary or REST helper call from the fields its constructor set.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.server.GPServerHelper;
import com.esri.arcgis.system.EngineInitializer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class GPServerHelperWrapper
{
	/**
	 * One thread means every task sees the same helper instance and no two helper calls overlap;
	 * the daemon flag keeps this thread from holding the JVM open.
	 */
	private ExecutorService                 executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
	private final static String unusedText = decode("", 88, 31, 122, 18, 117);
	/**
	 * Set only inside WorkerThread.run, so get() returns the helper only on the executor's thread,
	 * where every task runs; being inheritable, threads started from that thread would see the
	 * same instance.
	 */
	private final static ThreadLocal<GPServerHelper> helperHolder = new InheritableThreadLocal<GPServerHelper>();
	
	// Reverses the XOR masking applied to embedded string literals
	private static String decode(String text, int... key)
	{
		char[] chars = text.toCharArray();
		for ( int index = 0; index < chars.length; index++ )
		{
			// The key repeats by index modulo its length: with a five-value key, index 5 is masked
			// with key[0] again and index 7 with key[2].
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		// intern() makes equal results share one String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Wraps the runnable the executor supplies (its worker loop) so per-thread setup happens
	 * before that loop runs any task.
	 */
	private class WorkerThread extends Thread
	{
		public WorkerThread(Runnable r)
		{
			super(r);
			setDaemon(true);
		}
		public void run()
		{
			try
			{
				// Order matters: the engine is initialized and the helper stored on this thread
				// before super.run() starts the executor loop, so no task can read the holder
				// before it is filled.
				EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
				GPServerHelper helper = new GPServerHelper();
				helperHolder.set(helper);
				super.run();
			}
			catch(Throwable unexpected)
			{
				// Any setup or loop failure is rethrown unchecked, which ends this thread.
				throw new RuntimeException(unexpected);
			}
		}
	}
	
	/**
	 * The executor's only source of threads, so every thread it starts is a WorkerThread and does
	 * its own engine setup and helper creation.
	 */
	private class DaemonThreadFactory implements ThreadFactory
	{
	    /**
	     * Every thread from this factory gets this same name.
	     */
	    private final static String threadName    = decode("", 32, 80, 20, 93, 37);

		public Thread newThread(Runnable task)
		{
			WorkerThread thread = new WorkerThread(task);
			thread.setName(threadName);
			thread.setDaemon(true);
			return thread;
		}
	}
	
    public void cleanup()
    {
        // Interrupts the worker and drops tasks still queued; any later call submits to a
        // shut-down executor and gets a RejectedExecutionException.
        executor.shutdownNow();
     }
	
	public void initialize(String serviceName, String jobRegPath, String jobsDirPath) throws Exception
	{
		// The task constructor runs its argument checks on the calling thread before submission;
		// get() then waits for the helper's job-directory setup and rethrows any helper failure as
		// an ExecutionException.
		Future<Void> future = executor.submit(new InitJobTask(serviceName, jobRegPath, jobsDirPath));
		future.get();
	}
	
	public void initialize(String serviceName, String jobStore) throws Exception
	{
		// Same flow as the directory form, but the task takes its job-store branch because its
		// jobsDirectoryPath stays null.
		Future<Void> future = executor.submit(new InitJobTask(serviceName, jobStore));
		future.get();
	}
	
    public String getRequestMessageType(String request) throws Exception
    {
        // The String and byte[] overloads differ only in which task field is filled; the task
        // chooses the matching helper call.
        Future<String> returnValue = executor.submit(new GetRequestMessageTypeTask(request));
        return returnValue.get();
    }
    
    public String getRequestMessageType(byte[] request) throws Exception
    {
        Future<String> returnValue = executor.submit(new GetRequestMessageTypeTask(request));
        return returnValue.get();
    }
    
    public String getJobIDFromResponse(String response) throws Exception
    {
        // The task runs its null check on the response in its constructor, on this thread, before
        // anything is queued.
        Future<String> returnValue = executor.submit(new GetJobIdTask(response));
        return returnValue.get();
    }
    
    public String getJobIDFromResponse(byte[] response) throws Exception
    {
        Future<String> returnValue = executor.submit(new GetJobIdTask(response));
        return returnValue.get();
    }
    
    public void writeJobResult(String jobID, String result) throws Exception
    {
        Future<Void> future = executor.submit(new WriteJobResultTask(jobID, result));
        
        future.get();
    }
    
    public void writeJobResult(String jobID, byte[] result) throws Exception
    {
        Future<Void> future = executor.submit(new WriteJobResultTask(jobID, result));
        
        future.get();
    }
    
    public void writeJobResult(String jobID, String responseProperties, byte[] result) throws Exception
    {
        // The REST form carries responseProperties in the task's string field and the result bytes
        // in its byte field.
        Future<Void> future = executor.submit(new WriteJobResultTask(jobID, responseProperties, result));
        
        future.get();
    }
    
    public String getStringJobDefinition(String jobID) throws Exception
    {
        Future<String> returnValue = executor.submit(new GetStringDefinitionTask(jobID));
        return returnValue.get();
    }
    
    public byte[] getBinaryJobDefinition(String jobID) throws Exception
    {
        Future<byte[]> returnValue = executor.submit(new GetBinaryDefinitionTask(jobID));
        return returnValue.get();
    }
    
    public void getRestJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput, String[] outputFormat, String[] requestProperties) throws Exception
    {
        // The task keeps these array references, not copies, so anything the helper stores into
        // them is visible to the caller once get() returns.
        Future<Void> future = executor.submit(new GetRestDefinitionTask(jobID, resourceName, operationName, operationInput, outputFormat, requestProperties));
        
        future.get();
    }
    
    public void writeJobStatusAndMessage(String jobID, String serviceName, int status, String message) throws Exception
    {
        // Only jobID, status and message go into the task.
        Future<Void> future = executor.submit(new WriteJobStatusTask(jobID, status, message));
        
        future.get();
    }
        
    public int getJobStatus(String jobID) throws Exception
    {
        Future<Integer> returnValue = executor.submit(new GetJobStatusTask(jobID));
        // The boxed Integer from the task is unboxed here.
        return returnValue.get().intValue();
    }
	
	/**
	 * Serves two modes chosen by constructor: the three-argument form fills the registry and
	 * jobs-directory paths, the two-argument form fills only the job store path.
	 */
	private class InitJobTask implements Callable<Void>
	{
		private String jobRegistryPath = null;
		private String jobsDirectoryPath = null;
		private String serviceName = null;
		private String jobStorePath = null;
		/**
		 * Entry 0 names the directory in the job-directory mode; entry 1 is lowercased for the
		 * job-store mode, along with the service name.
		 */
		private final static String dirNames[] = {decode("", 62, 41, 87, 76, 87), decode("", 62, 41, 87, 76, 87)};
		
		public InitJobTask(String serviceName, String jobRegistryPath, String jobsDirectoryPath)
		{
			Args.checkForNull(jobRegistryPath);
			Args.checkForNull(jobsDirectoryPath);
			Args.checkForNull(serviceName);
			
			this.jobRegistryPath = jobRegistryPath;
			this.jobsDirectoryPath = jobsDirectoryPath;
			this.serviceName = serviceName;
		}
		
		public InitJobTask(String serviceName, String jobStore)
		{
			Args.checkForNull(serviceName);
			Args.checkForNull(jobStore);
			
			this.serviceName = serviceName;
			this.jobStorePath = jobStore;
		}
		
		public Void call() throws Exception
		{
			GPServerHelper helper = helperHolder.get();
			// jobsDirectoryPath is set only by the three-argument constructor, so this test alone
			// selects the directory mode; otherwise jobStorePath is the field that was filled.
			if ( jobsDirectoryPath != null )
			{
			    helper.initJobDir(jobRegistryPath, jobsDirectoryPath, serviceName, dirNames[0]);
			    return null;
			}
			//try JobStore
			helper.initJobStore(jobStorePath, serviceName.toLowerCase(), dirNames[1].toLowerCase());
			
			return null;
		}
	}
	
	/**
	 * Fetches the job definition as text; only the job id is checked, in the constructor.
	 */
	private class GetStringDefinitionTask implements Callable<String>
    {
        private String jobId = null;
        
        public GetStringDefinitionTask(String jobId)
        {
            Args.checkForNull(jobId);
            this.jobId = jobId;
        }
        
        public String call() throws Exception
        {
            GPServerHelper helper = helperHolder.get();
            return helper.getStringJobDefinition(jobId);
        }
    }
    
    /**
     * Binary counterpart of GetStringDefinitionTask, with the same single job id check.
     */
    private class GetBinaryDefinitionTask implements Callable<byte[]>
    {
        private String jobId = null;
        
        public GetBinaryDefinitionTask(String jobId)
        {
            Args.checkForNull(jobId);
            this.jobId = jobId;
        }
        
        public byte[] call() throws Exception
        {
            GPServerHelper helper = helperHolder.get();
            return helper.getBinaryJobDefinition(jobId);
        }
    }
    
    /**
     * Only jobId is null-checked; the five arrays reach the helper exactly as received.
     */
    private class GetRestDefinitionTask implements Callable<Void>
    {
        private String jobId = null;
        private String[] resourceNames = null;
        private String[] operationNames = null;
        private String[] operationInputs = null;
        private String[] outputFormats = null;
        private String[] requestProperties = null;
        
        public GetRestDefinitionTask(String jobId, String[] resourceNames, String[] operationNames, String[] operationInputs, String[] outputFormat, String[] requestProperties)
        {
            Args.checkForNull(jobId);
            this.jobId = jobId;
            this.resourceNames = resourceNames;
            this.operationNames = operationNames;
            this.operationInputs = operationInputs;
            this.outputFormats = outputFormat;
            this.requestProperties = requestProperties;
        }
        
        public Void call() throws Exception
        {
            GPServerHelper helper = helperHolder.get();
            helper.getRESTJobDefinition(jobId, resourceNames, operationNames, operationInputs, outputFormats, requestProperties);
            return null;
        }
    }
	
	private class GetJobStatusTask implements Callable<Integer>
    {
        private String jobId = null;
        
        public GetJobStatusTask(String jobId)
        {
            Args.checkForNull(jobId);
            this.jobId = jobId;
        }
        
        public Integer call() throws Exception
        {
            GPServerHelper helper = helperHolder.get();
            // The int status is boxed so it fits Callable<Integer>.
            int status = helper.getJobStatus(jobId);
            return Integer.valueOf(status);
        }
    }
	
	/**
	 * Unlike the other tasks, these constructors accept null; the check happens in call(), on the
	 * worker thread.
	 */
	private class GetRequestMessageTypeTask implements Callable<String>
	{
	    private String requestString = null;
	    private byte[] requestBytes = null;
	    
	    public GetRequestMessageTypeTask(String request)
	    {
	        this.requestString = request;
	    }
	    
	    public GetRequestMessageTypeTask(byte[] request)
    {
        this.requestBytes = request;
    }
	    
	    public String call() throws Exception
	    {
	        GPServerHelper helper = helperHolder.get();
	        // The string form is tried first; because each constructor fills just one field, the
	        // exception is reached only when the chosen constructor got null.
	        if ( requestString != null )
	        {
	            return helper.getStringRequestMessageType(requestString);
	        }
	        if ( requestBytes != null )
            {
                return helper.getBinaryRequestMessageType(requestBytes);
            }
	        // This exception travels back to the caller inside the Future's ExecutionException.
	        throw new Exception(AgsadminLogCode.REQUEST_CANNOT_BE_NULL.message());
        }
	}
	
	/**
	 * Each constructor checks and fills only one of the two fields.
	 */
	private class GetJobIdTask implements Callable<String>
	{
	    private String responseString = null;
	    private byte[] responseBytes = null;
	    
	    public GetJobIdTask(String responseString) 
	    {
	        Args.checkForNull(responseString);
	        this.responseString = responseString;
        }
	    
	    public GetJobIdTask(byte[] responseBytes) 
        {
	        Args.checkForNull(responseBytes);
	        this.responseBytes = responseBytes;
        }
	    
	    public String call() throws Exception
	    {
	        GPServerHelper helper = helperHolder.get();
	        // responseString is non-null only after the string constructor, so falling through
	        // means the byte[] constructor was used.
	        if ( responseString != null )
	        {
                return helper.getJobIDFromStringResponse(responseString);
	        }
	        return helper.getJobIDFromBinaryResponse(responseBytes);
	    }
	}
	
	//Write Result String, Binary or REST
	private class WriteJobResultTask implements Callable<Void>
	{
	    /**
	     * Each constructor sets exactly one of the three flags below; the REST form also fills
	     * both resultString and resultBytes.
	     */
	    private String resultString = null;
	    private byte[] resultBytes = null;
	    private String jobId = null;
	    private boolean hasStringResult = false;
        private boolean hasRestResult = false;
        private boolean hasBinaryResult = false;
	    
	    public WriteJobResultTask(String jobId, String result)
	    {
	        Args.checkForNull(jobId);
	        this.jobId = jobId;
	        this.resultString = result;
	        hasStringResult = true;
	    }
	    
	    public WriteJobResultTask(String jobId, byte[] result)
        {
	        Args.checkForNull(jobId);
            this.jobId = jobId;
            this.resultBytes = result;
            hasBinaryResult = true;
        }
	    
	    public WriteJobResultTask(String jobId, String responseProperties, byte[] result)
        {
	        Args.checkForNull(jobId);
            this.jobId = jobId;
            this.resultString = responseProperties;
            this.resultBytes = result;
            hasRestResult = true;
        }
	    
	    public Void call() throws Exception
	    {
	        GPServerHelper helper = helperHolder.get();
	        // Flags are tested string, binary, then REST; since only one is ever true, the order
	        // has no effect.
	        if ( hasStringResult )
	        {
	            helper.writeStringJobResult(jobId, resultString);
	            return null;
	        }
            if ( hasBinaryResult )
            {
                helper.writeBinaryJobResult(jobId, resultBytes);
                return null;
            }
            if ( hasRestResult )
            {
                helper.writeRESTJobResult(jobId, resultString, resultBytes);
                return null;
            }
            
	        // No constructor leaves all flags false, so this return is not reached through them.
	        return null;
	    }
	}
	
	private class WriteJobStatusTask implements Callable<Void>
	{
	    /**
	     * Always overwritten by the constructor.
	     */
	    private int status = 4;
	    private String message = null;
	    private String jobId = null;
	    
	    public WriteJobStatusTask(String jobId, int status, String message)
	    {
	        Args.checkForNull(jobId);
	        this.jobId = jobId;
	        this.status = status;
	        this.message = message;
	    }
	    
	    public Void call() throws Exception
        {
	        GPServerHelper helper = helperHolder.get();
	        helper.writeJobStatusAndMessage(jobId, status, message);
            return null;
        }
	}
}
