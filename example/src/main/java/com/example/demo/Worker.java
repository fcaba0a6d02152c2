/*
 * Blocks the calling thread for the given number of milliseconds.
 */
package com.example.demo;

public class Worker {

    public void work(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
