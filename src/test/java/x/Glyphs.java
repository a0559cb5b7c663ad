/*
 * Turns a batch's quads back into characters for tests that print what the game shows.
 */
package x;

/**
 * Reads back the text that a sprite batch shows: each quad's texture corner names a glyph of the
 * sprite table; a gap or a new row between quads is a space.
 */
public class Glyphs {
    /**
     * The text of the batch the sprites drew into last.
     */
    public static String current(Xsprites sprites) {
        return text(sprites, sprites.m_quad);
    }

    public static String text(Xsprites sprites, Xquads q) {
        StringBuilder s = new StringBuilder();
        short[] xywh = sprites.m_xywh;
        for (int k = 0; k < q.getPos(); k++) {
            int tx = q.m_texturec[k * 8], ty = q.m_texturec[k * 8 + 1];
            int id = 0;
            while (id < sprites.m_n && (xywh[id * 4] != tx || xywh[id * 4 + 1] != ty))
                id++;
            // Compares this quad's first corner x with the previous quad's last corner x, and its
            // y with that quad's first corner y.
            if (k > 0 && (q.m_vertex[k * 12] > q.m_vertex[k * 12 - 3] || q.m_vertex[k * 12 + 1] != q.m_vertex[k * 12 - 11]))
                s.append(' ');
            // Sprite 0 reads as '!'; ids from 90 up, and a corner that matches no sprite (id ==
            // m_n), read as '#'.
            s.append(id < 90 ? (char) (id + '!') : '#');
        }
        return s.toString();
    }
}
