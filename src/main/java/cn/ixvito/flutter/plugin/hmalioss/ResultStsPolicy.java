/*
 * Gson envelope around an EntityStsPolicy with status fields login, success, errorCode and
 * errorMsg, each mapped from the JSON key in its annotation.
 */
package cn.ixvito.flutter.plugin.hmalioss;

import com.google.gson.annotations.SerializedName;

public class ResultStsPolicy {
    @SerializedName(value = "entity")
    public EntityStsPolicy entityStsPolicy;
    /**
     * Boxed types mean a missing key yields null rather than false or 0, so callers can tell an
     * absent value from false.
     */
    @SerializedName(value = "login")
    public Boolean login;
    @SerializedName(value = "success")
    public Boolean success;
    @SerializedName(value = "errorCode")
    public Integer errorCode;
    @SerializedName(value = "errorMsg")
    public String errorMsg;

    public ResultStsPolicy() {
    }

    public EntityStsPolicy getEntityStsPolicy() {
        return entityStsPolicy;
    }

    public void setEntityStsPolicy(EntityStsPolicy entityStsPolicy) {
        this.entityStsPolicy = entityStsPolicy;
    }

    @Override
    public String toString() {
        // A null entity prints as the word null; otherwise its full toString is embedded.
        return "ResultStsPolicy{" +
                "entityStsPolicy=" + (entityStsPolicy == null ? "null" : entityStsPolicy.toString()) +
                ", login=" + login +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                '}';
    }
}
