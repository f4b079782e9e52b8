/*
 * Writes Spark master configuration files into a Spark home directory under the runtime directory.
 * Class loading decodes a table of constant strings, builds directory paths and format templates,
 * and picks a master port once. configSparkMaster finds a host address from the configured
 * platform services and formats the master template with it. It may then write a first file
 * holding system-property values and KeystoreConfig's keystore settings, and it then writes the
 * main configuration file from the formatted templates. The sparkWorkDir template is shared static
 * state: it is built at class load and rebuilt on each configSparkMaster call.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Static fields initialize top to bottom, so the string-table block must run before any
 * initializer that reads strings, and logger must be set before the sparkWorkDir initializer calls
 * getSparkWorkDir, which logs.
 */
public class SparkConfig {
    /**
     * Holds 42 decoded constants, read by fixed index throughout the class, so changing the decode
     * order in the static block would shift every lookup.
     */
    private static final String[] strings;
    /**
     * Receives the value decoded in the very first loop pass, before any array slot is filled.
     */
    private static final String leadingString;

    // Decodes the string table; the first decoded value is kept separately, the rest fill the array in order
    static {
        String[] values = new String[42];
        String first = null;
        // Trace of the state machine: state 41 stores into first and moves to -1; -1 falls to
        // default, which fills slot 0 and moves to state 0 with slot 1; each state n then fills
        // slot n+1, and state 40 fills slot 41 and exits, so the loop makes 43 passes and fills
        // all 42 slots.
        int state = 41;
        int slot = 0;
        String encoded = "";

        decodeLoop:
        for (; ; ) {
            // Decoding happens at the top of each pass, so the value a case stores comes from the
            // encoded text that the previous case set up.
            String decoded = unscrambleString(xorToChars(encoded));
            switch (state) {
                case 41:
                    first = decoded;
                    encoded = "";
                    state = -1;
                    break;
                case 0:
                    values[slot] = decoded;
                    encoded = "";
                    state = 1;
                    slot = 2;
                    break;
                case 1:
                    values[slot] = decoded;
                    encoded = "";
                    state = 2;
                    slot = 3;
                    break;
                case 2:
                    values[slot] = decoded;
                    encoded = "";
                    state = 3;
                    slot = 4;
                    break;
                case 3:
                    values[slot] = decoded;
                    encoded = "";
                    state = 4;
                    slot = 5;
                    break;
                case 4:
                    values[slot] = decoded;
                    encoded = "";
                    state = 5;
                    slot = 6;
                    break;
                case 5:
                    values[slot] = decoded;
                    encoded = "";
                    state = 6;
                    slot = 7;
                    break;
                case 6:
                    values[slot] = decoded;
                    encoded = "";
                    state = 7;
                    slot = 8;
                    break;
                case 7:
                    values[slot] = decoded;
                    encoded = "";
                    state = 8;
                    slot = 9;
                    break;
                case 8:
                    values[slot] = decoded;
                    encoded = "";
                    state = 9;
                    slot = 10;
                    break;
                case 9:
                    values[slot] = decoded;
                    encoded = "";
                    state = 10;
                    slot = 11;
                    break;
                case 10:
                    values[slot] = decoded;
                    encoded = "";
                    state = 11;
                    slot = 12;
                    break;
                case 11:
                    values[slot] = decoded;
                    encoded = "";
                    state = 12;
                    slot = 13;
                    break;
                case 12:
                    values[slot] = decoded;
                    encoded = "";
                    state = 13;
                    slot = 14;
                    break;
                case 13:
                    values[slot] = decoded;
                    encoded = "";
                    state = 14;
                    slot = 15;
                    break;
                case 14:
                    values[slot] = decoded;
                    encoded = "";
                    state = 15;
                    slot = 16;
                    break;
                case 15:
                    values[slot] = decoded;
                    encoded = "";
                    state = 16;
                    slot = 17;
                    break;
                case 16:
                    values[slot] = decoded;
                    encoded = "";
                    state = 17;
                    slot = 18;
                    break;
                case 17:
                    values[slot] = decoded;
                    encoded = "";
                    state = 18;
                    slot = 19;
                    break;
                case 18:
                    values[slot] = decoded;
                    encoded = "";
                    state = 19;
                    slot = 20;
                    break;
                case 19:
                    values[slot] = decoded;
                    encoded = "";
                    state = 20;
                    slot = 21;
                    break;
                case 20:
                    values[slot] = decoded;
                    encoded = "";
                    state = 21;
                    slot = 22;
                    break;
                case 21:
                    values[slot] = decoded;
                    encoded = "";
                    state = 22;
                    slot = 23;
                    break;
                case 22:
                    values[slot] = decoded;
                    encoded = "";
                    state = 23;
                    slot = 24;
                    break;
                case 23:
                    values[slot] = decoded;
                    encoded = "";
                    state = 24;
                    slot = 25;
                    break;
                case 24:
                    values[slot] = decoded;
                    encoded = "";
                    state = 25;
                    slot = 26;
                    break;
                case 25:
                    values[slot] = decoded;
                    encoded = "";
                    state = 26;
                    slot = 27;
                    break;
                case 26:
                    values[slot] = decoded;
                    encoded = "";
                    state = 27;
                    slot = 28;
                    break;
                case 27:
                    values[slot] = decoded;
                    encoded = "";
                    state = 28;
                    slot = 29;
                    break;
                case 28:
                    values[slot] = decoded;
                    encoded = "";
                    state = 29;
                    slot = 30;
                    break;
                case 29:
                    values[slot] = decoded;
                    encoded = "";
                    state = 30;
                    slot = 31;
                    break;
                case 30:
                    values[slot] = decoded;
                    encoded = "";
                    state = 31;
                    slot = 32;
                    break;
                case 31:
                    values[slot] = decoded;
                    encoded = "";
                    state = 32;
                    slot = 33;
                    break;
                case 32:
                    values[slot] = decoded;
                    encoded = "";
                    state = 33;
                    slot = 34;
                    break;
                case 33:
                    values[slot] = decoded;
                    encoded = "";
                    state = 34;
                    slot = 35;
                    break;
                case 34:
                    values[slot] = decoded;
                    encoded = "";
                    state = 35;
                    slot = 36;
                    break;
                case 35:
                    values[slot] = decoded;
                    encoded = "";
                    state = 36;
                    slot = 37;
                    break;
                case 36:
                    values[slot] = decoded;
                    encoded = "";
                    state = 37;
                    slot = 38;
                    break;
                case 37:
                    values[slot] = decoded;
                    encoded = "";
                    state = 38;
                    slot = 39;
                    break;
                case 38:
                    values[slot] = decoded;
                    encoded = "";
                    state = 39;
                    slot = 40;
                    break;
                case 39:
                    values[slot] = decoded;
                    encoded = "";
                    state = 40;
                    slot = 41;
                    break;
                case 40:
                    values[slot] = decoded;
                    // The labeled break is needed to leave the endless for loop; a plain break
                    // would only leave the switch and decode again.
                    break decodeLoop;
                default:
                    values[slot] = decoded;
                    encoded = "";
                    state = 0;
                    slot = 1;
                    break;
            }
        }
        leadingString = first;
        strings = values;
    }

