/*
 * Builds a vertically spaced list of button items. Each item is an Xquads taken from the shared
 * Xsprites and attached to the menu's own Group, so setAlpha and del act on all items at once.
 * input() drains the Xevent queue and moves the highlight through selectIndex and select. It
 * returns an item's user id when an item is confirmed or a touch is released over it. m_y is the
 * layout cursor during add and later sums drag distance in input.
 */
package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Node;

public class Xmenu extends X {
    Xsprites m_sprites;
    int m_selectIndex;
    public Xquads m_selected;
    public Group m_group;
    int m_qn;
    int m_width;
    int m_y;
    int m_spacey;
    int m_bh;
    Xquads[] m_q;
    static final int TS = 10;
    static final float DIM = .75f;
    public void add(String str) {
	add(str, str.charAt(0), str.length());
    }
    public void add(String str, int id, int strlen) {
	Xsprites sprites = m_sprites;
	// Asks for three quads beyond the string length, matching the three button pieces that set
	// adds. Calling add more times than the constructor's nline overflows m_q.
	Xquads q = sprites.newSprite(strlen + 3);
	m_q[m_qn++] = q;
	sprites.removeQ(q);
	m_group.addChild(q.m_mesh);
	q.m_mesh.setUserID(id);
	int x = (xScreenWidth - m_width) >> 1;
	int y = m_y;
	q.setPick(x, y, m_width, m_bh);
	set(q, str);
	m_y += m_spacey;
    }
    public void del() {
	m_sprites.remove(m_group);
	for (int i = 0; i < m_qn; i++)
	    m_sys.xMeshDelete(m_q[i]);
    }
    /**
     * Handles the pending events. Returns the chosen user id, or the last
     * key when the event queue runs empty.
     */
    public int input() {
	int id = 0;
	int key = 0;
	Xevent e;
	for (;;) {
	    e = Xevent.xEventGet();
	    if (e == null)
		return key;
	    key = e.m_key;
	    switch (key) {
	    case 0:
		if (e.m_x != 0 || e.m_y != 0)
		    break;
		// A drag event with no position adds its dy to m_y. Once the sum reaches 4 up or 4 down,
		// the highlight moves one item and the sum restarts.
		m_y += e.m_dy;
		if (m_y >= 4) {
		    if (key != KEY_UP) {
			selectIndex(m_selectIndex - 1);
			key = KEY_UP;
		    }
		    m_y = 0;
		} else if (m_y <= -4) {
		    if (key != KEY_DOWN) {
			selectIndex(m_selectIndex + 1);
			key = KEY_DOWN;
		    }
		    m_y = 0;
		}
		break;
	    case KEY_UP:
		selectIndex(m_selectIndex - 1);
		break;
	    case KEY_DOWN:
		selectIndex(m_selectIndex + 1);
		break;
	    case KEY_A:
	    case KEY_ENTER:
		if (m_selected != null) {
		    id = m_selected.m_mesh.getUserID();
		    return id;
		}
		key = 0;
		break;
	    case KEY_TOUCH:
		// A tap only highlights the item and reports KEY_UP; it does not choose it.
		Xquads q = pick(e.m_x, e.m_y);
		if (q != null) {
		    id = q.m_mesh.getUserID();
		    select(id);
		    key = KEY_UP;
		} else
		    select(0);
		break;
	    case KEY_UNTOUCH:
		// A release over an item, or within TS of it, both selects that item and returns its id.
		q = pick(e.m_x, e.m_y);
		e.m_x = 0;
		if (q != null) {
		    id = q.m_mesh.getUserID();
		    select(id);
		    return id;
		}
		break;
	    }
	}
    }
    public Xquads pick(int x, int y) {
	int qn = m_qn;
	for (int i = 0; i < qn; i++) {
	    Xquads q = m_q[i];
	    if (x >= q.m_x0 - TS && x <= q.m_x1 + TS
		    && y >= q.m_y0 - TS && y <= q.m_y1 + TS)
		return q;
	}
	return null;
    }
    /**
     * Highlights the item with the matching user id and dims every other item to DIM. With no
     * match, m_selected stays null and all items are dimmed. Resetting m_y drops any partial drag.
     */
    public void select(int id) {
	m_selected = null;
	int qn = m_qn;
	for (int i = 0; i < qn; i++) {
	    Xquads q = m_q[i];
	    Node p = q.m_mesh;
	    if (p.getUserID() == id) {
		m_selected = q;
		m_selectIndex = i;
		p.setAlphaFactor(1);
	    } else
		p.setAlphaFactor(DIM);
	}
	m_y = 0;
    }
    public void selectIndex(int index) {
	int qn = m_qn;
	// Wraps around, so -1 becomes the last item and qn becomes the first.
	if (index < 0)
	    index = qn - 1;
	else if (index >= qn)
	    index = 0;
	for (int i = 0; i < qn; i++) {
	    Xquads q = m_q[i];
	    Node p = q.m_mesh;
	    if (i == index) {
		p.setAlphaFactor(1);
		m_selectIndex = i;
		m_selected = q;
	    } else
		p.setAlphaFactor(DIM);
	}
    }
    public void set(Xquads q, String str) {
	Xsprites s = m_sprites;
	s.setCurrent(q);
	short[] m = s.m_xywh;
	// m_xywh holds four shorts per sprite, so the BUTTON rectangle's x is at BUTTON*4 and its y at
	// the next index.
	int x = m[BUTTON << 2];
	int y = m[(BUTTON << 2) + 1];
	int bw = s.getWidth(BUTTON);
	int bh = s.getHeight(BUTTON);
	int w = s.stringWidth(str);
	int x0 = q.m_x0;
	int y0 = q.m_y0;
	int wr = bw >> 1;
	int x1 = x + wr;
	q.seek(0, x0, y0);
	// On screens of at least 176 by 220, the button is drawn as its left half, then a one-wide
	// middle column stretched to m_width - bw, then its right half. Smaller screens show only the
	// text.
	if (xScreenWidth >= 176 && xScreenHeight >= 220) {
	    q.add(x, y, x1, y + bh, wr, bh);
	    q.add(x1, y, x1 + 1, y + bh, m_width - bw, bh);
	    q.add(x1, y, x1 + wr, y + bh, wr, bh);
	}
	int fh = m_sprites.getFontHeight();
	x = xScreenWidth - w >> 1;
	y = y0 + (bh - fh >> 1);
	// Centres the text within the button height, then lifts it by 1 for fonts taller than 30, or
	// by 4 otherwise.
	y += fh > 30 ? -1 : -4;
	q.seekXy(x, y);
	s.show(str);
	q.update(s.m_tscale);
    }
    public final void setAlpha(float alpha) {
	m_group.setAlphaFactor(alpha);
    }
    public void update() {
	m_sprites.update();
    }

    public Xmenu(Xsprites sprites, int nline, String longestStr) {
	m_sprites = sprites;
	// Items are 48 wider than the longest string. Spacing divides the screen height into nline+1
	// bands: a height of 320 with 3 lines gives 80, and a 40-high button then starts at y 60,
	// centred on the first band line.
	m_width = sprites.stringWidth(longestStr) + 6 * 8;
	m_spacey = xScreenHeight / (nline + 1);
	int bh = m_bh = sprites.getHeight(BUTTON);
	m_y = m_spacey - (bh >> 1);
	m_group = new Group();
	Group root = sprites.m_group;
	root.addChild(m_group);
	m_q = new Xquads[nline];
    }
}
