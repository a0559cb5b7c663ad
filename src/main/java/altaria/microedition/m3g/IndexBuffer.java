/*
 * Holds indices as shorts and a flag for triangle mode.
 */
package altaria.microedition.m3g;

public class IndexBuffer extends Object3D
{
 short[] m_short;
 boolean m_triangles;
}
