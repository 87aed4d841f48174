/*
 * Collects errors, warnings and entries in raw lists that start empty, plus a boxed status code
 * that starts null, so a missing code stays distinct from any number.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ResultBatch {
    List errors;
    List warnings;
    List entries;
    Integer code;

    public ResultBatch() {
        this.errors = new ArrayList();
        this.warnings = new ArrayList();
        this.entries = new ArrayList();
    }

    // setters
    public void setErrors(List errors) { this.errors = errors; }
    public void setEntries(List entries) { this.entries = entries; }
    public void setCode(Integer code) { this.code = code; }
    public void setWarnings(List warnings) { this.warnings = warnings; }
}
