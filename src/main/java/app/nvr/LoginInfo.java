package app.nvr;

import java.io.Serializable;

/** A saved NVR login: the NVR's name as user name and the password that last connected. */
public class LoginInfo implements Serializable {
    private String userName;
    private String password;

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
