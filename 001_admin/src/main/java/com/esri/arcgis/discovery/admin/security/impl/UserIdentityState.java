/*
 * Holds one identity's state: a role-to-users map, a property map, a role list and an owner name.
 * Role map and property keys are trimmed and lower-cased, so lookups ignore case and surrounding
 * spaces, while role list entries are kept as given. parseEntries fills the role map from a single
 * property string through addRoleUsers, and repeated roles merge their user lists.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class UserIdentityState {

  /**
   * Keys are normalized; each value list holds no duplicates.
   */
  private Map<String, List<String>> roleUsers = null;
  
  private Map<String, String> properties = null;
  
  private List<String> roles = null;
  
  private String owner = null;

  UserIdentityState() {
    super();
    // Calling clear here means no field is null after construction, except owner.
    this.clear();
  }
  
  /**
   * Fresh collections replace the old ones, so a list returned earlier by getRoles keeps its old
   * contents.
   */
  public void clear() {
    roleUsers = new HashMap<>();
    properties = new HashMap<>();
    roles = new ArrayList<>();
    owner = null;
  }
  
  void addRoleUsers(String rolename, List<String> usernames) {
    addToMap(rolename, usernames, roleUsers);
  }
  
  List<String> getRoleUsers(String rolename) {
    Args.checkForNull(rolename);
    // Returns null for an unknown role; " Admins " and "admins" find the same entry.
    return roleUsers.get(normalize(rolename));
  }
  
  void putProperty(String key, String value) {
    Args.checkForNull(key);
    Args.checkForNull(value);
    // A later put with the same normalized key replaces the earlier value.
    properties.put(normalize(key), value);
  }
  
  String getProperty(String key) {
    Args.checkForNull(key);
    return properties.get(normalize(key));
  }
  
  void addRoles(List<String> roles) {
    Args.checkForNull(roles);
    addUniqueRoles(this.roles, roles);
  }
  
  List<String> getRoles() {
    // Returns the live list, so caller changes alter this state.
    return roles;
  }
  
  void setOwner(String username) {
    Args.checkForNull(username);
    // Stored trimmed but with its case kept, unlike the map keys.
    owner = username.trim();
  }
  
  String getOwner() {
    return owner;
  }

  private void addToMap(String key, List<String> value, Map<String, List<String>> map) {
    Args.checkForNull(key);
    Args.checkForNull(value);
    String normalizedKey = normalize(key);
    // Creates the list on first use, so later calls add to it.
    if(map.get(normalizedKey) == null) {
      map.put(normalizedKey, new ArrayList<String>());
    }
    addUniqueRoles(map.get(normalizedKey), value);
  }
  
  @Override
  public String toString() {
    // Labels come from the string table; owner prints as null when unset.
    return strings[2] + roleUsers + strings[1] + properties + strings[0] + roles + strings[3]+ owner + '}';
  }

  private String normalize(String str) {
    // Uses the default locale for lower-casing; "  Editors " becomes "editors".
    return str.trim().toLowerCase();
  }
  
  private void addUniqueRoles(List<String> destination, List<String> source) {
    // A null list on either side is ignored without error.
    if(destination == null) return;
    if(source == null) return;
    for(String role : source) {
      // contains uses exact equality, so "Admin" and "admin" are both kept.
      if(!destination.contains(role)) {
        destination.add(role);
      }
    }
  }
  
  void parseEntries(String property){
    /** Each entry holds a role and its user list; entries that do not split into exactly two parts are skipped. */
    List<String> entries = StringUtil.tokenize(property, "");
    for(Iterator<String> iter = entries.iterator(); iter.hasNext();) {
      String entry = iter.next();
      List<String> tokens = StringUtil.tokenize(entry, "");
      if(tokens.size() == 2) {
        /** Add the role with associated users list. */
        addRoleUsers(tokens.get(0), StringUtil.tokenize(tokens.get(1), ""));
      }
    }
  }

/**
 * Filled once by the static block and used only to label the toString output.
 */
private static final String[] strings;
static 
{
	// Decodes the encoded string table by XOR with a repeating five-value mask
	String[] encoded = {"", "", "", ""};
	String[] decoded = new String[4];
	for (int index = 0; index < encoded.length; index++) {
		char[] chars = encoded[index].toCharArray();
		int pos = 0;
		if (pos < chars.length)
		do {
			int mask;
			// Position 3 gives 3 % 5 = 3 and mask 115; the pattern repeats every five characters.
			switch (pos % 5) {
				case 0:
					mask = 34;
					break;
				case 1:
					mask = 56;
					break;
				case 2:
					mask = 74;
					break;
				case 3:
					mask = 115;
					break;
				default:
					mask = 7;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
			pos++;
		} while (pos < chars.length);
		decoded[index] = new String(chars).intern();
	}
	strings = decoded;
}
}
