/*
 * Declares a public class with no fields or methods.
 */
package com.dormetix.sensor.logic;

public class Quantizer {

}
