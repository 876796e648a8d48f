/*
 * Mutable holder for a single string value.
 */
package unnamed;

public class TextValue {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
