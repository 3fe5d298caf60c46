/*
 * Gson model of an STS response body: a request id, a nested set of temporary credentials, the
 * assumed role and four log settings, each bound to its JSON key by SerializedName. The credential
 * provider in HmaliossPlugin reads the Credentials fields straight from the public fields to build
 * an OSS federation token. Keys missing from the JSON leave their field null.
 */
package cn.ixvito.flutter.plugin.hmalioss;

import com.google.gson.annotations.SerializedName;

public class EntityStsPolicy {

    @SerializedName(value = "requestId")
    public String requestId;
    /**
     * When the response lacks this key the field is null, and the plugin's token provider then
     * throws while reading it, which it wraps in a ClientException.
     */
    @SerializedName(value = "credentials")
    public Credentials credentials;
    /**
     * The four log fields have no getters or setters and are reached through the public fields.
     */
    @SerializedName(value = "logProject")
    public String logProject;
    @SerializedName(value = "logTopic")
    public String logTopic;
    @SerializedName(value = "logStore")
    public String logStore;
    @SerializedName(value = "logEndpoint")
    public String logEndpoint;
    @SerializedName(value = "assumedRoleUser")
    public AssumedRoleUser assumedRoleUser;

    /**
     * The no-argument constructor lets Gson create instances and fill the fields by reflection.
     */
    public EntityStsPolicy() {
    }

    public AssumedRoleUser getAssumedRoleUser() {
        return assumedRoleUser;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setAssumedRoleUser(AssumedRoleUser assumedRoleUser) {
        this.assumedRoleUser = assumedRoleUser;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString; a null credentials or assumedRoleUser
        // prints as the word null.
        return "EntityStsPolicy{" +
                "requestId='" + requestId + '\'' +
                ", credentials=" + (credentials == null ? "null" : credentials.toString()) +
                ", logProject='" + logProject + '\'' +
                ", logTopic='" + logTopic + '\'' +
                ", logStore='" + logStore + '\'' +
                ", logEndpoint='" + logEndpoint + '\'' +
                ", assumedRoleUser=" + assumedRoleUser +
                '}';
    }

    /**
     * Identity of the assumed role in the STS response: its ARN and role id.
     */
    public static class AssumedRoleUser {
        @SerializedName(value = "arn")
        public String arn;
        @SerializedName(value = "assumedRoleId")
        public String assumedRoleId;

        public AssumedRoleUser() {
        }

        public String getArn() {
            return arn;
        }

        public String getAssumedRoleId() {
            return assumedRoleId;
        }

        public void setArn(String arn) {
            this.arn = arn;
        }

        public void setAssumedRoleId(String assumedRoleId) {
            this.assumedRoleId = assumedRoleId;
        }

        @Override
        public String toString() {
            return "AssumedRoleUser{" +
                    "arn='" + arn + '\'' +
                    ", assumedRoleId='" + assumedRoleId + '\'' +
                    '}';
        }
    }

    /**
     * Temporary key pair, security token and expiration; HmaliossPlugin passes all four unchanged
     * to OSSFederationToken, with expiration kept as the raw JSON string.
     */
    public static class Credentials {
        @SerializedName(value = "securityToken")
        public String securityToken;
        @SerializedName(value = "accessKeySecret")
        public String accessKeySecret;
        @SerializedName(value = "accessKeyId")
        public String accessKeyId;
        @SerializedName(value = "expiration")
        public String expiration;

        public Credentials() {
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getExpiration() {
            return expiration;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public void setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }

        public void setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
        }

        @Override
        public String toString() {
            return "Credentials{" +
                    "securityToken='" + securityToken + '\'' +
                    ", accessKeySecret='" + accessKeySecret + '\'' +
                    ", accessKeyId='" + accessKeyId + '\'' +
                    ", expiration='" + expiration + '\'' +
                    '}';
        }
    }
}
