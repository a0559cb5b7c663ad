/*
 * Holds the playback settings of an animation controller: active interval, reference times, speed
 * and weight.
 */
package altaria.microedition.m3g;

public class AnimationController extends Object3D
{
 int m_activeIntervalEnd;
 int m_activeIntervalStart;
 float m_referenceSequenceTime;
 int m_referenceWorldTime;
 float m_speed;
 float m_weight;
}
