/*
 * Keeps cards and piles as linked stacks in one int array. Slots 0 to 51 first hold a card order,
 * which shuffle or fcOrder rearranges. Once cards are pushed, slot c holds the card beneath card
 * c, and slots from 52 onward hold each pile's top card, with -1 ending a stack. push and pop
 * relink the stacks, while count and inIndex walk them.
 */
package app;

import x.X;

public class Deck
{
 static final int NC=	52;
 int[] m_deck;

 int count(int t)
  {int n= 0;
   int[] d= m_deck;
   for (int s= d[t]; s!=-1; s= d[s]) ++n;

   return n;
  }

 boolean empty(int s)
  {return m_deck[s]==-1;}

 int inIndex(int t0, int t1, int c)
  {int s,t;
   int[] d= m_deck;
   for (t= t0; t<t1; ++t)
    {for (s= d[t]; s!=-1; s= d[s])
      if (s==c) return t;
    }

   return -1;
  }

 public Deck(int npointers)
  {int[] d= m_deck= new int[NC+npointers];
   for (int i=0; i<NC; ++i) d[i]= i;
  }

 void fcOrder()
  {for (int i=0; i<NC; ++i)
    {int c= 47-i;
     if (c<0) c+= NC;
     m_deck[i]= c;
    }
  }

 int pop(int s)
  {int c= m_deck[s];
   // Unlinks the top card; an empty pile returns -1 and is left unchanged.
   if (c!=-1) m_deck[s]= m_deck[c];
   return c;
  }
 
 void push(int s, int c)
  {int[] d= m_deck;
   // Card c now points to the old top and then becomes the new top.
   d[c]= d[s];
   d[s]= c;
  }

 void shuffle()
  {int[] d= m_deck;
   // Fisher-Yates pass: slot j is swapped with a slot chosen by xRanRange(0,j).
   for (int j=51; j>0; --j)
    {int k= X.xRanRange(0,j);
     int t= d[j];
     d[j]= d[k];
     d[k]= t;
    }
  }

 int top(int s)
  {return m_deck[s];}
}
