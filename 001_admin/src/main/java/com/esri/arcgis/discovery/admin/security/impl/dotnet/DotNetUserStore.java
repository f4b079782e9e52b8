/*
 * Implements a UserStore by turning most user operations into a typed UserStoreRequest, passing it
 * to the DotNetStoreBase request handler, and reading one field back from the UserStoreResponse. A
 * static string table is built once at class load through decode. It supplies the provider class
 * name, the property keys handed to Util for encryption and decryption, the context name used by
 * testConnection, and the fixed secret question and answer set on new users. initialize keeps the
 * property map and forwards it, so getProperties returns null until initialize has run. Failures
 * from the handler reach callers wrapped in AGSSecurityException.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetUserStore extends DotNetStoreBase implements UserStore
{
  public final static String ADMIN_USER_PWD = "";

  private final static String configKey;

  /**
   * Holds the map passed to initialize, stored by reference, so later changes the caller makes to
   * that map show here; null before initialize.
   */
  private Map<String,String> properties = null;
  /**
   * Per-instance Cryptographer shared by encrypt and decrypt.
   */
  private Cryptographer cryptographer = new Cryptographer();

  /**
   * Entries by index: 0 is the key name for encrypt, 1 is the provider class name, 2 is the
   * context name for testConnection, 3 and 4 are the secret answer and question set by addUser,
   * and 5 is the key name for decrypt.
   */
  private final static String[] lookupStrings;

  /**
   * Runs once when the class loads; the final static fields can only be assigned here, and the
   * array is filled completely before it is published to lookupStrings.
   */
  static
  {
    configKey = decode("");

    String[] strings = new String[6];

    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");

    lookupStrings = strings;
  }

  // reverses the XOR obfuscation applied to the constant strings
  private static String decode(String encoded)
  {
    // Works on the array from toCharArray, so the argument string itself is never altered.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key repeats every five positions: index 0 uses 43, index 1 uses 80, index 4 uses 77,
      // and index 5 wraps back to 43.
      switch (i % 5)
      {
        case 0:
          key = 43;
          break;
        case 1:
          key = 80;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 125;
          break;
        default:
          key = 77;
          break;
      }
      // XOR with the same key is its own inverse, so passing a result through decode again gives
      // back the input.
      chars[i] = (char) (chars[i] ^ key);
    }
    // intern returns the pooled instance, so equal results share one String object.
    return new String(chars).intern();
  }

  /**
   * @see com.esri.arcgis.discovery.admin.security.UserStore#getProviderClassName()
   */
  @Override
  public String getProviderClassName()
  {
    // Also used by testConnection as the class name for createUtilityObject.
    return lookupStrings[1];
  }

  /**
   * @see com.esri.arcgis.discovery.admin.security.UserStore#getProperties()
   */
  @Override
  public Map<String,String> getProperties()
  {
    // Returns the very map given to initialize, not a copy, or null if initialize has not been
    // called.
    return properties;
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#encrypt(Map<String, String>)
   */
  @Override
  public Map<String,String> encrypt(Map<String,String> props) throws AGSSecurityException
  {
    // A null map gives null back instead of throwing.
    if (props == null)
    {
      return null;
    }

    // Copies into a new HashMap so the caller's map is not touched here; only the copy is passed
    // to Util.encryptKey, with key name lookupStrings[0].
    Map<String,String> encryptedProps = new HashMap<String,String>(props);
    Util.encryptKey(encryptedProps,
                    lookupStrings[0],
                    cryptographer);

    return encryptedProps;
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#decrypt(Map<String, String>)
   */
  @Override
  public Map<String,String> decrypt(Map<String,String> props) throws AGSSecurityException
  {
    if (props == null)
    {
      return null;
    }

    // Same copy-then-process pattern as encrypt, but with key name lookupStrings[5] and
    // Util.decryptKey.
    Map<String,String> decryptedProps = new HashMap<String,String>(props);
    Util.decryptKey(decryptedProps,
                    lookupStrings[5],
                    cryptographer);
    return decryptedProps;
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#testConnection(Map<String, String>)
   */
  @Override
  public boolean testConnection(Map<String,String> props) throws AGSSecurityException
  {
    // Both start null so the finally block can tell which resources exist when createContext or
    // createUtilityObject throws part way.
    ServerContext ctx = null;
    UtilityObject uo = null;
    try
    {
      // Opens a high-isolation context for the SERVER product code, named by lookupStrings[2]; it
      // lives only for this test.
      ctx = ServerContextFactory.createContext(
                  ServerContextType.HIGH_ISOLATION,
                  1,
                  EsriProductCode.SERVER,
                  lookupStrings[2],
                  null);
      // Builds the provider from the props passed in, not from the stored properties, so settings
      // can be tried before initialize.
      uo = ctx.createUtilityObject(getProviderClassName(), props);
      // True only when a utility object came back; any exception is rethrown wrapped instead of
      // turning into false.
      return (uo != null);
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
    finally
    {
      // The utility object is shut down before its context is terminated; exceptions here are
      // swallowed so they do not replace the returned value or the exception already in flight.
      if (uo != null)
      {
        try { uo.shutdown(); } catch (Exception ex) {}
      }

      if (ctx != null)
      {
        try { ctx.terminate(); } catch (Exception ex) {}

      }
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#initialize(Map<String, String>)
   */
  @Override
  public void initialize(Map<String,String> props) throws AGSSecurityException
  {
    try
    {
      // Stored before the request is sent, so getProperties returns the new map even when sending
      // fails.
      properties = props;

      UserStoreRequest usrRequest = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.INITIALIZE);
      usrRequest.props = props;
      sendRequest(usrRequest);
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#isReadOnly()
   */
  @Override
  public boolean isReadOnly() throws AGSSecurityException
  {
    try
    {
      UserStoreResponse response = sendRequest(new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.IS_READ_ONLY));
      return response.isReadOnly;
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#addUser(User)
   */
  @Override
  public void addUser(User user) throws AGSSecurityException
  {
    try
    {
      // always replace the secret answer and question with our constants
      user.setSecretAnswer(lookupStrings[3]);
      user.setSecretQuestion(lookupStrings[4]);

      // The caller's User object has already been changed by the setters above and keeps those
      // values even if sending fails.
      UserStoreRequest request = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.ADD_USER);
      request.user = user;
      sendRequest(request);
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#updateUser(User)
   */
  @Override
  public void updateUser(User user) throws AGSSecurityException
  {
    try
    {
      UserStoreRequest request = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.UPDATE_USER);
      request.user = user;
      sendRequest(request);
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#deleteUser(String)
   */
  @Override
  public void deleteUser(String userName) throws AGSSecurityException
  {
    try
    {
      UserStoreRequest request = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.DELETE_USER);
      request.userName = userName;
      sendRequest(request);
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#getUser(String)
   */
  @Override
  public User getUser(String userName) throws AGSSecurityException
  {
    try
    {
      UserStoreRequest request = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.GET_USER);
      request.userName = userName;
      // Whatever user object the response carries is returned as is.
      return sendRequest(request).user;
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#getTotalUsers()
   */
  @Override
  public long getTotalUsers() throws AGSSecurityException
  {
    try
    {
      UserStoreResponse response = sendRequest(new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.GET_TOTAL_USERS));
      return response.totalUsers;
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#getAllUsers(List<User>, String, int)
   */
  @Override
  public boolean getAllUsers(List<User> listOfUsers, String filter, int count) throws IllegalArgumentException, AGSSecurityException
  {
    try
    {
      UserStoreResponse usrResponse = null;

      // A null or empty filter becomes a paged request from index 0; any other filter becomes a
      // filter request capped by maxCount. In both cases count 0 or below becomes 1000, while
      // count 50 stays 50.
      if ((filter == null) || filter.equals(""))
      {
        UserStoreRequest request = new UserStoreRequest(
                        UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
        request.startIndex = 0;
        request.pageSize = count <= 0 ? 1000 : count;
        usrResponse = sendRequest(request);
      }
      else
      {
        UserStoreRequest request = new UserStoreRequest(
                        UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
        request.filter = filter;
        request.maxCount = count <= 0 ? 1000 : count;
        usrResponse = sendRequest(request);
      }

      // Results are appended, so entries already in listOfUsers stay; the returned hasMore flag
      // tells the caller whether the store has more matches.
      listOfUsers.addAll(usrResponse.listOfUsers);
      return usrResponse.hasMore;
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws IllegalArgumentException
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#getAllUsers(List<User>, int, int)
   */
  @Override
  public boolean getAllUsers(List<User> listOfUsers, int startIndex, int count) throws IllegalArgumentException, AGSSecurityException
  {
    try
    {
      UserStoreRequest request = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
      // startIndex is forwarded as given; only the page size gets the 1000 default when count is 0
      // or negative.
      request.startIndex = startIndex;
      request.pageSize = count <= 0 ? 1000 : count;
      UserStoreResponse usrResponse = sendRequest(request);
      listOfUsers.addAll(usrResponse.listOfUsers);
      return usrResponse.hasMore;
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @throws AGSSecurityException
   * @see com.esri.arcgis.discovery.admin.security.UserStore#validateUser(String, String)
   */
  @Override
  public boolean validateUser(String userName,
                              String password) throws AGSSecurityException
  {
    try
    {
      UserStoreRequest request = new UserStoreRequest(
                      UserStoreRequest.UserStoreRequestType.VALIDATE_USER);
      request.userName = userName;
      request.password = password;
      UserStoreResponse response = sendRequest(request);
      // The store's verdict comes back in isUserValid; a failed request throws rather than
      // returning false.
      return response.isUserValid;
    }
    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * @see com.esri.arcgis.discovery.admin.security.UserStore#resetPassword(String, String)
   */
  @Override
  public String resetPassword(String userName,
                              String secretAnswer) throws AGSSecurityException
  {
    // not implemented
    return null;
  }

  /**
   * @see com.esri.arcgis.discovery.admin.security.UserStore#changePassword(String, String, String)
   */
  @Override
  public void changePassword(String userName,
                             String oldPassword,
                             String newPassword) throws AGSSecurityException
  {
    // not implemented
  }

  /**
   * @see com.esri.arcgis.discovery.admin.security.UserStore#changeSecretQuestion(String, String, String, String)
   */
  @Override
  public void changeSecretQuestion(String userName,
                                   String password,
                                   String secretQuestion,
                                   String secretAnswer) throws AGSSecurityException
  {
    // not implemented
  }

  /**
   * @see com.esri.arcgis.discovery.admin.security.UserStore#cleanup()
   */
  @Override
  public void cleanup()
  {
    // Any exception from the base cleanup is dropped, so this method never throws.
    try { super.cleanup(); } catch (Exception ex) {}
  }

  private UserStoreResponse sendRequest(UserStoreRequest req) throws Exception
  {
    // The base handler's result is cast to UserStoreResponse; an object of another type would
    // throw ClassCastException, which the public methods wrap in AGSSecurityException.
    return (UserStoreResponse)super.handleRequest(req);
  }
}
