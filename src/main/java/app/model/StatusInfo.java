package app.model;

/** Progress of a device job on the cloud (firmware upgrade, latency check): device, status code, step and detail. */
public class StatusInfo {
    public static final String statusDone = "done";
    public static final String statusFail = "fail";
    public static final String statusProgressing = "progressing";
    public static final String stepTwo = "2";
    public static final String stepThree = "3";

    String title = "";
    String code = "";
    String label = "";
    String step = "";
    String detail = "";

    public String getTitle() { return title; }
    public String getCode() { return code; }
    public String getLabel() { return label; }
    public String getStep() { return step; }
    public String getDetail() { return detail; }
}
