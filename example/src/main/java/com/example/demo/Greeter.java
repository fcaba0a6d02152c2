/*
 * Builds greeting text and parses an age from text.
 */
package com.example.demo;

public class Greeter {

    public String hello(String name) {
        return "Hello, " + name;
    }

    /**
     * Throws NumberFormatException on bad input.
     */
    public int parseAge(String text) {
        // Trimming lets " 42 " parse to 42; null text throws NullPointerException.
        return Integer.parseInt(text.trim());
    }
}
