package app.model;

/** A device named in a cloud request (device info, firmware and latency queries): mydlink number, MAC and model. */
public class Caption {
    String text = "";
    String hint = "";
    String code = "";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public void setModel(String model) { this.text = model; }
    public void setMac(String mac) { this.hint = mac; }
    public void setMydlinkNo(String mydlinkNo) { this.code = mydlinkNo; }
}
