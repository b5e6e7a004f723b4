/*
 * Part of the FileLoader replacement (see FileLoader): the url of one load.
 */
package com.krishna.fileloader.request;

public class FileLoadRequest {

    private final String url;

    public FileLoadRequest(String url) {
        this.url = url;
    }
}
