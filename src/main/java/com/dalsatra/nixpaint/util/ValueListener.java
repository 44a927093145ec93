/*
 * Receives a selected string value, or a changed value plus a flag.
 */
package com.dalsatra.nixpaint.util;

public interface ValueListener
{
    void onValueSelected(String value);

    void onValueChanged(String value, boolean mode);
}