    /**
     * Created before the later field initializers because getSparkWorkDir writes debug output
     * while the class is still loading.
     */
    static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private static final String runtimeDir = PathFinder.getRuntimeDir(false);
    /**
     * Windows base directory, made of two decoded parts joined by the platform separator;
     * logConfigTemplate and the Windows branch of getSparkWorkDir use it.
     */
    private static final String windowsRuntimeDir = new StringBuilder().append(unscrambleString(xorToChars(""))).append(File.separator).append(unscrambleString(xorToChars(""))).toString();
    /**
     * Paths.get joins the runtime directory with two decoded segments, and toAbsolutePath resolves
     * the result against the working directory if it is relative.
     */
    private static final String sparkHomeDir = Paths.get(runtimeDir, new String[]{unscrambleString(xorToChars("")), unscrambleString(xorToChars(""))}).toAbsolutePath().toString();
    private static final String arcgisServerLibDir = PathFinder.getArcGISServerLibDir(false);
    private static final String arcgisLibDir = PathFinder.getArcGISLibDir(false);
    /**
     * Both the conf file name and the two constants below are fixed at class load by the current
     * operating system.
     */
    private static final String sparkConfFileName = unscrambleString(xorToChars(OSUtil.isWindows() ? "" : ""));


    private static final String serverDirName = OSUtil.isWindows() ? "" : "";
    /**
     * pathSep is placed between decoded pieces in every template below, so each template's shape
     * differs by operating system.
     */
    private static final String pathSep = OSUtil.isWindows() ? "" : "";
    /**
     * Later passed to String.format with two arguments, an OS-specific decoded value and the host
     * address; String.format ignores surplus arguments but throws if the template asks for more
     * than it gets.
     */
    private static final String masterConfigTemplate = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(unscrambleString(xorToChars(""))).append(unscrambleString(xorToChars(""))).append(unscrambleString(xorToChars(""))).append(pathSep).toString();
    /**
     * Embeds arcgisLibDir three times and arcgisServerLibDir once, each followed by a decoded
     * segment and the file separator; configSparkMaster formats it with one OS-specific argument.
     */
    private static final String sparkDefaultsTemplate = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(arcgisLibDir).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(serverDirName).append(arcgisLibDir).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(serverDirName).append(arcgisLibDir).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(serverDirName).append(arcgisServerLibDir).append(File.separator)
            .append(unscrambleString(xorToChars(""))).append(pathSep).toString();
    /**
     * Uses windowsRuntimeDir on Windows and the PathFinder runtime directory elsewhere, so the log
     * configuration path follows the same split as getSparkWorkDir.
     */
    private static final String logConfigTemplate = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(OSUtil.isWindows() ? windowsRuntimeDir : runtimeDir).append(File.separator).append(unscrambleString(xorToChars(""))).append(pathSep).toString();
    /**
     * Formatted later with a single OS-specific decoded argument.
     */
    private static final String historyTemplate = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(unscrambleString(xorToChars(""))).append(pathSep).toString();
    /**
     * Not final: it is built once here during class load and rebuilt in configSparkMaster, so a
     * work directory set in system properties after the class loaded is still used.
     */
    private static String sparkWorkDir = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(getSparkWorkDir()).append(pathSep).toString();
    /**
     * Formatted only on Windows, where it becomes part of the UI options appended to the main
     * file.
     */
    private static String pathTemplate = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(unscrambleString(xorToChars(""))).append(File.separator).append(unscrambleString(xorToChars(""))).append(pathSep).append(serverDirName).append(unscrambleString(xorToChars(""))).toString();

