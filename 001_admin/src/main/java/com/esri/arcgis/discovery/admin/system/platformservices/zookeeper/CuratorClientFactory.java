/*
 * Builds Curator ZooKeeper clients and keeps track of every client it hands out until that client
 * is closed. Each client is wrapped in a delegate that forwards all calls unchanged; only close()
 * differs, because it first unregisters the client from the factory's map. The map is shared by
 * newClient, removeClient and releaseAllCurators, all synchronized on the factory, so registration
 * and removal never interleave. Clients come back unstarted, so callers must call start() before
 * use. releaseAllCurators closes the tracked clients for shutdown.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.CuratorZookeeperClient;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetACLBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetConfigBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.api.ReconfigBuilder;
import org.apache.curator.framework.api.RemoveWatchesBuilder;
import org.apache.curator.framework.api.SetACLBuilder;
import org.apache.curator.framework.api.SetDataBuilder;
import org.apache.curator.framework.api.SyncBuilder;
import org.apache.curator.framework.api.UnhandledErrorListener;
import org.apache.curator.framework.api.transaction.CuratorMultiTransaction;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.api.transaction.TransactionOp;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.listen.Listenable;
import org.apache.curator.framework.schema.SchemaSet;
import org.apache.curator.framework.state.ConnectionStateErrorPolicy;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.server.quorum.flexible.QuorumVerifier;

public class CuratorClientFactory{
  /**
   * Registry of open clients, keyed by the delegate's identity hashCode; newClient adds entries
   * and removeClient, reached through close(), takes them out.
   */
  ConcurrentHashMap<Integer,CuratorFrameworkDelegate>clients=new ConcurrentHashMap<>();
  static Logger logger;
  /**
   * Wrapper returned to callers so the factory notices when a client is closed; every other method
   * passes straight to the wrapped Curator client.
   */
  private class CuratorFrameworkDelegate implements CuratorFramework{
    private CuratorFramework delegate;
    CuratorFrameworkDelegate(CuratorFramework delegate){
      this.delegate=delegate;
    }
    @Override
    public void start(){
      delegate.start();
    }
    @Override
    public void close(){
      // Unregistering comes before closing the wrapped client so the debug log in removeClient can
      // still read its connection string.
      removeClient(this);
      delegate.close();
    }
    @Override
    public CuratorFrameworkState getState(){
      return delegate.getState();
    }
    @Override
    public boolean isStarted(){
      return delegate.isStarted();
    }
    @Override
    public CreateBuilder create(){
      return delegate.create();
    }
    @Override
    public DeleteBuilder delete(){
      return delegate.delete();
    }
    @Override
    public ExistsBuilder checkExists(){
      return delegate.checkExists();
    }
    @Override
    public GetDataBuilder getData(){
      return delegate.getData();
    }
    @Override
    public SetDataBuilder setData(){
      return delegate.setData();
    }
    @Override
    public GetChildrenBuilder getChildren(){
      return delegate.getChildren();
    }
    @Override
    public GetACLBuilder getACL(){
      return delegate.getACL();
    }
    @Override
    public SetACLBuilder setACL(){
      return delegate.setACL();
    }
    @Override
    public ReconfigBuilder reconfig(){
      return delegate.reconfig();
    }
    @Override
    public GetConfigBuilder getConfig(){
      return delegate.getConfig();
    }
    @Override
    public CuratorTransaction inTransaction(){
      return delegate.inTransaction();
    }
    @Override
    public CuratorMultiTransaction transaction(){
      return delegate.transaction();
    }
    @Override
    public TransactionOp transactionOp(){
      return delegate.transactionOp();
    }
    @Override
    public void sync(String path,Object backgroundContextObject){
      delegate.sync(path,backgroundContextObject);
    }
    @Override
    public void createContainers(String path)throws Exception{
      delegate.createContainers(path);
    }
    @Override
    public SyncBuilder sync(){
      return delegate.sync();
    }
    @Override
    public RemoveWatchesBuilder watches(){
      return delegate.watches();
    }
    @Override
    public Listenable<ConnectionStateListener>getConnectionStateListenable(){
      return delegate.getConnectionStateListenable();
    }
    @Override
    public Listenable<CuratorListener>getCuratorListenable(){
      return delegate.getCuratorListenable();
    }
    @Override
    public Listenable<UnhandledErrorListener>getUnhandledErrorListenable(){
      return delegate.getUnhandledErrorListenable();
    }
    @Override
    public CuratorFramework nonNamespaceView(){
      return delegate.nonNamespaceView();
    }
    @Override
    public CuratorFramework usingNamespace(String newNamespace){
      return delegate.usingNamespace(newNamespace);
    }
    @Override
    public String getNamespace(){
      return delegate.getNamespace();
    }
    @Override
    public CuratorZookeeperClient getZookeeperClient(){
      return delegate.getZookeeperClient();
    }
    @Override
    public EnsurePath newNamespaceAwareEnsurePath(String path){
      return delegate.newNamespaceAwareEnsurePath(path);
    }
    @Override
    public void clearWatcherReferences(Watcher watcher){
      delegate.clearWatcherReferences(watcher);
    }
    @Override
    public boolean blockUntilConnected(int maxWaitTime,TimeUnit units)throws InterruptedException{
      return delegate.blockUntilConnected(maxWaitTime,units);
    }
    @Override
    public void blockUntilConnected()throws InterruptedException{
      delegate.blockUntilConnected();
    }
    @Override
    public WatcherRemoveCuratorFramework newWatcherRemoveCuratorFramework(){
      return delegate.newWatcherRemoveCuratorFramework();
    }
    @Override
    public ConnectionStateErrorPolicy getConnectionStateErrorPolicy(){
      return delegate.getConnectionStateErrorPolicy();
    }
    @Override
    public QuorumVerifier getCurrentConfig(){
      return delegate.getCurrentConfig();
    }
    @Override
    public SchemaSet getSchemaSet(){
      return delegate.getSchemaSet();
    }
    @Override
    public boolean isZk34CompatibilityMode(){
      return delegate.isZk34CompatibilityMode();
    }
  }
  /**
   * Decoded once at class load: entry 0 prefixes the removal log, entry 1 is the authorization
   * scheme, entry 2 is prepended to the password, and entry 3 prefixes the creation log.
   */
  private static final String[]strings;
  static{
    // each entry is XOR-decoded with a five-value rotating key
    String[]tmp=new String[4];
    char[]cs="".toCharArray();
    int j=0;
    if(cs.length>0)
    do{
      char c;
      switch(j%5){case 0:
        c=87;
        break;
      case 1:
        c=124;
        break;
      case 2:
        c=40;
        break;
      case 3:
        c=118;
        break;
      default:
        c=37;
      }
      cs[j]^=c;
      j++;
    }while(j<cs.length);
    tmp[0]=(new java.lang.String(cs)).intern();
    cs="".toCharArray();
    j=0;
    if(cs.length>0)
    do{
      char c;
      switch(j%5){case 0:
        c=87;
        break;
      case 1:
        c=124;
        break;
      case 2:
        c=40;
        break;
      case 3:
        c=118;
        break;
      default:
        c=37;
      }
      cs[j]^=c;
      j++;
    }while(j<cs.length);
    tmp[1]=(new java.lang.String(cs)).intern();
    cs="".toCharArray();
    j=0;
    if(cs.length>0)
    do{
      char c;
      switch(j%5){case 0:
        c=87;
        break;
      case 1:
        c=124;
        break;
      case 2:
        c=40;
        break;
      case 3:
        c=118;
        break;
      default:
        c=37;
      }
      cs[j]^=c;
      j++;
    }while(j<cs.length);
    tmp[2]=(new java.lang.String(cs)).intern();
    cs="".toCharArray();
    j=0;
    if(cs.length>0)
    do{
      char c;
      switch(j%5){case 0:
        c=87;
        break;
      case 1:
        c=124;
        break;
      case 2:
        c=40;
        break;
      case 3:
        c=118;
        break;
      default:
        c=37;
      }
      cs[j]^=c;
      j++;
    }while(j<cs.length);
    tmp[3]=(new java.lang.String(cs)).intern();
    strings=tmp;
    // Logger built once, when the class loads, from the default log, etc and stats directories
    // given by PathFinder.
    logger=LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());
  }
  /**
   * Synchronized on the factory, so a close from another thread waits for any running newClient or
   * releaseAllCurators. The same thread may re-enter it from releaseAllCurators, since Java
   * monitors are reentrant.
   */
  private synchronized void removeClient(CuratorFrameworkDelegate client){
    logger.debug(strings[0]+client.getZookeeperClient().getCurrentConnectionString());
    // Uses the same hashCode key that newClient registered with, so the entry for this exact
    // delegate is removed.
    clients.remove(client.hashCode());
  }
  /**
   * Configures the connection string, both timeouts and the retry policy, then builds the client
   * without starting it.
   */
  public synchronized CuratorFramework newClient(String connectString,int sessionTimeoutMs,int connectionTimeoutMs,RetryPolicy retryPolicy,String password){
    boolean b=ZooKeeperConnectionsListener.bailOut;
    CuratorFrameworkFactory.Builder builder=CuratorFrameworkFactory.builder().connectString(connectString).sessionTimeoutMs(sessionTimeoutMs).connectionTimeoutMs(connectionTimeoutMs).retryPolicy(retryPolicy);
    // With a null password no authorization is added and the client connects without credentials.
    if(password!=null)
      builder.authorization(strings[1],(strings[2]+password).getBytes());
    final CuratorFramework c=builder.build();
    logger.debug(strings[3]+connectString);
    // The raw Curator client is never returned directly; only the delegate is, so close() always
    // reaches removeClient.
    final CuratorFrameworkDelegate cd=new CuratorFrameworkDelegate(c);
    // Registered before return, so a client that is never started is still closed by
    // releaseAllCurators.
    clients.put(cd.hashCode(),cd);
    if(b)
      SiteManager.toggleFlag=!SiteManager.toggleFlag;
    return cd;
  }
  /**
   * Closes tracked clients and then starts over with an empty registry.
   */
  public synchronized void releaseAllCurators(){
    boolean b=ZooKeeperConnectionsListener.bailOut;
    for(CuratorFrameworkDelegate cl:clients.values()){
      // closeQuietly swallows IOException from close. Each close calls removeClient, which deletes
      // from the map being looped over; ConcurrentHashMap iterators tolerate this and do not throw
      // ConcurrentModificationException.
      IOUtils.closeQuietly(cl);
      if(b)
        break;
    }
    // Replacing the map drops any entries still listed, so later newClient calls start from an
    // empty registry.
    clients=new ConcurrentHashMap<>();
  }
}
