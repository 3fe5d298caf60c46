/*
 * Groups three EntityCommitment values that Gson reads from the JSON keys problem, problemUrl and
 * commitment.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

public class CommitmentSet {
    @SerializedName(value = "problem")
    public EntityCommitment problem;

    @SerializedName(value = "problemUrl")
    public EntityCommitment problemUrl;

    @SerializedName(value = "commitment")
    public EntityCommitment commitment;
}
