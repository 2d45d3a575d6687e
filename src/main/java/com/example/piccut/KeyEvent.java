/*
 * Declares the public class KeyEvent, which has no fields or methods.
 */
package com.example.piccut;

public class KeyEvent {
}
