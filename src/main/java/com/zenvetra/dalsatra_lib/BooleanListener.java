/*
 * Callback that receives a single boolean each time a value changes.
 */
package com.zenvetra.dalsatra_lib;

public interface BooleanListener {
    void onValueChanged(boolean value);
}
