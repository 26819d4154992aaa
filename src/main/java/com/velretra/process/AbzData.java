/*
 * Base data type holding an integer id that starts at zero; nothing here changes it.
 */
package com.velretra.process;

public class AbzData
{
    private int id = 0;

    public int getId()
    {
        return id;
    }
}
