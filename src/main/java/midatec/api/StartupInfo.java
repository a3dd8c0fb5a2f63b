package midatec.api;

/**
 * The service's startup reply, as ApiClient.parseStartup reads it: the app element's versions and
 * download link, the uuid, and the news element.
 */
public final class StartupInfo {
    public String currentVersion;
    public String minVersion;
    public String appInfo;
    public String uuid;
    public int newsId;
    /**
     * Empty, not null, until a reply sets it.
     */
    public String newsUrl = "";
    public String newsInfo;
}
