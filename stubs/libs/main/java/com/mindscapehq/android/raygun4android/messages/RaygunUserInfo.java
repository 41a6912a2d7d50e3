// Stand-in for Raygun's RaygunUserInfo (crash reporting, not served): the user a crash report names.
package main.java.com.mindscapehq.android.raygun4android.messages;

public class RaygunUserInfo {
    public String firstName;
    public String fullName;
    public String email;
    public Boolean isAnonymous;
}