    /**
     * Together with maxPort this gives an inclusive range of six ports, 56540 to 56545.
     */
    private static final int minPort = 56540;

    private static final int maxPort = 56545;
    private static int port;
    private static final String masterPortOptions;

    // Picks a random port in the range, falling back to the first free one if it is taken
    static {
        // nextInt(origin, bound) excludes the bound, hence maxPort + 1 so that 56545 can be drawn.
        port = ThreadLocalRandom.current().nextInt(minPort, maxPort + 1);
        // Fallback scan from the low end: if 56543 is drawn but busy and 56540 is free, port
        // becomes 56540. If all six are busy, port keeps the busy value that was drawn.
        if (!IPUtil.isPortAvailable(port)) {
            for (int candidate = minPort; candidate <= maxPort; candidate++) {
                if (IPUtil.isPortAvailable(candidate)) {
                    port = candidate;
                    break;
                }
            }
        }
        // The chosen port is baked in as text here, so it stays fixed for the life of the class
        // even if it is taken later; configSparkMaster formats this with one more argument.
        masterPortOptions = new StringBuilder().append(unscrambleString(xorToChars(""))).append(pathSep).append(port).append(pathSep).toString();
    }

    /**
     * Returns the work directory named in system properties, creating it if needed, or else an
     * OS-specific default under the runtime directory. Because it runs during class load, a
     * throwable raised here reaches callers as ExceptionInInitializerError.
     */
    private static String getSparkWorkDir() {
        try {
            String workDir = null;
            SystemProperties systemProperties = null;

            // An AdminException while reading system properties is swallowed and leaves
            // systemProperties null, which selects the default path below.
            try {
                systemProperties = SiteManager.getInstance().getSystemManager().getProperties();
                logger.debug(strings[2] + systemProperties.toString());

            } catch (AdminException e) {

            }

            // Only when properties were read and contain the configured key is its value used;
            // that directory is created on disk if it is absent.
            if (systemProperties != null && systemProperties.has(strings[4])) {
                workDir = systemProperties.getString(strings[5]);
                FileUtil.createDirIfNotExist(workDir);
            } else {
                // The Windows default is built by string concatenation from windowsRuntimeDir;
                // other systems resolve against PathFinder's runtime directory and take the
                // absolute form.
                if (OSUtil.isWindows()) {
                    workDir = windowsRuntimeDir + File.separator + strings[3] + File.separator + strings[0];
                } else {
                    workDir = Paths.get(PathFinder.getRuntimeDir(false), strings[1], strings[7]).toAbsolutePath().toString();
                }

            }

            logger.debug(strings[6] + workDir);
            return workDir;
        } catch (Throwable t) {
            // sneakyThrow lets checked exceptions escape a method that declares none; the throw
            // keyword only satisfies the compiler, because sneakyThrow itself throws.
            throw sneakyThrow(t);
        }
    }

