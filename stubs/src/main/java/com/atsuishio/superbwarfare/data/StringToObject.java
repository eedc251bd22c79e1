// Stand-in for Superb Warfare (not served): a value of a data file with the string it was read from.
package com.atsuishio.superbwarfare.data;

public class StringToObject<T> {
    public String string;
    public T value;

    public StringToObject(String string, T value) {
        this.string = string;
        this.value = value;
    }
}
