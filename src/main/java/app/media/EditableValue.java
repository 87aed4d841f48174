/*
 * Holds one value as text and as an int, where each setter writes its own field and derives the
 * other from it.
 */
package app.media;

import eventdb.EventDatabase;
import app.openapi.OpenApiHelper;

public class EditableValue {
    public boolean dirty = false;
    public String text = "";
    public int number = 0;
    public EventDatabase target;
    public OpenApiHelper source;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
        try {
            this.text = String.valueOf(number);
        } catch (Exception e) {
        }
    }

    /**
     * If the text is not a valid int, text still changes but number keeps its previous value.
     */
    public void setText(String text) {
        this.text = text;
        try {
            this.number = Integer.parseInt(text);
        } catch (NumberFormatException e) {
        }
    }
}
