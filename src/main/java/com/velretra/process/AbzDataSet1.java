package com.velretra.process;

public class AbzDataSet1 extends AbzData
{
    private int[] orph;
    /**
     * Returns the internal array itself, so callers' writes change this object.
     */
    public int[] getOrph(){return orph;}
    /**
     * Package-private: only com.velretra.process classes can construct it.
     */
    AbzDataSet1()
    {
        orph = new int[3];
    }
}
