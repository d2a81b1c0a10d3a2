// Stand-in for the Evernote SDK, written for MyMemory: not the real thing. See the class comment.
package com.evernote.edam.type;

/**
 * Stand-in for the Evernote SDK's Notebook, not the real SDK: a notebook's guid, name, and the
 * times (milliseconds) the service created and last updated it.
 */
public class Notebook {
    private String guid;
    private String name;
    private long serviceCreated;
    private long serviceUpdated;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getServiceCreated() {
        return serviceCreated;
    }

    public void setServiceCreated(long serviceCreated) {
        this.serviceCreated = serviceCreated;
    }

    public long getServiceUpdated() {
        return serviceUpdated;
    }

    public void setServiceUpdated(long serviceUpdated) {
        this.serviceUpdated = serviceUpdated;
    }
}