    /**
     * Scans every platform service in the config store and stops at the first whose provider
     * equals strings[39], ignoring case, and whose JSON is non-null. It returns the local fully
     * qualified host name joined to an integer read from a nested JSON object, or null when no
     * service matches.
     */
    private static String getZooKeeperAddress() throws AdminException {
        String zooKeeperAddress = null;

        List<PlatformService> allSvcLst = SiteManager.getInstance().getConfigStore().getAllPlatformServices();
        for (int i = 0; i < allSvcLst.size(); i++) {
            PlatformService ps = allSvcLst.get(i);

            if (ps.getProvider().equalsIgnoreCase(strings[39])) {
                JSONObject jsonPS = ps.toJSON();
                // A matching service whose JSON is null is skipped, and the scan goes on to the
                // next service.
                if (jsonPS != null) {
                    zooKeeperAddress = AGSIPUtil.getFQLocalHost() + "" + jsonPS.getJSONObject(strings[40]).getInt(strings[41]);
                    break;
                }
            }
        }


        return zooKeeperAddress;

    }

    /**
     * Throws AdminException before writing anything if no address is found. Otherwise it may write
     * a first file, depending on preserveSparkConf, and then writes the main conf file. Any
     * failure while writing is logged and rethrown wrapped in AdminException.
     */
    public static void configSparkMaster(boolean enableWebUI, boolean preserveSparkConf) throws AdminException {
        boolean isWindows = OSUtil.isWindows();
        String quorumHost = getZooKeeperAddress();

        if (quorumHost == null) throw new AdminException(strings[33]);

        // The same isWindows choice between two decoded values is made for every template below,
        // giving each one its OS-specific argument.
        String masterSparkTmp = String.format(masterConfigTemplate, new Object[]{isWindows ? strings[10] : strings[29], quorumHost});

        try {
            // The condition reduces to !preserve || !exists. With preserve false the file is
            // written regardless. With preserve true it is skipped when the checked file exists
            // and written when that file is missing.
            if (!preserveSparkConf || preserveSparkConf && !(new File(new StringBuilder().append(sparkHomeDir).append(File.separator).append(strings[12]).toString())).exists()) {
                // The content mixes decoded text, four System.getProperty values and
                // KeystoreConfig.toString(), which adds nothing when keystore setup failed;
                // StringBuilder appends the text "null" for any property that is not set.
                FileUtil.writeStringToFile(new StringBuilder().append(sparkHomeDir).append(File.separator).append(strings[22]).toString(),
                        new StringBuilder().append(strings[26]).append(System.getProperty(strings[27])).append(strings[8]).append(System.getProperty(strings[16])).append(strings[23]).append(System.getProperty(strings[32])).append(strings[34]).append(System.getProperty(strings[28])).append(new KeystoreConfig().toString()).toString(), true);
            }

            // Rebuilt on every call, so a work-directory property changed since class load is used
            // here.
            sparkWorkDir = new StringBuilder().append(strings[21]).append(pathSep).append(getSparkWorkDir()).append(pathSep).toString();
            // UI options are added only on Windows; on other systems this part is empty.
            String uiOptions = isWindows ? new StringBuilder().append(System.getProperty(strings[35])).append(String.format(pathTemplate, new Object[]{strings[31]})).toString() : "";
            String sparkConfFilePath = new StringBuilder().append(sparkHomeDir).append(File.separator).append(sparkConfFileName).toString();
            // The main file is assembled in a fixed order: master, defaults, history, port
            // options, log config, work directory, then UI options, each separated by a
            // System.getProperty value. A property that is not set appears as the text "null".
            FileUtil.writeStringToFile(sparkConfFilePath, new StringBuilder().append(masterSparkTmp).append(System.getProperty(strings[24])).append(String.format(sparkDefaultsTemplate, new Object[]{isWindows ? strings[9] : strings[30]})).append(System.getProperty(strings[25])).append(String.format(historyTemplate, new Object[]{isWindows ? strings[19] : strings[11]})).append(System.getProperty(strings[36])).append(String.format(masterPortOptions, new Object[]{isWindows ? strings[13] : strings[20]})).append(System.getProperty(strings[14])).append(String.format(logConfigTemplate, new Object[]{isWindows ? strings[17] : strings[38]})).append(System.getProperty(strings[15])).append(String.format(sparkWorkDir, new Object[]{isWindows ? strings[37] : strings[18]})).append(uiOptions).toString(), true);
        } catch (Exception e) {
            // Every exception, including format errors from the templates above, is logged at
            // debug level and surfaces only as the wrapping AdminException.
            logger.debug(e);
            throw new AdminException(e);
        }
    }

