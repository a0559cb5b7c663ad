/*
 * Scene node holding a list of animation tracks, an alpha factor, a rendering flag and a reused
 * transform that cat computes.
 */
package altaria.microedition.m3g;

public class Node extends Transformable
{
AnimationTrack m_anim;
public Node m_next;
Transform m_t;

float m_alpha = 1f;
boolean m_enabled = true;

@Override
public void addAnimationTrack(AnimationTrack p)
{
	// Tracks are prepended, so animate runs them newest first.
	p.m_next = m_anim;
	m_anim = p;
}

public void animate(int ms)
{
	AnimationTrack p;
	if ((p = m_anim) == null) return;
	for (; p != null; p = p.m_next)
	{
		p.animate(ms, this);
	}
}

void bonify(Transform t)
{
}

/**
 * With no parent transform, m_t receives this node's composite transform; otherwise the parent's
 * matrix is copied in and this node's composite is concatenated. m_t is reused, so a later call
 * overwrites the Transform returned earlier.
 */
Transform cat(Transform t0)
{
	if (m_t == null) m_t = new Transform();
	if (t0 == null)
	{
		getCompositeTransform(m_t);
	}
	else
	{
		t0.get(m_t.m);
		catCompositeTransform(m_t);
	}
	return m_t;
}

public boolean isRenderingEnabled()
{
	return m_enabled;
}

void render(Transform t, float alpha)
{
}

public void setAlphaFactor(float alphaFactor)
{
	m_alpha = alphaFactor;
}

public void setPickingEnable(boolean on)
{
}

public void setRenderingEnable(boolean on)
{
	m_enabled = on;
}

public void setScope(int scope)
{
}

void skeletonize()
{
}

Transform t()
{
	if (m_t == null) m_t = new Transform();
	return m_t;
}
}
