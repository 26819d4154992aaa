/*
 * Callback that receives one AbzData value, or a subtype of it, per invoke call.
 */
package com.velretra.process;

public interface AbzUserMethod<T extends AbzData>
{
    public void invoke(T data);
}
