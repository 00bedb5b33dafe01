/*
 * Standalone main that copies a list holding null and a Point into a Point array and prints it.
 */
package com.selrenix.serialization.converter;

import java.awt.Point;
import java.util.ArrayList;

public class PointArrayDemo{

    public static void main(String[]args){

        ArrayList<Point> me = new ArrayList<Point>();
        me.add(null);
        me.add(new Point(3,3));
        Point[] points = me.toArray(new Point[0]);
        System.out.println(points);



    }
}
