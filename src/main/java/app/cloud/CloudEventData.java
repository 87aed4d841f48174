package app.cloud;

/** A camera's cloud event setting: whether events go to the cloud, and under which plan. */
public class CloudEventData {
    public enum Plan { FREE, PAID }

    private boolean enabled = true;
    private Plan plan = Plan.FREE;

    public boolean isEnabled() { return enabled; }
    public Plan getPlan() { return plan; }
}
