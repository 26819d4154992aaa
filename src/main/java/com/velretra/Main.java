/*
 * Entry point whose main method is empty, so running it does nothing.
 */
package com.velretra;

public class Main
{
    public static void main(String[] args)
    {
    }
}
