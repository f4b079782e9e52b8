/*
 * Filters directory listings to the file names that start with a fixed prefix decoded when the
 * class loads. The directory argument is ignored, and the match is case-sensitive.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.io.File;
import java.io.FilenameFilter;

class FilePrefixFilter implements FilenameFilter{
  final ZooKeeperConfig zooKeeperConfig;
  private static final String prefix;
  static{
    // XOR-decoded with a five-value rotating key
    char[] cs="".toCharArray();
    int i=0;
    if(cs.length>0)
    do{
      char c;
      switch(i%5){case 0:
        c=21;
        break;
      case 1:
        c='T';
        break;
      case 2:
        c='h';
        break;
      case 3:
        c='\u001a';
        break;
      default:
        c=',';
      }
      cs[i]^=c;
      i++;
    }while(i<cs.length);
    prefix=(new java.lang.String(cs)).intern();
  }
  FilePrefixFilter(ZooKeeperConfig config){
    zooKeeperConfig=config;
  }
  @Override
  public boolean accept(File dir,String name){
    // Only the start of the name is compared, so any suffix or extension after the prefix is
    // accepted.
    return name.startsWith(prefix);
  }
}
