/*
 * Serializable value object for one server directory: path, url, description and type. The
 * constructor rejects a null path or type through Args.checkForNull, while url and description may
 * be null; the setters repeat no checks, so null can be stored later.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;

public class ServerDirectory implements Serializable
{
  /**
   * Fixed version id so serialized instances stay compatible between sender and receiver.
   */
  private static final long serialVersionUID = 1L;
  private String path = null;
  private String url = null;
  private String description = null;
  private ServerDirectoryType type = null;
  /**
   * Labels passed to Args.checkForNull: index 0 for path, index 1 for type, unmasked once at class
   * load.
   */
  private static final String[] checkMessages = { decode(""), decode("") };
  
  // Reverses the XOR masking applied to the string constants
  private static String decode(String masked)
  {
    // Each char is XORed with one of five keys picked by index mod 5, so index 6 uses the second
    // key; applying the same keys again restores the input.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 12; break;
        case 1: mask = 15; break;
        case 2: mask = 117; break;
        case 3: mask = 113; break;
        default: mask = 120; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
  
  public ServerDirectory(String path, String url, String description, ServerDirectoryType type) {
    Args.checkForNull(checkMessages[0], path);
    Args.checkForNull(checkMessages[1], type);
    this.path = path;
    this.url = url;
    this.description = description;
    this.type = type;
  }
  
  public String getPath() { return this.path; }
  
  public void setPath(String path) {
    this.path = path;
  }
  
  public String getUrl() { return this.url; }
  
  public void setUrl(String url) {
    this.url = url;
  }
  
  public String getDescription() { return this.description; }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public ServerDirectoryType getType() { return this.type; }
  
  public void setType(ServerDirectoryType type) {
    this.type = type;
  }
}
