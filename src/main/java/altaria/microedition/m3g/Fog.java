/*
 * Only holds colour and distance fields; no method here sets or reads them.
 */
package altaria.microedition.m3g;

/**
 * Linear fog with M3G's defaults: black, from 0 to 1.
 */
public class Fog extends Object3D
{
 float[] m_color= new float[4];
 float nearDistance= 0;
 float farDistance= 1;
}
