package com.selrenix.serialization.converter;

import java.awt.Point;
import java.util.ArrayList;

public class PointArrayDemo{

    public static void main(String[]args){

        // Builds a two-element list whose first element is null.
        ArrayList<Point> me = new ArrayList<Point>();
        me.add(null);
        me.add(new Point(3,3));
        Point[] points = (Point[])me.toArray();
        System.out.println(points);



    }
}
