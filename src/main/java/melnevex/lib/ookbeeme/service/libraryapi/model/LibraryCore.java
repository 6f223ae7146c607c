/*
 * Library response whose data is a ListLibraryIssue, made Serializable and tagged with an
 * UpdateType. The constructor always installs an empty ListLibraryIssue, so getData is non-null
 * until setData replaces it. cloneObject copies the data through ListLibraryIssue.cloneObject.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import java.io.Serializable;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryCore extends ServiceResponse<ListLibraryIssue> implements Serializable {

    private static final long serialVersionUID = -3626443226091162271L;
    /**
     * Defaults to MAGAZINE; cloneObject does not copy it, so a clone always reports MAGAZINE.
     */
    private UpdateType updateType = UpdateType.MAGAZINE;

    public LibraryCore() {
        setData(new ListLibraryIssue());

    }

    /**
     * Deep-copies the data payload only; other response fields from ServiceResponse are left at
     * their defaults.
     */
    public LibraryCore cloneObject() {
        LibraryCore core = new LibraryCore();
        core.setData(getData().cloneObject());
        return core;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(UpdateType updateType) {
        this.updateType = updateType;
    }

    public enum UpdateType {
        BOOK, MAGAZINE, AUDIO
    }

}
