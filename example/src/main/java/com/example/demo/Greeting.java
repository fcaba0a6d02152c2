/*
 * Immutable serializable holder of a single text value.
 */
package com.example.demo;

import java.io.Serializable;

/**
 * Serializable without a declared serialVersionUID.
 */
public class Greeting implements Serializable {

    /**
     * Final and set once in the constructor.
     */
    private final String text;

    public Greeting(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
