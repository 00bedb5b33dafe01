/*
 * Copies a list that holds null and a Point into a new Point[2], with null kept at index 0, and
 * prints the array.
 */
package com.selrenix.serialization.converters;

import java.awt.Point;
import java.util.ArrayList;

public class PointArrayDemo {
    public static void main(String[] args) {
        ArrayList<Object> points = new ArrayList();
        points.add(null);
        points.add(new Point(3, 3));
        Point[] array = points.toArray(new Point[0]);
        System.out.println(array);
    }
}
