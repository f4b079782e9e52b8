/*
 * Issues admin tokens from the site's admin token manager, using the config store's site key as
 * username, a client id fixed at class load, and an id chosen by generateAdminToken. ADMIN_REFERER
 * is a random UUID made once per class load, so tokens tied to it differ after a reload.
 * referrerEnabled is a mutable flag, false by default, that AppServerUtil also reads.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.Args;

import java.util.UUID;

public class AdminTokenUtil
{
  public static final String ADMIN_REFERER;
  public static boolean referrerEnabled;
  private static final String clientId;

  static
  {
    clientId =
      decode("");

    ADMIN_REFERER = UUID.randomUUID().toString();
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int pos = 0;
    if (pos < chars.length)
    do {
      int key;
      switch (pos % 5)
      {
      case 0:
        key = 53;
        break;
      case 1:
        key = 99;
        break;
      case 2:
        key = 87;
        break;
      case 3:
        key = 77;
        break;
      default:
        key = 98;
      }
      chars[pos] = (char) (chars[pos] ^ key);
      pos++;
    } while (pos < chars.length);
    return new String(chars).intern();
  }

  public static String generateAdminToken(ConfigStore configStore)
    throws Exception
  {
    // Passes a null id, so the referer rule in the two-argument overload applies.
    return generateAdminToken(configStore, null);
  }

  public static String generateAdminToken(ConfigStore configStore, String id)
    throws Exception
  {
    Args.checkForNull(new Object[] { configStore });

    TokenManager manager = SiteManager.getInstance().getAdminTokenManager();
    TokenParams params = new TokenParams();
    params.setUsername(configStore.getSiteKey());
    params.setClient(clientId);

    // Traced: a null id with referrerEnabled false gives ADMIN_REFERER; a null id with
    // referrerEnabled true gives a null id, since the second setId overrides the first; any
    // non-null id is used as given.
    if (id == null) {
      params.setId(ADMIN_REFERER);
      if (referrerEnabled) {
        params.setId(id);
      }
    }
    else
    {
      params.setId(id);
    }
    return manager.generateToken(params).getTokenString();
  }
}
