/*
 * Pairs a name with an int value in two public mutable fields.
 */
package rtc.optional.voice;

public class NamedValue
{
    public String name;
    public int value;

    public NamedValue(String name, int value) {
        this.name = name;
        this.value = value;
    }
}
