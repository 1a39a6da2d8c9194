/*
 * Entry point; all startup happens in the Agent constructor.
 */
package kz.rentanix.agent;

public class Main {
    
    public static void main(String[] args){
        new Agent();
    }
}
