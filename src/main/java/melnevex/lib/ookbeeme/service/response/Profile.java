/*
 * A user profile, filled through its setters or built in code; it is Serializable so it travels
 * inside AuthToken.
 */
package melnevex.lib.ookbeeme.service.response;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile implements Serializable {

    /**
     * Kept as a String, and both getId and getUserId return this same value.
     */
    private String id;
    private String name;
    private String email;
    /**
     * Defaults to false when the JSON has no such field.
     */
    private boolean member;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }
}
