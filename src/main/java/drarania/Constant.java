/*
 * These are shared constants for the drarania package: a version string, icon keys, resource and
 * file names, names used by the updater, and small integer codes for operating systems and
 * connection states.
 */
package drarania;

public class Constant
{
    /**
     * Being package-private, this can be read only by classes in drarania.
     */
    final static String Version = "2.6.6"; // do not allow direct access.

    //Icons
    public static final String IMG_CONNECTED = "sf.connected";
    public static final String IMG_LIMITED = "sf.limited";
    public static final String IMG_DISCONNECTED = "sf.disconnected";
    public static final String IMG_CONNECTING = "sf.connecting";
    public static final String IMG_MAIN = "main16x16";


    //Resources and other static content
    public static final String DRARANIA_HOME = ".drarania";
    public static final String CRASH_STACKTRACE = "diagnostic.dump";
    public static final String DEFAULT_CONFIG_FILE = "drarania.conf";


    //Configuration settings

    public static final String DEFAULT_OPENVPN_CFG_TEMPLATE = "drarania.ovpn.template";

    public static final String DEFAULT_UI_RESOURCES = "ui";
    /**
     * The language packs sit under lib, one of the folders Launcher replaces when an update is
     * applied.
     */
    public static final String DEFAULT_LANG_PACKS = "lib/ui/lang";

    //PID values
    public static final String DEFAULT_PID_FILENAME = "sf_.pid";


    public static final String UPDATES_LIST_FILE = "upd-list.xml.gz";
    public static final String UPDATES_TS_FILE = "updates/timestamp";
    public static final String UPDATES_DIR = "updates/";
    /**
     * These two names match the paths Launcher builds by hand, updates/config-list and
     * updates/updates-pending.
     */
    public static final String UPDATES_CONF_LIST = "config-list";
    public static final String UPDATES_FLAG = "updates-pending";

    public static final long UPDATES_PERIOD = 43200;     //12 hours in seconds


    /**
     * The OS codes and the connection codes share the values 0 to 2, so a value means something
     * only next to the set it came from.
     */
    public final static int WINDOWS = 0;
    public final static int UNIX = 1;
    public final static int MACOS = 2;

    public final static int CONNECTION_OK = 0;
    public final static int CONNECTION_ERROR = 1;
    public final static int CONNECTION_INFO = 2;
    public final static int UNDEFINED_VALUE = -17;


    public final static int DEFAULT_DELAY = 60;

    //Fluxdns suffix
    public static final String FLUXDNS_SUFFIX = ".net";
}
