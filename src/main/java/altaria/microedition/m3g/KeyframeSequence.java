/*
 * Stores keyframes in one flat float array, where each key is its time followed by its components.
 */
package altaria.microedition.m3g;

public class KeyframeSequence extends Object3D
{
 int m_duration;
 int m_repeatMode;
 int m_validRangeFirst;
 int m_validRangeLast;
 int m_interpolation;
 int m_componentCount;
 int m_keyframeCount;
 float[] m_v;

 KeyframeSequence(){}

 public KeyframeSequence(int numKeyframes, int numComponents, int interpolation)
  {m_interpolation= interpolation;
   m_componentCount= numComponents;
   m_keyframeCount= numKeyframes;
   // For example, 4 keys of 3 components need 4*(3+1)=16 floats.
   int n= numKeyframes*(numComponents+1);
   m_v= new float[n];
  }
}
