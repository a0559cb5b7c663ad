/*
 * Keeps ambient and diffuse colours as red, green, blue, alpha floats in 0..1, unpacked by color
 * from 0xAARRGGBB ints.
 */
package altaria.microedition.m3g;

public class Material extends Object3D
{
public static final int AMBIENT = 1024;
public static final int DIFFUSE = 2048;
public static final int EMISSIVE = 4096;
public static final int SPECULAR = 8192;

float[] m_ambient;
float[] m_diffuse;

private void color(int rgb, float[] f) {
	f[0] = ((rgb >> 16) & 0xFF) / 255f;
	f[1] = ((rgb >> 8) & 0xFF) / 255f;
	f[2] = (rgb & 0xFF) / 255f;
	f[3] = ((rgb >> 24) & 0xFF) / 255f;
}

public Material()
{
	m_ambient = new float[4];
	// 0x333333 has a zero top byte, so the default ambient alpha is 0; 0xFFCCCCCC gives 0.8 per
	// channel and alpha 1.
	color(0x333333, m_ambient);

	m_diffuse = new float[4];
	color(0xFFCCCCCC, m_diffuse);
}

public void setColor(int which, int rgb)
{
	// Only AMBIENT and DIFFUSE are stored; other selectors change nothing.
	if (which == AMBIENT)
	{
		color(rgb, m_ambient);
	}
	else if (which == DIFFUSE)
	{
		color(rgb, m_diffuse);
	}
}
}