    /**
     * Collects keystore path, passwords and protocol when constructed; toString renders them as
     * text for the first file, or as an empty string if construction failed.
     */
    private static class KeystoreConfig {
        private String keyPassword;
        private String keyStore;
        private String keyStorePassword;
        private String protocol;
        /**
         * Set only after every field is assigned, so toString never renders a half-filled
         * configuration.
         */
        private boolean initialized = false;
        private final Cryptographer cryptographer = new Cryptographer();
        private static final String[] keystoreStrings;

        static {
            String[] values = new String[15];
            // Starting at -1 sends the first pass to default, which fills slot 0; state n then
            // fills slot n+1, and state 13 fills slot 14, giving exactly 15 values with no
            // separate leading value.
            int state = -1;
            int slot = 0;
            String encoded = "";

            decodeLoop:
            for (; ; ) {
                String decoded = decodeKeystoreString(encoded);
                switch (state) {
                    case 0:
                        values[slot] = decoded;
                        encoded = "";
                        state = 1;
                        slot = 2;
                        break;
                    case 1:
                        values[slot] = decoded;
                        encoded = "";
                        state = 2;
                        slot = 3;
                        break;
                    case 2:
                        values[slot] = decoded;
                        encoded = "";
                        state = 3;
                        slot = 4;
                        break;
                    case 3:
                        values[slot] = decoded;
                        encoded = "";
                        state = 4;
                        slot = 5;
                        break;
                    case 4:
                        values[slot] = decoded;
                        encoded = "";
                        state = 5;
                        slot = 6;
                        break;
                    case 5:
                        values[slot] = decoded;
                        encoded = "";
                        state = 6;
                        slot = 7;
                        break;
                    case 6:
                        values[slot] = decoded;
                        encoded = "";
                        state = 7;
                        slot = 8;
                        break;
                    case 7:
                        values[slot] = decoded;
                        encoded = "";
                        state = 8;
                        slot = 9;
                        break;
                    case 8:
                        values[slot] = decoded;
                        encoded = "";
                        state = 9;
                        slot = 10;
                        break;
                    case 9:
                        values[slot] = decoded;
                        encoded = "";
                        state = 10;
                        slot = 11;
                        break;
                    case 10:
                        values[slot] = decoded;
                        encoded = "";
                        state = 11;
                        slot = 12;
                        break;
                    case 11:
                        values[slot] = decoded;
                        encoded = "";
                        state = 12;
                        slot = 13;
                        break;
                    case 12:
                        values[slot] = decoded;
                        encoded = "";
                        state = 13;
                        slot = 14;
                        break;
                    case 13:
                        values[slot] = decoded;
                        break decodeLoop;
                    default:
                        values[slot] = decoded;
                        encoded = "";
                        state = 0;
                        slot = 1;
                        break;
                }
            }
            keystoreStrings = values;
        }

        // XORs each character with a repeating five-value key
        private static String decodeKeystoreString(String s) {
            char[] sc = s.toCharArray();
            int i = 0;

            // The guard is needed because the do-while would otherwise touch sc[0] on an empty
            // string. Worked example: index 7 gives 7 % 5 = 2, so key 117 applies.
            if (sc.length > 0)
            do {
                switch (i % 5) {
                    case 0:
                        sc[i] = (char) (sc[i] ^ 30);
                        break;
                    case 1:
                        sc[i] = (char) (sc[i] ^ 35);
                        break;
                    case 2:
                        sc[i] = (char) (sc[i] ^ 117);
                        break;
                    case 3:
                        sc[i] = (char) (sc[i] ^ 49);
                        break;
                    default:
                        sc[i] = (char) (sc[i] ^ 115);
                }
                i++;
            } while (i < sc.length);

            // intern returns the pooled instance, so equal decoded values share one String.
            return (new String(sc)).intern();
        }

