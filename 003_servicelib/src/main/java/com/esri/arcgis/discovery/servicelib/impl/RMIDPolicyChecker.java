/*
 * Checks each RMI activation-group exec request against an allowlist that the constructor builds
 * once. The constructor stores normalized forms of the platform's allowed executables, several
 * server-context classpaths, a server-impl file URL and a security-policy file URL, and turns any
 * failure into a RuntimeException. checkExecCommand then checks the command arguments, the
 * descriptor's command path and selected property overrides in that order, and throws
 * SecurityException at the first mismatch. Stored and tested values both pass through
 * StringUtil.normalize with LOWER mode, so each check is an exact lookup on normalized strings.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RMIUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.rmi.activation.ActivationGroupDesc;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The constructor is the only code that fills the allowlist sets and assigns the URL fields; later
 * methods only read them.
 */
public class RMIDPolicyChecker {
  private static final String FIRST_STRING = decode("");
  /**
   * Holds the two executables for the current platform, in normalized form, and is used for both
   * command arguments and the command path.
   */
  private Set<String> allowedExecutables;
  /**
   * Holds eight built classpaths; identical builds collapse into one set entry.
   */
  private Set<String> allowedClasspaths;
  /**
   * Stays empty if the constructor fails, but in that case the constructor throws, so no instance
   * keeps the empty value.
   */
  private String serverImplFileUrl;
  private String securityPolicyFileUrl;
  /**
   * Each entry is decoded once during class initialization, and code refers to entries only by
   * index, so the positions must not change.
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode("")
  };

  // Undoes the XOR masking applied to the string constants.
  private static String decode(String encoded) {
    // toCharArray returns a copy, so the argument is not changed. The mask cycles with period
    // five, so index 7 uses 7 % 5 = 2, mask 107. XOR with the same mask restores the input.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 10;
          break;
        case 1:
          mask = 3;
          break;
        case 2:
          mask = 107;
          break;
        case 3:
          mask = 8;
          break;
        default:
          mask = 88;
          break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning makes equal decoded constants share one String instance.
    return new String(chars).intern();
  }

  public RMIDPolicyChecker() {
    this.allowedExecutables = new HashSet<String>();
    this.allowedClasspaths = new HashSet<String>();
    this.serverImplFileUrl = "";
    this.securityPolicyFileUrl = "";
    // Catching Throwable also covers Errors from the static helpers; the rethrow keeps a
    // half-built allowlist from being used.
    try {
      // Only the current platform's names are added, so the other platform's executables always
      // fail isAllowedExecutable.
      if (OSUtil.isWindows()) {
        this.allowedExecutables.add(StringUtil
            .normalize(ServerContextFactory.ARCSOC_EXE_WIN, StringUtil.NormalizationType.LOWER));
        this.allowedExecutables.add(StringUtil
            .normalize(ServerContextFactory.ARCSOC_EXE_WIN_11, StringUtil.NormalizationType.LOWER));
      } else {
        this.allowedExecutables.add(StringUtil
            .normalize(ServerContextFactory.ARCSOC_EXE_LINUX, StringUtil.NormalizationType.LOWER));
        this.allowedExecutables.add(StringUtil
            .normalize(ServerContextFactory.ARCSOC_EXE_LINUX_11, StringUtil.NormalizationType.LOWER));
      }
      // Stored normalized so isAllowedClasspath can use plain set membership.
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(false, STRINGS[18]),
              StringUtil.NormalizationType.LOWER));
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(true, STRINGS[27]),
              StringUtil.NormalizationType.LOWER));
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(false, STRINGS[22]),
              StringUtil.NormalizationType.LOWER));
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(true, STRINGS[24]),
              StringUtil.NormalizationType.LOWER));
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(true, ServiceNameBuilder
                  .buildFQServiceName(STRINGS[21], STRINGS[19], STRINGS[20])),
              StringUtil.NormalizationType.LOWER));
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(false, ServiceNameBuilder
                  .buildFQServiceName(STRINGS[25], STRINGS[17], STRINGS[23])),
              StringUtil.NormalizationType.LOWER));
      // Builds with an empty name are also accepted, once for each flag value.
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(true, ""),
              StringUtil.NormalizationType.LOWER));
      this.allowedClasspaths.add(StringUtil
          .normalize(ServerContextFactory.buildServerContextClasspath(false, ""),
              StringUtil.NormalizationType.LOWER));
      // Kept normalized for the equals comparison in isServerImplFileUrl.
      this.serverImplFileUrl = StringUtil
          .normalize(ServerContextFactory.getServerImplFileURL(),
              StringUtil.NormalizationType.LOWER);
      this.securityPolicyFileUrl = StringUtil
          .normalize(RMIUtil.getArcSOCSecurityPolicyFileURL(PathFinder.getArcGISHomeDir(),
                  PathFinder.getEtcDir(false)),
              StringUtil.NormalizationType.LOWER);
    } catch (Throwable t) {
      System.out.println(STRINGS[28] + t.getMessage());
      t.printStackTrace();
      throw new RuntimeException(STRINGS[29], t);
    }
    // Printed only when every allowlist entry was built.
    System.out.println(STRINGS[26]);
  }

  /**
   * Properties that are absent pass. Each present, checked property must match its stored value.
   */
  public void checkExecCommand(ActivationGroupDesc activationGroupDescriptor,
      String[] cmdParams) throws SecurityException {
    System.out.println(STRINGS[2]);
    // The exception message lists the rejected arguments.
    if (!(containsArcSocCommand(cmdParams))) {
      throw new SecurityException(STRINGS[5] + Arrays.asList(cmdParams));
    }
    if (cmdParams != null) {
      for (String par : cmdParams) {
      }
    }
    ActivationGroupDesc.CommandEnvironment commEnv = activationGroupDescriptor
        .getCommandEnvironment();
    // The command path is checked on its own, apart from the argument scan, so an allowed
    // executable among the arguments does not excuse a different command path.
    if (!isAllowedExecutable(commEnv.getCommandPath())) {
      throw new SecurityException(STRINGS[11] + commEnv.getCommandPath());
    }

    String[] options = commEnv.getCommandOptions();
    if (options != null) {
      for (String opt : options) {
      }
    }

    // A descriptor with no property overrides skips every property check.
    Properties props = activationGroupDescriptor.getPropertyOverrides();
    if (props != null) {
      // When this key is present, the looked-up value must be an exact normalized member of
      // allowedClasspaths.
      if (props.containsKey(STRINGS[8])) {
        if (!isAllowedClasspath(props.getProperty(STRINGS[13]))) {
          throw new SecurityException(STRINGS[7] + props.getProperty(STRINGS[16]));
        }
      }
      // A present key with a null value fails, because isServerImplFileUrl returns false for null.
      if ((props.containsKey(STRINGS[14])) && (!(isServerImplFileUrl(
          props.getProperty(STRINGS[10]))))) {
        throw new SecurityException(STRINGS[12] + props.getProperty(STRINGS[3]));
      }
      // Same rule as above, applied to the security-policy URL.
      if ((props.containsKey(STRINGS[9])) && (!(isSecurityPolicyFileUrl(
          props.getProperty(STRINGS[6]))))) {
        throw new SecurityException(STRINGS[1] + props.getProperty(STRINGS[15]));
      }
    }
    // Reached only when every check has passed.
    System.out.println(STRINGS[4]);
  }

