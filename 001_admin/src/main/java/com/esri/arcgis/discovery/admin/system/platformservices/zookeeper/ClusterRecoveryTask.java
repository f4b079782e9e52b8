/*
 * Restarts a platform service some minutes after it was stopped, run as a task that waits out the
 * rest of that delay. The wait comes from the service's own JSON settings and falls back to 4
 * minutes if they cannot be read. The task then asks the shared PlatformServicesManager to start
 * the service again, logging the start and end of the recovery.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.logging.Level;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

class ClusterRecoveryTask implements Runnable{
  final ZooKeeperConfig zooKeeperConfig;
  final PlatformService sparkService;
  /**
   * Moment the service was stopped; run() mutates this Calendar in place by adding the delay, so
   * the caller's object ends up holding the planned restart time.
   */
  final Calendar localDateTimeStopped;
  final PlatformServicesManager psManager;
  /**
   * Decoded at class load; entries 0 and 1 are the JSON keys for the delay and entry 2 is the
   * debug text logged when the restart fails.
   */
  private static final String[]strings;
  static{
    // each entry is XOR-decoded with a five-value rotating key
    String[]tmp=new String[3];
    char[]cs="".toCharArray();
    int j=0;
    if(cs.length>0)
    do{
      char c;
      switch(j%5){case 0:
        c='X';
        break;
      case 1:
        c='\031';
        break;
      case 2:
        c='K';
        break;
      case 3:
        c='\013';
        break;
      default:
        c='l';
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
        c='X';
        break;
      case 1:
        c='\031';
        break;
      case 2:
        c='K';
        break;
      case 3:
        c='\013';
        break;
      default:
        c='l';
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
        c='X';
        break;
      case 1:
        c='\031';
        break;
      case 2:
        c='K';
        break;
      case 3:
        c='\013';
        break;
      default:
        c='l';
      }
      cs[j]^=c;
      j++;
    }while(j<cs.length);
    tmp[2]=(new java.lang.String(cs)).intern();
    strings=tmp;
  }
  ClusterRecoveryTask(ZooKeeperConfig config,PlatformService sparkService,Calendar localDateTimeStopped,PlatformServicesManager psManager){
    this.zooKeeperConfig=config;
    this.sparkService=sparkService;
    this.localDateTimeStopped=localDateTimeStopped;
    this.psManager=psManager;
  }
  @Override
  public void run(){
    try{
      // Default delay, kept whenever reading the configured value throws for any reason, such as a
      // missing key or a non-integer value.
      int mins=4;
      try{
        mins=sparkService.toJSON().getJSONObject(strings[0]).getInt(strings[1]);
      }catch(Throwable t){
        ZooKeeperConfig.logger.debug(t);
      }
      ZooKeeperConfig.logger.log(Level.INFO,AgsadminLogCode.ZK_RECOVER_CLUSTER_BEGIN.params(Integer.valueOf(mins)),new String[0]);
      // The delay counts from the stop time, not from now: stopped at 10:00 with 4 minutes and run
      // at 10:01 gives a restart time of 10:04.
      localDateTimeStopped.add(Calendar.MINUTE,mins);
      // Sleeps about 3 minutes in that example; if the restart time has already passed, the
      // duration is negative and Guava returns at once. An interrupt does not cut the wait short;
      // it is restored on the thread afterwards.
      Uninterruptibles.sleepUninterruptibly(localDateTimeStopped.getTimeInMillis()-System.currentTimeMillis(),TimeUnit.MILLISECONDS);
      psManager.startService(sparkService.getId());
      ZooKeeperConfig.logger.log(Level.INFO,AgsadminLogCode.ZK_RECOVER_CLUSTER_DONE,new String[0]);
    }catch(AdminException ae){
      ZooKeeperConfig.logger.debug(strings[2]);
      ZooKeeperConfig.logger.debug(ae);
    }
  }
}
