/*
 * Base object holding a user ID and a user object for every scene object.
 */
package altaria.microedition.m3g;

public class Object3D
{
static final boolean DEBUG = false;

int m_id;
Object m_impl;
int m_init;
Object m_object;
boolean m_update;

public void addAnimationTrack(AnimationTrack p)
{
}

public Object3D find(int id)
{
	// Matches only this object's own ID and returns null otherwise.
	return m_id == id ? this : null;
}

public int getUserID()
{
	return m_id;
}

public Object getUserObject()
{
	return m_object;
}

public void setUserID(int userID)
{
	m_id = userID;
}

public void setUserObject(Object userObject)
{
	m_object = userObject;
}
}
