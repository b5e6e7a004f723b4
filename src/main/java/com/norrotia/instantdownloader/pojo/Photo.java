package com.norrotia.instantdownloader.pojo;

/**
 * One item of the Photos or Videos tab: a post read from a link ("insta", uri is its remote url)
 * or a saved file ("local", uri is its path).
 */
public class Photo {

    /**
     * Either "insta" or "local".
     */
    private String type;
    /**
     * For a video post this holds "<image url>////<video url>".
     */
    private String uri;

    public Photo(String type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    public String getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }
}
