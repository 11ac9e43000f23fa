/*
 * Declares an empty interface with no methods for display types.
 */
package com.melnevan.vxmobility.fragments.display;

public interface VXCoreDisplay {

}
