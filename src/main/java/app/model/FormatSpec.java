package app.model;

/** A measure of a cloud recording plan (site information). */
public class FormatSpec {
    String measure = "";

    public String getMeasure() { return measure; }
}
