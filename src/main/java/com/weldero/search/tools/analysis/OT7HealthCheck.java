/*
 * Prints that the check is not implemented yet and does nothing more.
 */
package com.weldero.search.tools.analysis;

public class OT7HealthCheck {
    public OT7HealthCheck() {
    }

    public static void main(String[] args) {
        System.out.println("Not implemented yet");
    }



}
