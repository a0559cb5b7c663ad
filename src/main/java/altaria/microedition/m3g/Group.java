/*
 * Scene-graph node that keeps its children in a singly linked list through each child's m_next
 * field. It forwards animation, search, rendering and skinning calls to the children in list
 * order. render combines each child's transform with the parent's through cat, multiplies alpha
 * down the tree and skips disabled children. bonify uses the inverse transform that skeletonize
 * stores.
 */
package altaria.microedition.m3g;

public class Group extends Node
{
 public Node m_child;
 Transform m_inverse;

 // Adds a child lower in the ordering than the existing children. 
 public void addChild(Node child)
  {Node p,r;
   // A node already in the list is left where it is; otherwise r ends on the last child.
   for (p= m_child,r= null; p!=null; r= p,p= p.m_next) if (p==child) return;
   // The appended child becomes the tail, so its link must end the list.
   child.m_next= null;
   if (r==null)
    m_child= child;
   else
    r.m_next= child;
  }

 //Animation method (inherited from Node).
 @Override
 public void animate(int ms)
  {super.animate(ms);
   for (Node p= m_child; p!=null; p= p.m_next) p.animate(ms);
  }

 // skinning
 @Override
 void bonify(Transform t)
  {for (Node p= m_child; p!=null; p= p.m_next) p.bonify(p.cat(t));
   m_t.postMultiply(m_inverse);
  }

 @Override
 public Object3D find(int id)
  {Node p= m_child;
   Object3D q= super.find(id);
   // Stops at the first match, checking this node first and then each child subtree in order.
   while (p!=null && q==null)
    {q= p.find(id);
     p= p.m_next;
    }
   return q;
  }

 public Node getChild(int index)
  {Node p= m_child;
   while (true)
    {if (index--<=0 || p==null) return p;
     p= p.m_next;
    }
  }

 public int getChildCount()
  {int n= 0;
   for (Node p= m_child; p!=null; p= p.m_next) ++n;
   return n;
  }

 public void removeChild(Node child)
  {Node p,r;
   p= m_child;
   r= null;
   while (p!=null)
    {if (p!=child)
      {r= p;
       p= p.m_next;
      }
     else
      {if (r==null)
        m_child= child.m_next;
       else
        r.m_next= child.m_next;
       // Only the first occurrence is unlinked, and the removed child's m_next is left as it was.
       break;
      }
    }
  }

 // Rendering method (inherited from Node). 
 @Override
 void render(Transform t, float alpha)
  {for (Node p= m_child; p!=null; p= p.m_next)
    if (p.m_enabled) p.render(p.cat(t),p.m_alpha*alpha);
  }

 // skinning
 @Override
 void skeletonize()
  {Transform t= new Transform();
   // Keeps the inverse of the current local transform m_t for bonify to multiply by later.
   t.set(m_t);
   t.invert();
   m_inverse= t;
   for (Node p= m_child; p!=null; p= p.m_next) p.skeletonize();
  }
}
