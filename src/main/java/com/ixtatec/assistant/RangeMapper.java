/*
 * Linearly rescales a value between ranges, e.g. 5 in [0,10] to [0,100] gives 50.
 */
package com.ixtatec.assistant;

public class RangeMapper {
  public static double mapRange(double value, double inputMin, double inputMax, double outputMin, double outputMax) {
    return ((value - inputMin) / (inputMax - inputMin)) * (outputMax - outputMin) + outputMin;
  }
}
