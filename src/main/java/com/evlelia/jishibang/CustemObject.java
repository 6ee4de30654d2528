package com.evlelia.jishibang;

/**
 * Element type of the fragments' spinner name lists. The code only declares such lists and compares
 * their elements with equals(); nothing creates one.
 */
public class CustemObject {
}
