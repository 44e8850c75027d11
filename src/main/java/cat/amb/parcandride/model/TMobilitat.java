package cat.amb.parcandride.model;

import java.io.Serializable;

/**
 * A T-mobilitat code registered by the user. Serializable so it can travel as an intent extra.
 */
public class TMobilitat implements Serializable {
    private String id;

    private String code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
