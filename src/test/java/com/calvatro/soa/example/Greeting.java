/*
 * Plain bean holding the text and repeat count that greet returns, read back by callers through
 * its getters.
 */
package com.calvatro.soa.example;

public class Greeting {

    private String text;
    private int times;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
