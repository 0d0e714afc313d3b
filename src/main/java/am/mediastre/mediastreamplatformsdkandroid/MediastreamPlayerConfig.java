/*
 * Holds the settings for one player as public mutable fields, most with defaults, plus ad
 * targeting pairs added one at a time. Each nested enum constant overrides toString to return a
 * fixed string, so a choice's text comes from toString rather than name(). addAdCustomAttribute
 * collects ad attributes into a list it creates on first use, and getAdQueryString turns that list
 * into a query string.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import java.util.ArrayList;

public class MediastreamPlayerConfig {

    public enum Environment {
        DEV {
            public String toString() {
                return "http://develop.mdstrm.com";
            }
        },

        PRODUCTION {
            public String toString() {
                return "https://mdstrm.com";
            }
        }
    }

    public enum PlayerType {
        AUDIO {
            public String toString() {
                return "audio";
            }
        },
        VIDEO {
            public String toString() {
                return "video";
            }
        },
        /**
         * DEFAULT returns the same text as VIDEO, so anything keyed on toString treats the two
         * alike.
         */
        DEFAULT {
            public String toString() {
                return "video";
            }
        },
    }

    public enum VideoTypes {
        LIVE {
            public String toString() {
                return "live-stream";
            }
        },
        VOD {
            public String toString() {
                return "video";
            }
        },
        EPISODE {
            public String toString() {
                return "episode";
            }
        },
    }

    public enum AudioVideoFormat {
        DASH {
            public String toString() {
                return "mpd";
            }
        },
        MP4 {
            public String toString() {
                return "mp4";
            }
        },
        /**
         * The default format, also the field default below, yields the HLS text.
         */
        DEFAULT {
            public String toString() {
                return "hls";
            }
        },
    }
    /**
     * autoplay and mute are boxed Boolean, unlike the primitive flags, so they can also hold null.
     */
    public Boolean autoplay = true;
    public String customerID;
    public String accountID;
    public String accessToken;
    public boolean dvr = false;
    public DrmData drmData;
    public Environment environment = Environment.PRODUCTION;
    public PlayerType playerType = PlayerType.DEFAULT;
    public AudioVideoFormat videoFormat = AudioVideoFormat.DEFAULT;
    public String id;
    public boolean needReload = false;
    public boolean showControls = true;
    public String referer;
    public String src;
    public VideoTypes type = VideoTypes.VOD;
    public int windowDvr = 0;
    public Boolean mute = false;
    /**
     * volume has no default and stays null until set.
     */
    public Float volume;
    public String maxProfile;
    public boolean subtitles = false;
    public boolean loop;
    public boolean debug = false;
    public boolean showDismissButton = false;
    public boolean initPlayerOnFullScreenMode = false;
    public boolean castAvailable = false;

//    Ad settings
    public ArrayList<AdCustomAtributte> adCustomAtributtes;
    public String adURL;

//    Distribution Analytics variables

    public String appName;
    public String appVersion;
    public String distributorId;
    public boolean loadNextAutomatically = false;
    public boolean trackEnable = true;
    public String analyticsCustom;

    public static class DrmData{
        public String drmUrl;
        /**
         * drmHeaders holds the same array passed to the constructor, so later changes to that
         * array show through here.
         */
        public String [] drmHeaders;

        public DrmData(String drmUrl, String[] drmHeaders) {
            this.drmUrl = drmUrl;
            this.drmHeaders = drmHeaders;
        }
    }
    /**
     * Starts from the mobile flag and appends each attribute as &key=value in insertion order,
     * with no encoding. Example: after adding (a,1) and then (b,2), the result is
     * ?mobile=true&a=1&b=2. With no attributes it is just ?mobile=true. A null key or value makes
     * concat throw NullPointerException.
     */
    public String getAdQueryString() {
        String queryString = "?mobile=true";
        if (adCustomAtributtes != null) {
            for (AdCustomAtributte customTargeting: adCustomAtributtes) {
                queryString += "&".concat(customTargeting.key);
                queryString += "=".concat(customTargeting.value);
            }
        }
        return queryString;
    }

    /**
     * Creates the list on first use. Duplicate keys are kept, so each pair appears in the query
     * string.
     */
    public void addAdCustomAttribute(String key, String value) {
        if (adCustomAtributtes == null) {
            adCustomAtributtes = new ArrayList<>();
        }
        adCustomAtributtes.add(new AdCustomAtributte(key,value));
    }

    private class AdCustomAtributte {
        public String key;
        public String value;

        public AdCustomAtributte(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