        /**
         * Uses the password from the keystore password file if that file exists, otherwise the
         * superuser password encrypted by this instance's Cryptographer; the same value serves as
         * both key and keystore password. Any exception is only logged and leaves initialized
         * false.
         */
        KeystoreConfig() {
            try {
                String pass = null;
                if ((new File(CertificateManager.KEYSTORE_PASS_FILE_PATH)).exists()) {
                    pass = CertificateManager.getKeystorePassword();
                } else {
                    pass = this.cryptographer.encrypt(SiteManager.getInstance().getConfigStore().getSuperUser().getPassword());
                }
                // The keystore path is the local certificate directory plus a decoded file name.
                this.keyStore = CertificateManager.LOCAL_CERT_DIR_PATH + File.separator + keystoreStrings[14];
                this.keyPassword = pass;
                this.keyStorePassword = pass;
                this.protocol = keystoreStrings[13];
                this.initialized = true;
            } catch (Exception e) {
                logger.debug(e);
            }

        }

        /**
         * These getters return null when the constructor threw before the fields were assigned.
         */
        public String getKeyPassword() {
            return this.keyPassword;
        }

        public String getKeyStore() {
            return this.keyStore;
        }

        public String getKeyStorePassword() {
            return this.keyStorePassword;
        }

        public String getProtocol() {
            return this.protocol;
        }

        @Override
        public String toString() {
            // Returns empty when not initialized. Otherwise it interleaves decoded labels,
            // System.getProperty values for decoded keys, and the four fields in a fixed order,
            // passing the keystore path through String.replace before it is appended.
            return !this.initialized ? "" : new StringBuilder().append(keystoreStrings[9]).append(System.getProperty(keystoreStrings[0])).append(keystoreStrings[3]).append(System.getProperty(keystoreStrings[12])).append(keystoreStrings[1]).append(this.keyPassword).append(System.getProperty(keystoreStrings[2])).append(keystoreStrings[10]).append(this.keyStore.replace("", keystoreStrings[11])).append(System.getProperty(keystoreStrings[4])).append(keystoreStrings[6]).append(this.keyStorePassword).append(System.getProperty(keystoreStrings[5])).append(keystoreStrings[8]).append(this.protocol).append(System.getProperty(keystoreStrings[7])).toString();
        }
    }

    // Strings of two or more characters pass through unchanged; a single character is masked with a fixed key
    private static char[] xorToChars(String s) {
        char[] sc = s.toCharArray();
        int length;

        // Empty input returns at once, before the length test below.
        if (sc.length == 0) return sc;
        do {
            length = sc.length;
            // The loop body in effect runs once: two or more characters return unchanged, and a
            // single character leaves the loop because its length is not zero.
            if (length >= 2) {
                return sc;
            }
        } while (length == 0);
        // Reached only for exactly one character. Worked example: 'a' (97) becomes 97 ^ 3 = 98,
        // which is 'b'.
        sc[0] = (char) (sc[0] ^ 3);
        return sc;
    }

    // XORs each character with a repeating five-value key
    private static String unscrambleString(char[] sc) {
        int i = 0;

        // Guards the do-while against empty arrays. The array passed in is changed in place, which
        // leaves callers' strings untouched because toCharArray returned a fresh copy. Worked
        // example: index 6 gives 6 % 5 = 1, so key 5 applies.
        if (sc.length > 0)
        do {
            switch (i % 5) {
                case 0:
                    sc[i] = (char) (sc[i] ^ 25);
                    break;
                case 1:
                    sc[i] = (char) (sc[i] ^ 5);
                    break;
                case 2:
                    sc[i] = (char) (sc[i] ^ 111);
                    break;
                case 3:
                    sc[i] = (char) (sc[i] ^ 69);
                    break;
                default:
                    sc[i] = (char) (sc[i] ^ 3);
            }
            i++;
        } while (i < sc.length);

        // Interning makes equal decoded strings share one pooled instance.
        return (new String(sc)).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
        // the declared RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