  /**
   * Both conditions may be met anywhere in the array, in any order. For example, an array holding
   * some other value, an allowed executable and a value equal to STRINGS[0] (case ignored) returns
   * true. Remove either of the last two and it returns false.
   */
  private boolean containsArcSocCommand(String[] cmdParameters) {
    boolean foundArcSoc = false;
    boolean containsPolicyFileCommand = false;
    if (cmdParameters == null) {
      return false;
    }

    for (String slotValue : cmdParameters) {
      if (isAllowedExecutable(slotValue)) {
        foundArcSoc = true;
      }
      if (STRINGS[0].equalsIgnoreCase(slotValue)) {
        containsPolicyFileCommand = true;
      }
    }

    return ((foundArcSoc) && (containsPolicyFileCommand));
  }

  /**
   * Exact membership after normalization, with no prefix or substring matching beyond what
   * normalize itself does.
   */
  private boolean isAllowedExecutable(String executableTestFileName) {
    String cleanedExecutableFileName = StringUtil
        .normalize(executableTestFileName, StringUtil.NormalizationType.LOWER);
    return this.allowedExecutables.contains(cleanedExecutableFileName);
  }

  /**
   * Same exact-lookup rule as executables, applied to classpath strings.
   */
  private boolean isAllowedClasspath(String cpString) {
    String cleanedCpString = StringUtil
        .normalize(cpString, StringUtil.NormalizationType.LOWER);
    return this.allowedClasspaths.contains(cleanedCpString);
  }

  private boolean isServerImplFileUrl(String clientReqServerImplUrl) {
    // Null is rejected before normalize is called.
    if (clientReqServerImplUrl == null) {
      return false;
    }
    return this.serverImplFileUrl.equals(StringUtil
        .normalize(clientReqServerImplUrl, StringUtil.NormalizationType.LOWER));
  }

  private boolean isSecurityPolicyFileUrl(String clientReqSecurityPolicyFileUrl) {
    // Null is rejected here for the same reason as in isServerImplFileUrl.
    if (clientReqSecurityPolicyFileUrl == null) {
      return false;
    }
    return this.securityPolicyFileUrl.equals(StringUtil
        .normalize(clientReqSecurityPolicyFileUrl, StringUtil.NormalizationType.LOWER));
  }
}
