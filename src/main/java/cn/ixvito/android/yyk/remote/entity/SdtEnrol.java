/*
 * Holds a school's name and icon together with its list of Enrol entries, as Gson reads them.
 */
package cn.ixvito.android.yyk.remote.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SdtEnrol {
	
	@SerializedName(value="school_name")
	public String schoolName;
	
	@SerializedName(value="small_school_icon")
	public String smallSchoolIcon;

	@SerializedName(value="enrol_arr")
	public List<Enrol> enrolArr;
	
	/**
	 * Leaves smallSchoolIcon out of the printed form.
	 */
	@Override
	public String toString() {
		return "EntitySdtEnrol{" +
				"school_name='" + schoolName + '\'' +
				", enrol_arr=" + enrolArr +
				'}';
	}
}
