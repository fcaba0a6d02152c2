/*
 * Runs a short demo: it greets, parses a valid and an invalid age, sleeps for 5 and 120 ms, and
 * prints Greeting's serialVersionUID.
 */
package com.example.demo;

import java.io.ObjectStreamClass;

public class DemoMain {

    public static void main(String[] args) throws Exception {
        Greeter greeter = new Greeter();
        System.out.println(greeter.hello("log4x"));
        System.out.println("age " + greeter.parseAge("42"));
        try {
            // "forty-two" makes Integer.parseInt throw NumberFormatException, which the catch
            // below reports.
            greeter.parseAge("forty-two");
        } catch (NumberFormatException e) {
            System.out.println("bad input: " + e.getMessage());
        }
        Worker worker = new Worker();
        worker.work(5);
        worker.work(120);
        Greeting greeting = new Greeting("hi");
        System.out.println(greeting.getText() + ", serialVersionUID "
                + ObjectStreamClass.lookup(Greeting.class).getSerialVersionUID());
        if (args.length > 0) {
            // stay up for the given seconds, as a server would
            Thread.sleep(Long.parseLong(args[0]) * 1000);
        }
    }
}
