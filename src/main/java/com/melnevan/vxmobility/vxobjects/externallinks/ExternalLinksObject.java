package com.melnevan.vxmobility.vxobjects.externallinks;

/**
 * One external link of the links page: the text shown and the address it opens.
 */
public class ExternalLinksObject {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
