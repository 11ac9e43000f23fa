package com.melnevan.vxmobility.vxobjects.exception;

/**
 * Thrown when a PTZ or preset request cannot be sent.
 */
public class VXException extends Exception {
}
