package am.mediastre.mediastreamplatformsdkandroid;

/**
 * What the mini-player notification shows. setStateNext and setStatePrev false gray out the
 * next and previous buttons.
 */
public class MediastreamMiniPlayerConfig {
    public String songName;
    public String albumName;
    public String description;
    /**
     * Both image URLs are loaded asynchronously, so the notification shows each picture only once
     * it has been fetched.
     */
    public String imageUrl;
    public String imageIconUrl;
    public boolean setStateNext;
    public boolean setStatePrev;
}
