/*
 * Callback that receives a copy of SerialComm's buffered bytes whenever its trigger byte or size
 * is reached.
 */
package com.velretra.serial;

import java.util.List;

public interface SerialCommEventHandler {
    /**
     * Called from the jssc listener while SerialComm holds its buffer lock.
     */
    void onTrigger(List<Byte> data);
}
